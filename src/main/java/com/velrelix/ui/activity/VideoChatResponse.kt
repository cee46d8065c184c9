/*
 * Shows the incoming video call screen for the caller passed in the launching intent and lets the
 * user accept or reject within MyInfo.rejectTime seconds. onCreate marks the line busy over HTTP,
 * flags XmppManager as busy, and starts three handlers: a one-shot timeout that hangs up, a
 * per-second countdown label, and a vibration repeated every 15 seconds. The screen also closes on
 * a local "videoRequestCanceled" broadcast from the same caller or on a matching type 23 XMPP
 * packet. Accepting goes through acceptCall, which fills ChatRoom and opens
 * VideoChatChildActivity. onDestroy undoes the busy state unless the call was accepted.
 */
package com.velrelix.ui.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.Vibrator
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.MyApplication
import com.velrelix.data.http.model.FmRoomInfoResponse
import com.velrelix.data.model.ChatRoom
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.dialog.MessageDialog
import com.velrelix.xmpp.XmppEndPointService
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket

import java.io.IOException

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Receives XMPP packets through onMessage while registered, from the end of onCreate until
 * onDestroy.
 */
class VideoChatResponse : AppCompatActivity(), XmppListener {

    /**
     * Set in onCreate from the "user" extra; the views, the cancel receiver and outgoing packets
     * all read it, so it must be assigned before initViews runs.
     */
    lateinit var userInfo: UserInfo
    /**
     * Starts at MyInfo.rejectTime and is shown, then decremented, on each countdown tick; with
     * rejectTime 30 the first tick after one second shows 30, the next 29.
     */
    private var remainingSeconds: Int = 0
    /**
     * Becomes true only after the server accepts the call, so that onDestroy leaves the busy line
     * and XMPP mode for the call screen.
     */
    private var accepted: Boolean = false
    /**
     * Taken from the "roomid" extra, -1 when absent; it is sent with the accept request and the
     * hang-up packet and compared with the room in cancel packets.
     */
    private var roomId = -1

