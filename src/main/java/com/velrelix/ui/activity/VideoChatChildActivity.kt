/*
 * Runs one video call for the shared ChatRoom singleton on top of the inherited WebRTC call
 * screen, and drives the UI, billing and gifts around that call. onCreate registers for XMPP
 * packets and calls startCall, which shows a waiting screen. onIceConnected stamps
 * ChatRoom.lastTime, switches to the connected screen and calls startChat, which asks the server
 * to start the chat and arms the time limit. A Handler clock ticks every second to update the
 * elapsed time, a local chat-log note and the gift allowance. The end-of-call paths shown call
 * disconnect, which reports the duration through leaveRoom; LeaveRoomCallback then updates the
 * balances and finishes the activity.
 */
package com.velrelix.ui.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.percent.PercentRelativeLayout
import android.support.v4.content.LocalBroadcastManager
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.R.id.*
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmRoomInfoResponse
import com.velrelix.data.model.ChatRoom
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.NoteItem
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.LoadingDialog
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.dialog.MessageDialog
import com.velrelix.ui.dialog.ReportDialogFactory
import com.velrelix.ui.widget.PorterShapeImageView
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket

import java.text.NumberFormat
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

import org.appspot.apprtc.AppRTCClient
import org.appspot.apprtc.CallActivity
import org.appspot.apprtc.PercentFrameLayout

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Extends CallActivity to react to its connection callbacks (onIceConnected, onIceDisconnected,
 * onChannelClose). Implements XmppListener so onMessage receives packets from addListener in
 * onCreate until removeListener in leaveRoom. XmppManager.mode is set to 1 by startCall, to 2 by
 * onCreate and onIceConnected, and to 0 by leaveRoom; several handlers here check it before
 * acting.
 */
class VideoChatChildActivity : CallActivity(), XmppListener {

    /**
     * Set to true only in the time-limit branch of timerHandler, just before that branch ends the
     * call.
     */
    private var fullScreenEnabled = false
    /**
     * Guards onIceConnected so its setup runs once per activity; it is set inside the UI-thread
     * block, after ChatRoom.lastTime is stamped.
     */
    private var iceConnected = false
    /**
     * One-way latch: only disconnect sets it, and nothing resets it, because the activity finishes
     * after the leave request completes.
     */
    private var leaving = false

    /**
     * Set by the global-layout listener in initRenderers to 28% of the window width; for example,
     * a 1080 px wide window gives 302.
     */
    private var localMaskWidth = 0
    /**
     * The height counterpart: a 1920 px tall window gives (1920 * 0.28).toInt() = 537.
     */
    private var localMaskHeight = 0

    /**
     * Circle crop with no padding and no border, built on first use and shared by every Picasso
     * profile load in this class.
     */
    private val mTransformation: Transformation by lazy {
        CircleTransformBuilder()
                .setPadding(0f)
                .setBordered(false)
                .toTransformation()
    }
    /**
     * Stays -1 until the first saveChatTimeLog call inserts the chat-log note; after that the same
     * note row is updated, so a call yields one log entry.
     */
    private var chatLogId: Long = -1

