package com.velrelix.data.model

import com.velrelix.AppConfig
import com.velrelix.data.http.model.FmRoomInfoResponse

class ChatRoom {
    companion object {
        private var instance:ChatRoom ? =null
        private fun setInstance(room:ChatRoom ?) {
            this.instance=room
        }
        private fun getInstance(): ChatRoom ? {
            return instance
        }
        /**
         * Synchronized so two threads calling at once cannot each create a separate room, nor clear
         * it between the check and the return.
         */
        @Synchronized
        fun getOrCreate():ChatRoom {
            if(getInstance()==null) {
                setInstance(ChatRoom())
            }
            return getInstance()!!
        }
        @Synchronized
        fun clearInstance() {
            setInstance(null)
        }
        val stateIdle=0
        val stateActive=2
        // room types as the server returns them: direct calls, and the room_type that joinRoom2 sends
        val directType=2
        val randomType=1
    }

    var roomIndex=0
        private set
    var roomUrl=""
        private set
    var roomCode=""
        private set
    var createUid=0
        private set
    private var joinUid=0
    var userInfo= UserInfo()
    var unreadCount=0
    var type=0
    var lastTime=0L
    var favSex=AppConfig.instance.favSexAll
    var roomTitle=""
    var visitCount=0
    var favNation="auto"
    // call time limit in seconds (chat_max_time of startVideoChat/randomStartVideoChat)
    var timeoutSeconds=0
    var giftCash=0

    /**
     * Overwrites identity fields from the server response; userInfo is only refreshed when the
     * creator id is below 100 and user_info is present.
     */
    fun applyRoomInfo(data: FmRoomInfoResponse.FmRoomInfo) {
        roomIndex=data.id
        roomUrl=data.room_url
        roomCode=data.room_id
        createUid=data.create_uid
        joinUid=data.join_uid
        type=data.type
        if(isLegacyCreator() && data.user_info!=null) {
            userInfo.updateFrom(data.user_info)
        }
    }

    /**
     * A fresh UserInfo counts as having no user until updateFrom sets a positive userId.
     */
    fun hasUserId():Boolean {
        return userInfo.userId>0
    }
    /**
     * True for any createUid under 100, including the default 0 before applyRoomInfo runs.
     */
    fun isLegacyCreator():Boolean {
        return createUid<100
    }
}