    val vibrator: Vibrator by lazy {
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Crops the caller photo to a borderless circle; it is applied only when a photo URL exists.
     */
    private val transformation: Transformation by lazy {

        CircleTransformBuilder()
                .setBorderColor(resources.getColor(R.color.Gray7)) // 원테두리 색
                .setBorderWidth(0f) // 원테두리 굵기
                .setBordered(false) // 원테두리 사용여부
                .toTransformation()
    }

    /**
     * Closes the screen only when the canceled request came from the user shown here, so a cancel
     * from another caller is ignored; registered in onCreate and unregistered in onDestroy.
     */
    private val cancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                if (intent.action == "videoRequestCanceled") {
                    val fromId = intent.getIntExtra("from_uid", -1)
                    if (fromId == userInfo.userId) {
                        finish()
                    }
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        setContentView(R.layout.activity_video_chat_response)
        // FLAG_SECURE blocks screenshots and keeps the screen content off non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // onDestroy sets the mode back to 0 unless the call was accepted.
        XmppManager.getInstance().mode = 1

        // Lights the screen and shows it over the lock screen, so the call can be answered without
        // unlocking first.
        val wakeFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        window.addFlags(wakeFlags)

        LocalBroadcastManager.getInstance(this).registerReceiver(cancelReceiver, IntentFilter("videoRequestCanceled"))

        XmppManager.getInstance().busy = true

        if (intent != null) {
            // execute() blocks, so the request runs on the background pool; an IOException is
            // dropped, so the ringing goes on without the server update.
            launch(CommonPool) {
                try {
                    MyApplication.HttpService.setLineBusy(MyInfo.userId, 1).execute()
                } catch (e: IOException) {
                }
            }

            // A missing caller ends the screen at once, and the return skips the timers, so
            // nothing rings.
            if (intent.getSerializableExtra("user") != null) {
                userInfo = intent.getSerializableExtra("user") as UserInfo
            } else {
                finish()
                return
            }

            roomId = intent.getIntExtra("roomid", -1)

            // One timeout covers the whole answer window; with rejectTime 30 it fires after 30000
            // ms and hangs up.
            timeoutHandler.sendEmptyMessageDelayed(0, (MyInfo.rejectTime * 1000).toLong())

            remainingSeconds = MyInfo.rejectTime
            // The first tick comes one second later, because initViews already shows the full
            // rejectTime.
            countdownHandler.sendEmptyMessageDelayed(0, 1000)

            vibrateHandler.sendEmptyMessage(0)

            // Clears any earlier room, so an accepted call fills a fresh ChatRoom.
            ChatRoom.clearInstance()

        } else {
            finish()
        }

        initViews()

        XmppManager.getInstance().addListener(this)
    }

    override fun onDestroy() {
        // The line is released and the mode reset only when the call was not accepted; the busy
        // flag is cleared in every case.
        if (!accepted) {
            launch(CommonPool) {
                try {
                    MyApplication.HttpService.setLineBusy(MyInfo.userId, 0).execute()
                } catch (e: IOException) {
                }
            }

            XmppManager.getInstance().mode = 0
        }
        XmppManager.getInstance().busy = false

        // Removes the vibration and pending timer messages, so no handler fires on the destroyed
        // activity.
        stopRinging()
        timeoutHandler.removeMessages(0)
        countdownHandler.removeMessages(0)

        LocalBroadcastManager.getInstance(this).unregisterReceiver(cancelReceiver)
        XmppManager.getInstance().removeListener(this)
        super.onDestroy()
    }

    /**
     * Back acts like the reject button.
     */
    override fun onBackPressed() {
        hangUp()
    }

    private fun initViews() {
        // Without a photo URL the gender's default drawable is shown uncropped; with one, that
        // drawable is the placeholder while the photo loads.
        if (userInfo.imgSmall.isEmpty()) {
            Picasso.with(this).load(if (userInfo.sex == UserInfo.Gender.MALE) {
                R.drawable.my_man
            } else {
                R.drawable.my_women
            }).into(findViewById<ImageView>(R.id.ivPhoto))
        } else {
            Picasso.with(this).load(userInfo.imgSmall)
                    .placeholder(if (userInfo.sex == UserInfo.Gender.MALE) {
                        R.drawable.my_man
                    } else {
                        R.drawable.my_women
                    })
                    .transform(transformation).into(findViewById<ImageView>(R.id.ivPhoto))
        }

        findViewById<TextView>(R.id.txtNickname).text = userInfo.nickname

        findViewById<TextView>(R.id.txtProfile).text = String.format(getString(R.string.format_age) + "", userInfo.age,
                getString(if (userInfo.sex == UserInfo.Gender.MALE) R.string.common_male else R.string.common_female))

        findViewById<TextView>(R.id.txtMsg).text = String.format(getString(R.string.video_24), MyInfo.rejectTime)

        // Ringing and both timers stop before hangUp, so the timeout cannot start a second
        // hang-up.
        findViewById<ImageButton>(R.id.btReject).setOnClickListener {
            stopRinging()
            timeoutHandler.removeMessages(0)
            countdownHandler.removeMessages(0)
            hangUp()
        }

        findViewById<ImageButton>(R.id.btAccept).setOnClickListener {
            stopRinging()
            timeoutHandler.removeMessages(0)
            countdownHandler.removeMessages(0)

            // Male users with fewer points than pointChat get a dialog instead of a call, and its
            // OK button opens ShopActivity.
            if (MyInfo.sex == UserInfo.Gender.MALE
                    && MyInfo.point < MyInfo.pointChat) {

                MessageDialog.newInstance(getString(R.string.video_10), getString(R.string.common_not_enough_point), true,
                        View.OnClickListener { btn ->
                            if (btn != null) {
                                if (btn.id == R.id.btn_ok) {
                                    startActivity(Intent(this@VideoChatResponse, ShopActivity::class.java)) // 결재 화면으로
                                }
                            }
                        }).show(supportFragmentManager, "")
            } else {
                acceptCall()
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private val countdownHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            findViewById<TextView>(R.id.txtMsg).text = String.format(getString(R.string.video_24), remainingSeconds)
            remainingSeconds--

            this.sendEmptyMessageDelayed(0, 1000)
        }
    }

    @SuppressLint("HandlerLeak")
    private val timeoutHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            hangUp()
        }
    }