    /**
     * Uses the no-argument Handler, bound to the looper of the thread that builds the activity.
     * Its messages come from AppConfig ids, and leaveRoom removes all three kinds.
     */
    @SuppressLint("HandlerLeak")
    private val timerHandler = object : Handler() {
        // A null message is ignored; otherwise the message's what value selects one of three
        // branches.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.also { message ->
                when (message.what) {
                    // Posted by scheduleMaxTimeCheck. It ends the call only while connected (mode
                    // 2) with a known peer; otherwise the message is dropped.
                    AppConfig.getMsgTimeLimit() -> if (XmppManager.getInstance().mode == 2 && ChatRoom.getOrCreate().hasUserId()) {
                        fullScreenEnabled = true
                        disconnect()
                    }
                    // Posted by showConnectedUi three seconds after the connected UI appears.
                    AppConfig.getMsgEnableDisconnect() -> {
                        findViewById<ImageButton>(btDisconnect).isEnabled = true
                    }
                    // Clock tick. It shows the time since ChatRoom.lastTime, which onIceConnected
                    // set, and then reschedules itself.
                    AppConfig.getMsgClockTick() -> {
                        // Example: 125000 ms elapsed gives minutes 2 and seconds 125 - 120 = 5,
                        // shown as "02:05". Minutes do not wrap at an hour, so 3720000 ms shows
                        // "62:00".
                        val current = System.currentTimeMillis() - ChatRoom.getOrCreate().lastTime
                        val strTimeVideoChat = String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(current),
                                TimeUnit.MILLISECONDS.toSeconds(current) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(current)))
                        findViewById<TextView>(tvTime).text = strTimeVideoChat
                        // The chat-log note is rewritten every second with the shown time. This
                        // tick passes false, so no msg_box_update broadcast is sent; only the
                        // final save in disconnect sends one.
                        saveChatTimeLog(strTimeVideoChat, false)
                        // Only male users see the gift allowance, and it is recomputed each tick
                        // because remainingGiftCount depends on elapsed time.
                        if (MyInfo.sex == UserInfo.Gender.MALE) {
                            findViewById<TextView>(tvGiftMaxCount).text = String.format(getString(R.string.format_max_gift_count), remainingGiftCount)
                        }
                        // Self-rescheduling keeps one tick chain running until leaveRoom removes
                        // the pending message.
                        sendEmptyMessageDelayed(AppConfig.getMsgClockTick(), 1000)
                    }
                }
            }
        }
    }

    override fun disconnect() {
        // ICE loss, the channel's close, the time limit and the buttons may each end the call:
        // the room is left once.
        if (leaving) return
        leaving = true
        // The inherited teardown runs first, before the room is reported as left.
        super.disconnect()
        // leaveRoom runs on a background coroutine. This class finishes the activity only from
        // LeaveRoomCallback, not here.
        launch(CommonPool) {
            leaveRoom()
        }
        // Logs the last displayed clock text, which can differ from the billed duration that
        // leaveRoom computes from timestamps. Passing true broadcasts msg_box_update.
        saveChatTimeLog(findViewById<TextView>(tvTime).text.toString(), true)
    }

    /**
     * Used only after a successful gift: caches the peer as a user, then the gift note built in
     * sendGift.
     */
    private fun saveNoteInfo(noteInfo: NoteInfo) {
        getCache().saveUser(noteInfo.user)
        getCache().saveNote(noteInfo.item)
    }

    /**
     * Fills the header with a peer announced by a packet: avatar, flag and nickname. A missing
     * small image falls back to a gendered placeholder drawable.
     */
    private fun showUserProfile(p_userinfo: UserInfo) {
        if (p_userinfo.imgSmall.isNullOrEmpty()) {
            Picasso.with(this)
                    .load(if (p_userinfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
                    .centerCrop()
                    .fit()
                    .transform(mTransformation)
                    .into(findViewById<ImageView>(ivProfile))
        } else {
            Picasso.with(this)
                    .load(p_userinfo.imgSmall)
                    .centerCrop()
                    .fit()
                    .transform(mTransformation)
                    .into(findViewById<ImageView>(ivProfile))
        }

        // The flag drawable is found by nationName at run time. A Resources.NotFoundException is
        // printed and swallowed, so the nickname below is still set.
        try {
            findViewById<ImageView>(ivNation)
                    .setImageResource(resources.getIdentifier(p_userinfo.nationName, "drawable", packageName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        findViewById<TextView>(tvNickname).text = p_userinfo.nickname
    }

    /**
     * Called from onCreate before startCall. Direct rooms hide both masks, random rooms show the
     * local mask, and any other type leaves the layout defaults.
     */
    private fun updateMaskVisibility(p_type: Int) {
        if (p_type == ChatRoom.directType) {
            findViewById<ImageView>(ivMaskLocal).visibility = GONE
            findViewById<PorterShapeImageView>(ivMaskRemote).visibility = GONE
        } else if (p_type == ChatRoom.randomType) {
            findViewById<ImageView>(ivMaskLocal).visibility = VISIBLE
        }
    }

    /**
     * Called once, from the UI block of onIceConnected. It starts the clock, then asks the server
     * to start the chat for the room type. A failure or a nonzero result_code ends the call. A
     * success sets ChatRoom.timeoutSeconds and arms the limit. A null body does nothing, so no
     * limit is scheduled.
     */
    private fun startChat() {
        findViewById<TextView>(tvTime).text = "00:00"
        findViewById<TextView>(tvTime).visibility = VISIBLE
        // Removing a pending tick before posting one at delay 0 keeps a single tick chain running.
        timerHandler.removeMessages(AppConfig.getMsgClockTick())
        timerHandler.sendEmptyMessageDelayed(AppConfig.getMsgClockTick(), 0)
        if (ChatRoom.getOrCreate().type == ChatRoom.directType) {
            MyApplication.HttpService.startVideoChat(MyInfo.accountId, ChatRoom.getOrCreate().roomIndex).enqueue(object : Callback<FmRoomInfoResponse> {
                override fun onFailure(call: Call<FmRoomInfoResponse>, t: Throwable) {
                    Toast.makeText(this@VideoChatChildActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    disconnect()
                }

                override fun onResponse(call: Call<FmRoomInfoResponse>, response: Response<FmRoomInfoResponse>) {
                    response.body()?.let { body ->
                        if (body.result_code != 0) {
                            Toast.makeText(this@VideoChatChildActivity, body.result_msg, Toast.LENGTH_SHORT).show()
                            disconnect()
                        } else {
                            val maxTime = body.result_data.chat_max_time
                            // The server's chat_max_time becomes the limit that both
                            // scheduleMaxTimeCheck and leaveRoom's duration cap read.
                            ChatRoom.getOrCreate().timeoutSeconds = maxTime!!
                            scheduleMaxTimeCheck()
                        }
                    }
                }
            })
            // The gift menu is shown only to male users in direct rooms.
            if (MyInfo.sex == UserInfo.Gender.MALE) {
                findViewById<LinearLayout>(llRightMenuMale).visibility = VISIBLE
                findViewById<TextView>(tvGiftMaxCount).text = String.format(getString(R.string.format_max_gift_count), remainingGiftCount)
            }
        } else if (ChatRoom.getOrCreate().type == ChatRoom.randomType) {
            // Random rooms also send the preferred sex and nation stored in ChatRoom.
            MyApplication.HttpService.randomStartVideoChat(MyInfo.accountId,
                            ChatRoom.getOrCreate().roomIndex,
                            ChatRoom.getOrCreate().favSex,
                            ChatRoom.getOrCreate().favNation)
                    .enqueue(object : Callback<FmRoomInfoResponse> {
                        override fun onFailure(call: Call<FmRoomInfoResponse>, t: Throwable) {
                            Toast.makeText(this@VideoChatChildActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                            disconnect()
                        }

                        override fun onResponse(call: Call<FmRoomInfoResponse>, response: Response<FmRoomInfoResponse>) {
                            response.body()?.let { r ->
                                if (r.result_code != 0) {
                                    Toast.makeText(this@VideoChatChildActivity, r.result_msg, Toast.LENGTH_SHORT).show()
                                    disconnect()
                                } else {
                                    // A random start may return a new point balance; it replaces
                                    // MyInfo.point and point_update is broadcast.
                                    val point = r.result_data.point
                                    if (point != null) {
                                        MyInfo.point = r.result_data.point!!.toInt()
                                        LocalBroadcastManager.getInstance(this@VideoChatChildActivity).sendBroadcast(Intent("point_update"))
                                    }
                                    val maxTime = r.result_data.chat_max_time
                                    ChatRoom.getOrCreate().timeoutSeconds = maxTime!!
                                    scheduleMaxTimeCheck()
                                }
                            }
                        }
                    })
            // Random rooms hide the gift menu for every user.
            findViewById<LinearLayout>(llRightMenuMale).visibility = GONE
        }
    }

    /**
     * Has no effect in direct rooms. An index of 0 or less clears the image but leaves visibility
     * as it was. A positive index shows the asset mask while mode is nonzero; mode 0 hides it.
     */
    private fun updateLocalMask(p_maskIndex: Int) {
        if (ChatRoom.getOrCreate().type != ChatRoom.directType) {
            if (p_maskIndex > 0) {
                val resIndex = AppConfig.maskResIds[p_maskIndex]
                findViewById<ImageView>(ivMaskLocal).setImageResource(resIndex)
                if (XmppManager.getInstance().mode != 0) {
                    findViewById<ImageView>(ivMaskLocal).visibility = VISIBLE
                    findViewById<ImageView>(ivMaskLocal).setImageResource(AppConfig.getAssetMaskResIds()[p_maskIndex])
                } else {
                    findViewById<ImageView>(ivMaskLocal).visibility = GONE
                }
            } else {
                findViewById<ImageView>(ivMaskLocal).setImageDrawable(null)
            }
        }
    }

    /**
     * Has no effect in direct rooms. Only indexes from 1 to size - 1 of the asset mask table are
     * applied; any other index clears the image.
     */
    private fun updateRemoteMask(p_maskIndex: Int) {
        if (ChatRoom.getOrCreate().type != ChatRoom.directType) {
            // Reached from packet type 25 with its content minus one. For example, content "3"
            // selects index 2, and content "1" gives 0, which clears the mask.
            if (p_maskIndex > 0 && p_maskIndex < AppConfig.getAssetMaskResIds().size) {
                val resIndex = AppConfig.getAssetMaskResIds()[p_maskIndex]
                findViewById<PorterShapeImageView>(ivMaskRemote).setImageResource(resIndex)
                if (XmppManager.getInstance().mode != 0 && ChatRoom.getOrCreate().type != ChatRoom.directType) {
                    findViewById<PorterShapeImageView>(ivMaskRemote).visibility = VISIBLE
                } else {
                    findViewById<PorterShapeImageView>(ivMaskRemote).visibility = GONE
                }
            } else {
                findViewById<PorterShapeImageView>(ivMaskRemote).setImageDrawable(null)
            }
        }
    }

    private fun scheduleMaxTimeCheck() {
        // Replaces any pending limit message, so a second start response re-arms the limit instead
        // of adding a second one.
        timerHandler.removeMessages(AppConfig.getMsgTimeLimit())
        // The delay runs from when the server response arrives, not from lastTime. For example,
        // timeoutSeconds 600 posts the limit message 600000 ms later.
        timerHandler.sendEmptyMessageDelayed(AppConfig.getMsgTimeLimit(), (ChatRoom.getOrCreate().timeoutSeconds * 1000).toLong())
    }

    private fun leaveRoom() {
        var currentTime = 0L
        // Unregistering and resetting mode first means packets that arrive after leaving no longer
        // pass the mode checks in onMessage.
        XmppManager.getInstance().removeListener(this)
        XmppManager.getInstance().mode = 0
        // Removes the pending handler messages so no tick or time limit fires after the room is
        // left.
        timerHandler.removeMessages(AppConfig.getMsgEnableDisconnect())
        timerHandler.removeMessages(AppConfig.getMsgTimeLimit())
        timerHandler.removeMessages(AppConfig.getMsgClockTick())
        timerHandler.removeMessages(AppConfig.getMsgEnableDisconnect())
        var duration = -1
        if (ChatRoom.getOrCreate().lastTime > 0) {
            currentTime = System.currentTimeMillis()
            // Billed duration in whole seconds, rounded up, so 61500 ms is reported as 62. When
            // the call never connected, lastTime is not positive, and both duration = -1 and
            // currentTime = 0 are sent.
            duration = Math.ceil((currentTime - ChatRoom.getOrCreate().lastTime).toDouble() / 1000).toInt()
        }
        // Caps the reported duration at the limit. With timeoutSeconds 600, a measured 603 is sent
        // as 600 and 600 stays 600. A limit of 0 applies no cap.
        if (ChatRoom.getOrCreate().timeoutSeconds in 1..(duration - 1)) {
            duration = ChatRoom.getOrCreate().timeoutSeconds
        }
        // LeaveRoomCallback receives the same duration, so it can compare it with timeoutSeconds
        // to choose the end-of-call message.
        MyApplication.HttpService.leaveRoom2(MyInfo.accountId, ChatRoom.getOrCreate().roomIndex, duration, ChatRoom.getOrCreate().lastTime, currentTime)
                .enqueue(LeaveRoomCallback(this, duration))
    }

    /**
     * Plays when the peer's gift arrives; if the animation is already running, it restarts from
     * the beginning. The listener set in initRenderers hides it afterwards.
     */
    private fun playGiftAnimation() {
        val animationView = findViewById<LottieAnimationView>(giftAnim)
        animationView.visibility = VISIBLE
        if (animationView.isAnimating) {
            animationView.cancelAnimation()
            animationView.playAnimation()
        } else {
            animationView.playAnimation()
        }
    }

    /**
     * Plays after this user's own gift succeeds, with the same restart-if-running handling.
     */
    private fun replayGiftAnimation() {
        val animationView = findViewById<LottieAnimationView>(giftAnim)
        animationView.visibility = VISIBLE
        if (animationView.isAnimating) {
            animationView.cancelAnimation()
            animationView.playAnimation()
        } else {
            animationView.playAnimation()
        }
    }

    /**
     * Dispatches on the packet type. Other types are ignored. Types 27 and 28 act only for this
     * room, and content that is not an integer never matches roomIndex.
     */
    override fun onMessage(p_pkt: XmppPacket) {
        when (p_pkt.type) {
            // On a 27 for this room, the sender is shown in the status and answered with a 28 that
            // carries the same content. The sender becomes ChatRoom.userInfo only when that reply
            // is sent; otherwise a toast is shown and the call ends.
            27 -> if (XmppManager.getInstance().mode != 0 && ChatRoom.getOrCreate().roomIndex == p_pkt.content.toIntOrNull()) {
                val strColor = if (p_pkt.fromUser.sex == UserInfo.Gender.MALE) "<font color='red'>" else "<font color='blue'>"
                var strStatus = String.format(getString(R.string.video_18), strColor + TextUtils.htmlEncode("${p_pkt.fromUser.nickname}") + "</font> ")
                findViewById<TextView>(tvStatus).setText(Html.fromHtml(strStatus), TextView.BufferType.SPANNABLE)
                if (XmppManager.getInstance().sendMessage(28, p_pkt.fromUser, p_pkt.content)) {
                    ChatRoom.getOrCreate().userInfo = p_pkt.fromUser
                    ChatRoom.getOrCreate().userInfo = p_pkt.fromUser
                    showUserProfile(p_pkt.fromUser)
                    if (XmppManager.getInstance().mode == 2) {
                        updateProfileMasks()
                    }
                } else {
                    Toast.makeText(this, R.string.video_33, Toast.LENGTH_SHORT).show()
                    disconnect()
                }
            }
            // A 28 for this room sets the sender as the peer without replying, then refreshes the
            // header and, when connected, the masks.
            28 -> if (XmppManager.getInstance().mode != 0 && ChatRoom.getOrCreate().roomIndex == p_pkt.content.toIntOrNull()) {
                val strColor = if (p_pkt.fromUser.sex == UserInfo.Gender.MALE) "<font color='red'>" else "<font color='blue'>"
                val strStatus = String.format(getString(R.string.video_18), strColor + TextUtils.htmlEncode("${p_pkt.fromUser.nickname}") + "</font>")
                findViewById<TextView>(tvStatus).setText(Html.fromHtml(strStatus), TextView.BufferType.SPANNABLE)
                ChatRoom.getOrCreate().userInfo = p_pkt.fromUser
                showUserProfile(p_pkt.fromUser)
                if (XmppManager.getInstance().mode == 2) {
                    updateProfileMasks()
                }
            }
            // Gift packet from the current peer while connected. The second '#' field is added to
            // giftCash, so "x#500" on top of 1000 gives 1500. Content that does not parse as
            // expected is ignored.
            31 -> {
                if (XmppManager.getInstance().mode == 2 && ChatRoom.getOrCreate().userInfo.userId == p_pkt.fromUser.userId) {
                    val value = p_pkt.content.split("#").getOrNull(1)?.toIntOrNull()
                    if (value != null) {
                        ChatRoom.getOrCreate().giftCash = value + ChatRoom.getOrCreate().giftCash
                        findViewById<TextView>(tvGiftCash).text = NumberFormat.getNumberInstance().format(ChatRoom.getOrCreate().giftCash)
                        playGiftAnimation()
                        Toast.makeText(this, getString(R.string.video_29), Toast.LENGTH_LONG).show()
                    }
                }
                // The sender and a gift note are cached for every type-31 packet, even when the
                // checks above skipped the on-screen update.
                getCache().saveUser(p_pkt.fromUser)
                getCache().insertNote(p_pkt.fromUser.userId, 0, "_VIDEO_GIFT_", false, true)
            }
            25 -> {
                p_pkt.content.toIntOrNull()?.let { updateRemoteMask(it - 1) }
            }
        }
    }

    /**
     * After the inherited handling, the button icon follows micSetting: chat_mute when true,
     * chat_no_mute otherwise.
     */
    override fun onMicSwitch() {
        super.onMicSwitch()
        if (micSetting) {
            findViewById<ImageButton>(btSwitchMic).setImageResource(R.drawable.chat_mute)
        } else {
            findViewById<ImageButton>(btSwitchMic).setImageResource(R.drawable.chat_no_mute)
        }
    }

    /**
     * The peer is cached and logged before the UI block runs. Mode 2 is set before the inherited
     * handling.
     */
    override fun onIceConnected() {
        if (!iceConnected) {
            getCache().saveUser(ChatRoom.getOrCreate().userInfo)
            getCache().saveRecentUser(ChatRoom.getOrCreate().userInfo)

            if (ChatRoom.getOrCreate().type == ChatRoom.directType) {
                Answers.getInstance().logCustom(CustomEvent("DirectCall"))
            } else if (ChatRoom.getOrCreate().type == ChatRoom.randomType) {
                Answers.getInstance().logCustom(CustomEvent("RandomCall"))
            }
            XmppManager.getInstance().mode = 2
            super.onIceConnected()
            // UI work is posted with runOnUiThread. lastTime stamped here is the start point for
            // the clock, the ten-second gift wait, the gift allowance and the billed duration.
            runOnUiThread {
                iceConnected = true
                ChatRoom.getOrCreate().lastTime = System.currentTimeMillis()
                showConnectedUi()
                startChat()
            }
        }
    }

    /**
     * Losing ICE ends the call on the UI thread.
     */
    override fun onIceDisconnected() {
        super.onIceDisconnected()
        runOnUiThread { this@VideoChatChildActivity.disconnect() }
    }

    /**
     * Get remaining gift count.
     */
    val remainingGiftCount: Int
        get() {
            // Remaining gifts the caller can still afford. Elapsed milliseconds are
            // integer-divided to whole seconds, turned into started minutes (rounded up), and one
            // extra minute is added. That many minutes times MyInfo.pointChat is reserved
            // from the balance. The rest is split into minute-units and then divided by
            // AppConfig.typeVideo. Example: point 1000, pointChat 100, 65 s elapsed gives
            // ceil(65/60)=2, plus 1 is 3 minutes, so 300 is reserved and 700 is left, which is 7
            // minute-units before the final division.
            val leftVideoTime = MyInfo.point - (Math.ceil(((System.currentTimeMillis() - ChatRoom.getOrCreate().lastTime) / 1000).toDouble() / 60) + 1) * MyInfo.pointChat
            // leftVideoTime is a Double, so both divisions are floating and only the final floor
            // truncates. In the example, if typeVideo were 2, 7 / 2 = 3.5 floors to 3.
            var maxGiftCount = Math.floor(leftVideoTime / MyInfo.pointChat / AppConfig.typeVideo).toInt()
            // The balance may already be below the reserved minutes, so a negative result is
            // clamped to 0. sendGift treats 0 as "cannot send".
            if (maxGiftCount < 0) {
                maxGiftCount = 0
            }
            return maxGiftCount
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Marking the window secure right after super.onCreate applies the flag before any content
        // view is set.
        super.onCreate(savedInstanceState)

        // Keep the call out of screenshots and screen recordings
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        setContentView(R.layout.activity_fullscreen)

        // A direct room without a peer ends at once, before any renderer or listener is set up.
        if (ChatRoom.getOrCreate().type == ChatRoom.directType) {
            if (!ChatRoom.getOrCreate().hasUserId()) {
                disconnect()
                return
            }
        } else if (ChatRoom.getOrCreate().type == ChatRoom.randomType) {
            // Inherited flag, set only for random rooms.
            isRandom = true
        }
        // Received gifts are added to this starting value, the user's current cash.
        ChatRoom.getOrCreate().giftCash = MyInfo.cash
        XmppManager.getInstance().mode = 2
        // Registered before startCall, so type-27 and type-28 packets exchanged while waiting are
        // handled.
        XmppManager.getInstance().addListener(this)

        // initRenderers assigns the render views and calls initAppRTC before the inherited
        // startCall runs.
        initRenderers()
        updateMaskVisibility(ChatRoom.getOrCreate().type)
        startCall()
    }

    override fun onBackPressed() {
        // The back key only asks for confirmation; the call ends only when the clicked view is
        // btn_ok.
        val dialog = MessageDialog.newInstance(getString(R.string.video_25), getString(R.string.video_26), true, View.OnClickListener { p_view ->
            if (p_view != null && p_view.id == R.id.btn_ok) {
                disconnect()
            }
        })
        dialog.show(supportFragmentManager, "")
    }

    override fun onChannelClose() {
        // A closed channel ends the call on the UI thread.
        super.onChannelClose()
        runOnUiThread { disconnect() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The room is per call: the next call must not start from this one's peer and start time.
        if (isFinishing) ChatRoom.clearInstance()
    }

    override fun startCall() {
        // The room URL and code come from ChatRoom; mode is set to 1 while waiting for ICE.
        roomConnectionParameters = AppRTCClient.RoomConnectionParameters(ChatRoom.getOrCreate().roomUrl,
                ChatRoom.getOrCreate().roomCode, false)
        XmppManager.getInstance().mode = 1
        super.startCall()
        // The waiting UI is shown after the inherited startCall returns.
        showWaitingUi()
    }

    /**
     * Save video chat duration to local DB
     */
    protected fun saveChatTimeLog(p_strVideoChatTime: String, p_unreadMessage: Boolean) {
        // The first call inserts the note and keeps its row id. Later calls rewrite that row's
        // text, with the new time appended after "###", for example "03:15".
        if (chatLogId == -1L) {
            chatLogId = getCache().insertNote(ChatRoom.getOrCreate().userInfo.userId, 0, "__!" + "VIDEO_CHAT_FINISH!__###$p_strVideoChatTime", true, true)
        } else {
            getCache().updateNoteMessage(this.chatLogId, "__!" + "VIDEO_CHAT_FINISH!__###$p_strVideoChatTime")
        }
        // Only the final save from disconnect passes true and announces the new message.
        if (p_unreadMessage) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("msg_box_update"))
        }
    }

    private fun initRenderers() {
        // The renderer fields are assigned here and used by the inherited initAppRTC called below.
        localRender = findViewById(local_video_view)
        remoteRender = findViewById(remote_video_view)
        localRenderLayout = findViewById(local_video_layout)
        remoteRenderLayout = findViewById<PercentFrameLayout>(remote_video_layout)

        initAppRTC()

        // Direct rooms already know the peer, so the header shows the peer. Random rooms show the
        // user's own profile until a type-27 or type-28 packet calls showUserProfile.
        if (ChatRoom.getOrCreate().type == ChatRoom.directType) {
            if (ChatRoom.getOrCreate().userInfo.imgSmall.isNullOrEmpty()) {
                Picasso.with(this)
                        .load(if (ChatRoom.getOrCreate().userInfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
                        .centerCrop()
                        .fit()
                        .transform(mTransformation)
                        .into(findViewById<ImageView>(ivProfile))
            } else {
                Picasso.with(this)
                        .load(ChatRoom.getOrCreate().userInfo.imgSmall)
                        .centerCrop()
                        .fit()
                        .transform(mTransformation)
                        .into(findViewById<ImageView>(ivProfile))
            }

            try {
                findViewById<ImageView>(ivNation).setImageResource(resources.getIdentifier(ChatRoom.getOrCreate().userInfo.nationName, "drawable", packageName))

            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            findViewById<TextView>(tvNickname).text = ChatRoom.getOrCreate().userInfo.nickname
        } else {
            if (MyInfo.imgSmall.isNullOrEmpty()) {
                Picasso.with(this)
                        .load(if (MyInfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
                        .centerCrop()
                        .fit()
                        .transform(mTransformation)
                        .into(findViewById<ImageView>(ivProfile))
            } else {
                Picasso.with(this)
                        .load(MyInfo.imgSmall)
                        .centerCrop()
                        .fit()
                        .transform(mTransformation)
                        .into(findViewById<ImageView>(ivProfile))
            }
            try {
                findViewById<ImageView>(ivNation).setImageResource(resources.getIdentifier(MyInfo.nationName, "drawable", packageName))
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }
            findViewById<TextView>(tvNickname).text = MyInfo.nickname
        }

        findViewById<Button>(btGift).setOnClickListener {
            sendGift()
        }
        findViewById<ImageButton>(btDisconnect).setOnClickListener {
            disconnect()
        }
        findViewById<ImageView>(btReport).setOnClickListener {
            ReportDialogFactory.newInstance(ChatRoom.getOrCreate().userInfo).show(supportFragmentManager, "")
        }

        // Runs after the first layout, when the decor view has a real size. It sets the local mask
        // frame to 28% of the window in each dimension, then removes itself so later layouts keep
        // that size.
        findViewById<FrameLayout>(rlMaskLocal).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val params = findViewById<FrameLayout>(rlMaskLocal).layoutParams
                val decoreView = window.decorView
                val width = decoreView.width
                val height = decoreView.height
                localMaskWidth = (width * 0.28f).toInt()
                params.width = localMaskWidth
                localMaskHeight = (height * 0.28f).toInt()
                params.height = localMaskHeight
                findViewById<FrameLayout>(rlMaskLocal).layoutParams = params
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    findViewById<FrameLayout>(rlMaskLocal).viewTreeObserver.removeOnGlobalLayoutListener(this)
                } else {
                    @Suppress("DEPRECATION")
                    findViewById<FrameLayout>(rlMaskLocal).viewTreeObserver.removeGlobalOnLayoutListener(this)
                }
            }
        })

        // 카메라 전환, 마이크 켬/끔, 연결 종료
        findViewById<ImageButton>(btSwitchCamera).setOnClickListener { onCameraSwitch() }
        findViewById<ImageButton>(btSwitchMic).setOnClickListener { onMicSwitch() }
        findViewById<ImageButton>(btCallOffPrev).setOnClickListener { disconnect() }

        // Each time the animation ends, a new Timer thread waits 2000 ms and then hides the view
        // on the UI thread.
        findViewById<LottieAnimationView>(giftAnim).addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)
                Timer("HideAnim", false).schedule(object : TimerTask() {
                    override fun run() {
                        this@VideoChatChildActivity.runOnUiThread { findViewById<LottieAnimationView>(giftAnim).visibility = GONE }
                    }
                }, 2000)
            }
        })
    }

    /**
     * Hides the clock and report button while waiting. Direct rooms show the status text without a
     * preview. Random rooms also show the local preview with the user's mask, if one is set.
     */
    private fun showWaitingUi() {
        findViewById<TextView>(tvTime).visibility = GONE
        findViewById<ImageView>(btReport).visibility = GONE
        findViewById<RelativeLayout>(rlWaiting).visibility = VISIBLE
        if (ChatRoom.getOrCreate().type == ChatRoom.directType) {
            findViewById<TextView>(tvStatus).visibility = VISIBLE
            findViewById<TextView>(tvStatus).text = getString(R.string.video_17)
            findViewById<PercentRelativeLayout>(prPrev).visibility = GONE
        } else {
            var strStatus: String
            findViewById<TextView>(tvStatus).visibility = VISIBLE
            findViewById<TextView>(tvStatus).text = getString(R.string.video_17)
            // A known peer (userId 0 or more) is named in the status. Otherwise a user who did not
            // create the room sends type 27 with the room index to its creator; the creator's
            // type-28 reply fills in the peer.
            if (ChatRoom.getOrCreate().userInfo.userId >= 0) {
                val strColor = if (ChatRoom.getOrCreate().userInfo.sex == UserInfo.Gender.MALE) "<font color='red'>" else "<font color='blue'>"
                // The nickname is HTML-encoded before Html.fromHtml, so markup in a name appears
                // as text. The font tag is closed on the next line.
                var strWaitfor = String.format(getString(R.string.video_18), strColor + TextUtils.htmlEncode("${ChatRoom.getOrCreate().userInfo.nickname}"))

                strStatus = "$strWaitfor</font>"
                findViewById<TextView>(tvStatus).setText(Html.fromHtml(strStatus), TextView.BufferType.SPANNABLE)
            } else if (ChatRoom.getOrCreate().createUid != MyInfo.accountId) {
                val otherInfo = UserInfo()
                otherInfo.userId = ChatRoom.getOrCreate().createUid
                if (!XmppManager.getInstance().sendMessage(27, otherInfo, ChatRoom.getOrCreate().roomIndex.toString())) {
                    Toast.makeText(this, R.string.video_33, Toast.LENGTH_SHORT).show()
                }
            }
            findViewById<PercentRelativeLayout>(prPrev).visibility = VISIBLE
            if (MyInfo.mask > 0) {
                findViewById<ImageView>(ivPrevLocalMask).setImageResource(AppConfig.getAssetMaskResIds()[MyInfo.mask])
            }
        }
    }

    private fun showConnectedUi() {
        // Switches from the waiting screen to the call screen.
        findViewById<PercentRelativeLayout>(prPrev).visibility = GONE
        findViewById<RelativeLayout>(rlWaiting).visibility = GONE
        findViewById<RelativeLayout>(rlBack).visibility = GONE

        if (ChatRoom.getOrCreate().type == ChatRoom.randomType) {
            updateProfileMasks()
        }

        // Accumulated gift cash is shown only to female users in direct rooms.
        if (ChatRoom.getOrCreate().type == ChatRoom.directType && MyInfo.sex == UserInfo.Gender.FEMALE) {
            findViewById<TextView>(tvGiftCash).visibility = VISIBLE
            findViewById<TextView>(tvGiftCash).text = NumberFormat.getNumberInstance().format(MyInfo.cash)
        } else {
            findViewById<TextView>(tvGiftCash).visibility = GONE
        }
        findViewById<ImageView>(btReport).visibility = VISIBLE
        // The disconnect button is enabled by the handler three seconds after connecting.
        timerHandler.sendEmptyMessageDelayed(AppConfig.getMsgEnableDisconnect(), 3000)
    }

    private fun updateProfileMasks() {
        // The combined condition holds only for random rooms.
        if (ChatRoom.getOrCreate().type != ChatRoom.directType && ChatRoom.getOrCreate().type == ChatRoom.randomType) {
            updateLocalMask(MyInfo.mask)
            updateRemoteMask(ChatRoom.getOrCreate().userInfo.mask)
        }
    }

    private fun sendGift() {
        // Gifts need a connected call, a known peer and a user who is not female; otherwise a
        // toast is shown.
        if (XmppManager.getInstance().mode == 2 && ChatRoom.getOrCreate().hasUserId() && MyInfo.sex != UserInfo.Gender.FEMALE) {
            // Gifts are refused in the first 10 seconds after connecting; for example, 9000 ms
            // after lastTime is still too early.
            if (System.currentTimeMillis() - ChatRoom.getOrCreate().lastTime < 10000) {
                Toast.makeText(this, String.format(getString(R.string.video_31), 10), Toast.LENGTH_SHORT).show()
                return
            }

            // Relies on remainingGiftCount being clamped at 0 when the balance cannot cover
            // another gift.
            if (remainingGiftCount == 0) {
                Toast.makeText(this, R.string.video_28, Toast.LENGTH_SHORT).show()
                return
            }
            // Cancelling the loading dialog cancels every queued and running call on the shared
            // HTTP client's dispatcher, not only this request.
            LoadingDialog.showDialog(this, getString(R.string.msg_please_wait), CancelDialogListener())
            MyApplication.HttpService.sendGift(MyInfo.accountId,
                    ChatRoom.getOrCreate().roomIndex,
                    ChatRoom.getOrCreate().userInfo.userId,
                    AppConfig.typeVideo).enqueue(object : Callback<FmPointResponse> {
                override fun onFailure(call: Call<FmPointResponse>, t: Throwable) {
                    LoadingDialog.dismissDialog()
                    Toast.makeText(this@VideoChatChildActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }

                override fun onResponse(call: Call<FmPointResponse>, response: Response<FmPointResponse>) {
                    LoadingDialog.dismissDialog()
                    response.body()?.let { r ->
                        if (r.result_code != 0) {
                            Toast.makeText(this@VideoChatChildActivity, r.result_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            // A negative point value in the response leaves MyInfo.point
                            // unchanged; a missing cash value leaves MyInfo.cash unchanged.
                            if (r.result_data.point >= 0) {
                                MyInfo.point = r.result_data.point
                            }
                            if (r.result_data.cash != null) {
                                MyInfo.cash = r.result_data.cash!!.toInt()
                            }

                            val giftCash = r.result_data.gift_cash
                            // The peer notice, the stored note, the allowance refresh and the
                            // animation follow only when gift_cash is present. The peer reads the
                            // second '#' field of the packet as cash.
                            if (giftCash != null) {
                                LocalBroadcastManager.getInstance(this@VideoChatChildActivity).sendBroadcast(Intent("point_update"))
                                XmppManager.getInstance().sendMessage(31, ChatRoom.getOrCreate().userInfo, "${AppConfig.typeVideo}#${r.result_data.gift_cash!!.toInt()}")
                                Toast.makeText(this@VideoChatChildActivity, R.string.video_32, Toast.LENGTH_LONG).show()
                                val noteInfo = NoteInfo()
                                noteInfo.user = ChatRoom.getOrCreate().userInfo
                                noteInfo.item = NoteItem()
                                noteInfo.item.kind = noteInfo.user.userId
                                noteInfo.item.count = 0
                                noteInfo.item.text = "_VIDEO_GIFT_"
                                noteInfo.item.reward = AppConfig.noteRead
                                noteInfo.item.total = AppConfig.noteSent
                                saveNoteInfo(noteInfo)
                                findViewById<TextView>(tvGiftMaxCount).text = String.format(getString(R.string.format_max_gift_count), remainingGiftCount)
                                replayGiftAnimation()
                            }
                        }
                    }
                }
            })
            return
        }
        Toast.makeText(this, R.string.video_30, Toast.LENGTH_SHORT).show()
    }

    /**
     * Holds the activity and the duration that was sent. A network failure, a nonzero result_code
     * or a null body finishes the activity with no balance update.
     */
    private class LeaveRoomCallback(private val activity: VideoChatChildActivity, private val duration: Int) : Callback<FmPointResponse> {

        override fun onFailure(call: Call<FmPointResponse>, t: Throwable) {
            Toast.makeText(activity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
            activity.finish()
        }

        override fun onResponse(call: Call<FmPointResponse>, response: Response<FmPointResponse>) {
            response.body()?.let { body ->
                if (body.result_code != 0) {
                    activity.finish()
                    return
                }
                // On success, the toasts, balance updates and finish run on the UI thread.
                launch(UI) {
                    val chatRoom = ChatRoom.getOrCreate()
                    // The end-of-call toasts need a peer with userId above 1 and a positive
                    // duration; a call that never connected sends -1 and skips them.
                    if (chatRoom.userInfo != null && chatRoom.userInfo.userId > 1 && duration > 0) {
                        // A random call that reached its limit gets video_14. Other calls at the
                        // limit get video_13 only when the point balance changed and the local
                        // balance is below pointChat.
                        if (chatRoom.type == ChatRoom.randomType && duration == chatRoom.timeoutSeconds) {
                            Toast.makeText(activity, R.string.video_14, Toast.LENGTH_LONG).show()
                        } else if (duration == chatRoom.timeoutSeconds && MyInfo.point != body.result_data.point && MyInfo.point < MyInfo.pointChat) {
                            Toast.makeText(activity, R.string.video_13, Toast.LENGTH_LONG).show()
                        }
                    }

                    body.result_data.cash?.let {
                        // Shows the cash gained during the call. For example, a previous cash of
                        // 200 and a returned 350 give 150, while a gain of 0 or less shows no
                        // toast.
                        val pointPlus = it - MyInfo.cash
                        if (pointPlus > 0) {
                            Toast.makeText(activity, String.format(activity.getString(R.string.video_12), pointPlus), Toast.LENGTH_LONG).show()
                        }
                        MyInfo.cash = it
                    }
                    // The server's point balance replaces the local one and point_update is
                    // broadcast before the activity finishes.
                    MyInfo.point = body.result_data.point
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent("point_update"))
                    activity.finish()
                }
                return
            } ?: run {
                activity.finish()
                return
            }
        }
    }

    /**
     * Attached to the loading dialog in sendGift, so backing out of the wait cancels the pending
     * HTTP calls.
     */
    private class CancelDialogListener : DialogInterface.OnCancelListener {

        override fun onCancel(dialog: DialogInterface) {
            MyApplication.HttpClient.dispatcher().cancelAll()
        }
    }
}
