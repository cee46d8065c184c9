package com.velrelix

import com.mntwon.viewting.R

/**
 * App-wide constants. The chat host and port are settings (system properties velrelix.chat.host and
 * velrelix.chat.port) that default to the app's own chat server.
 */
class AppConfig {

    object History {
        // page size of the point/cash history
        const val pageSize = 20
    }

    companion object {
        /**
         * Returns the companion itself, so AppConfig.instance.chatHost and AppConfig.chatHost read
         * the same value.
         */
        val instance get() = this

        val chatHost: String = System.getProperty("velrelix.chat.host", "chat.service.example")
        /**
         * A velrelix.chat.port that is not a number throws NumberFormatException when the
         * companion is first used.
         */
        val chatPort: Int = System.getProperty("velrelix.chat.port", "5222").toInt()
        /**
         * Worked out once from chatHost. With the default host it is
         * conference.chat.service.example.
         */
        val conferenceHost = "conference.$chatHost"
        const val isDebugMode = false

        // page size of the live list
        fun getLivePageSize() = 20

        // preferred sex: all, female, male
        const val favSexAll = -1
        const val favSexFemale = 2
        const val favSexMale = 1

        // local notes: values of the read column and of the send column (noteSent: sent by this user)
        const val noteUnread = 0
        const val noteRead = 1
        const val noteSent = 0
        const val noteReceived = 1

        // push message types
        const val typeNone = 0
        const val typeText = 1
        const val typeFreeCharge = 2
        const val typeNotice = 3
        const val typeZzalbeGift = 4
        const val typeForceQuit = 5
        const val typeProfileImage = 6
        const val typeZzalbePoint = 7

        // gift box of a video call
        const val typeVideo = 2

        // Handler message codes of the call screen
        fun getMsgTimeLimit() = 1
        fun getMsgEnableDisconnect() = 2
        fun getMsgClockTick() = 3

        // index 0 is "no mask"
        val maskResIds = intArrayOf(0, R.drawable.mask_icon_1, R.drawable.mask_icon_2, R.drawable.mask_icon_3)
        /**
         * Index 0 is empty here as in maskResIds, and MaskPagerAdapter skips it.
         */
        private val assetMaskResIds = intArrayOf(0, R.drawable.mask_1, R.drawable.mask_2, R.drawable.mask_3)
        fun getAssetMaskResIds() = assetMaskResIds

        val countryCodes = listOf("kr", "th", "uk", "us", "jp", "cn")

        // no working key is shipped: purchases are verified against publicKeys[0]
        val publicKeys = arrayOf("")
        val itemNames = arrayOf("item_01", "item_02", "item_03", "item_04", "item_05")

        // history titles by state: signup, purchase, call, note, gift, exchange, withdrawal, share, referral
        val pointLogTitles = arrayOf<Int?>(R.string.log_0, R.string.log_1, R.string.log_2, R.string.log_3, R.string.log_4, R.string.log_5, R.string.log_6, R.string.log_7, R.string.log_8)
        /**
         * This is the same array object, not a copy, so a write through either name shows in both.
         */
        val cashLogTitles = pointLogTitles

        val databaseNames = arrayOf("app_cache.db")
    }
}