    @SuppressLint("HandlerLeak")
    private val vibrateHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            vibrator.vibrate(1000)
            this.sendEmptyMessageDelayed(0, 15000)
        }
    }

    override fun onMessage(packet: XmppPacket) {

        // Packets this user sent are ignored.
        if (MyInfo.userId == packet.fromUser.userId) {
            return
        }

        when (packet.type) {
            // Type 23 is the same type hangUp sends; the cancel is honored only if its timestamp
            // is at most 60 s old and its room matches roomId, and parsing errors are swallowed.
            23 -> {
                val data = packet.content

                if (data.contains("")) {
                    try {
                        // data is "<roomId>__<cancel time in millis>"
                        val str = data.split("__".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        // A missing second part or a non-numeric time throws, and the catch below
                        // drops the packet.
                        val whenCanceled = java.lang.Long.parseLong(str[1])

                        // For example, a time 10000 ms in the past passes, while one 61000 ms old
                        // is ignored.
                        if (System.currentTimeMillis() - whenCanceled <= 60000) {
                            // A non-numeric room gives null, which never equals roomId.
                            val packetRoomIndex = str[0].toIntOrNull()

                            if (roomId == packetRoomIndex) {
                                Toast.makeText(this, R.string.video_16, Toast.LENGTH_SHORT).show()
                                countdownHandler.removeMessages(0)
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    private fun stopRinging() {
        vibrator.cancel()
        this.vibrateHandler.removeMessages(0)
    }

    /**
     * The request is enqueued, and Retrofit on Android delivers its callbacks on the main thread,
     * so they can touch views; a network failure shows a toast and hangs up.
     */
    private fun acceptCall() {

        MyApplication.HttpService.acceptDirectVideoChat2(
                MyInfo.userId, roomId).enqueue(object : Callback<FmRoomInfoResponse> {

            override fun onFailure(call: Call<FmRoomInfoResponse>, t: Throwable) {
                Toast.makeText(this@VideoChatResponse, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()

                hangUp()
            }

            override fun onResponse(call: Call<FmRoomInfoResponse>, response: Response<FmRoomInfoResponse>?) {

                // An error status or an empty reply ends the call as a failed request does.
                if (response?.body() == null) hangUp()
                if (response != null && response.isSuccessful) {
                    val body = response.body()

                    if (body != null) {
                        // A non-zero result_code shows the server's message and ends the call.
                        if (body.result_code != 0) {
                            Toast.makeText(this@VideoChatResponse, body.result_msg, Toast.LENGTH_SHORT).show()
                            hangUp()
                            finish()
                        } else {
                            // The room info and caller are stored before the next screen starts,
                            // since VideoChatChildActivity is opened without extras.
                            ChatRoom.getOrCreate().applyRoomInfo(body.result_data)
                            ChatRoom.getOrCreate().userInfo = userInfo

                            // Set before finish so that onDestroy keeps the busy line and XMPP
                            // mode.
                            accepted = true

                            // The type 22 packet carries the room index the server returned, not
                            // the roomId from the intent.
                            XmppManager.getInstance().sendMessage(22, userInfo,
                                    ChatRoom.getOrCreate().roomIndex.toString())
                            val i = Intent(this@VideoChatResponse, VideoChatChildActivity::class.java)
                            startActivity(i)
                            finish()
                        }
                    }
                }

            }
        })
    }

    /**
     * When XMPP is disconnected it restarts XmppEndPointService and closes at once without sending
     * anything; otherwise it sends a type 23 packet with roomId to the caller.
     */
    private fun hangUp() {
        if (!XmppManager.getInstance().isConnected()) {
            applicationContext.startService(Intent(applicationContext, XmppEndPointService::class.java))
            countdownHandler.removeMessages(0)
            finish()
            return
        }

        XmppManager.getInstance().sendMessage(23, userInfo, roomId.toString())
        countdownHandler.removeMessages(0)
        // finish is posted instead of called directly, so it runs after the current callback
        // returns.
        Handler().postDelayed({ runOnUiThread { finish() } }, 1)
    }
}
