/*
 * Shows a full-screen dialog that cannot be dismissed by tapping outside it while this user waits
 * on a video chat request to another user. It displays the callee's photo, nickname, age, sex and
 * points, a seconds counter, and buttons to hang up or follow/unfollow. When the two users' sexes
 * differ, it asks the server for a room and then either opens VideoChatChildActivity or offers the
 * room to the callee with an XMPP type 21 packet. Incoming XMPP packets from the callee can close
 * the dialog, as can the timer, hang-up, the back key and server errors. Closing reports to
 * ChatRequestListener and dismisses; hang-up, back and timeout first call cancelCall. The dialog
 * shares room state through ChatRoom and keeps chatId and elapsedSeconds between callbacks.
 */
package com.velrelix.ui.dialog

import com.velrelix.helper.requireView
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.DialogFragment
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.AppIds
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.http.model.FmRoomInfoResponse
import com.velrelix.data.model.ChatRoom
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.transform.CircleTransformBuilder
import com.velrelix.ui.activity.VideoChatChildActivity
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket

import java.text.NumberFormat

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("ValidFragment")
class VideoChatRequestDialog(val mUserInfo: UserInfo) : DialogFragment(), XmppListener {
    /**
     * The server-error path passes true only when result_code is -4. Every other close path in
     * this dialog passes false.
     */
    interface ChatRequestListener {
        fun onChatFinished(requested: Boolean)
    }
    /**
     * Built on first use, which happens only when the callee has a photo URL. It needs the
     * fragment to be attached because it reads colours through context!!.
     */
    private val mTransformation: Transformation by lazy {
        CircleTransformBuilder()
                .setBorderColor(context!!.resources.getColor(R.color.Gray7))
                .setBorderWidth(0f)
                .setBordered(false)
                .toTransformation()
    }

    @SuppressLint("HandlerLeak")
    val timerHandler = object: Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // The timeout branch does not post another message, so the chain of ticks ends here.
            if (elapsedSeconds > MyInfo.rejectTime) {
                Toast.makeText(context!!, R.string.video_07, Toast.LENGTH_SHORT).show()
                cancelCall()
                listener?.onChatFinished(false)
                dismiss()
            } else {
                requireView().findViewById<TextView>(AppIds.ViewIds.txtMsg).text = String.format(getString(R.string.video_03), elapsedSeconds)
                elapsedSeconds++
                sendEmptyMessageDelayed(0, 1000)
            }
        }
    }

    private var elapsedSeconds = 0
    /**
     * Holds the server room index once the room request succeeds. cancelCall uses it for the
     * server-side cancel, and it starts at 0.
     */
    private var chatId = 0
    private var listener: VideoChatRequestDialog.ChatRequestListener? = null

    fun setListener(listener: VideoChatRequestDialog.ChatRequestListener) {
        this.listener = listener
    }

    override fun onMessage(packet: XmppPacket) {
        // Packets from any user other than the callee are ignored.
        if (packet.fromUser.userId != mUserInfo.userId) return

        // A type 23 body is handled in two forms. A bare integer equal to the current room index
        // shows video_07 and closes the dialog. A "roomIndex###reason" body for this room also
        // closes it, showing video_08 when the reason is "block". Any other body is ignored. For
        // room 57: "57" closes, "57###block" closes with the block toast, "58" and "57__123" do
        // nothing.
        if (packet.type == 23) {
            val rejectReason = packet.content.toIntOrNull()
            if (rejectReason == null || rejectReason != ChatRoom.getOrCreate().roomIndex) {
                val chunks = packet.content.split("###")
                if (chunks.size == 2) {
                    val roomIndex = chunks[0].toIntOrNull()
                    if (roomIndex == null || roomIndex != ChatRoom.getOrCreate().roomIndex) return

                    if (chunks[1] == "block") {
                        Toast.makeText(context, R.string.video_08, Toast.LENGTH_SHORT).show()
                    }

                    // These paths also clear ChatRoom, which the local hang-up, back and timeout
                    // paths do not.
                    cancelCall()
                    ChatRoom.clearInstance()
                    listener?.onChatFinished(false)
                    dismiss()
                }
            } else {
                Toast.makeText(context, R.string.video_07, Toast.LENGTH_SHORT).show()
                cancelCall()
                ChatRoom.clearInstance()
                listener?.onChatFinished(false)
                dismiss()
                }
        } else if (packet.type == 22) {
            listener?.onChatFinished(false)
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Window features must be requested before content is set, which is why this happens here,
        // before the view is returned.
        dialog!!.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        // The dialog is not cancelable, so the back key would otherwise do nothing. This listener
        // turns it into a hang-up and consumes the key by returning true.
        dialog!!.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                timerHandler.removeMessages(0)
                cancelCall()
                listener?.onChatFinished(false)
                dismiss()
                true
            } else {
                false
            }
        }

        // The view is inflated with no parent. The full-screen size comes from onStart instead.
        return View.inflate(activity, R.layout.popup_video_chat_request, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // Stops XMPP callbacks and pending ticks once the fragment leaves its activity, so neither
        // can touch a detached fragment.
        XmppManager.getInstance().removeListener(this)
        timerHandler.removeMessages(0)
    }

    override fun onStart() {
        super.onStart()

        if (dialog != null) {
            // Widens the dialog window to fill the screen and clears its background, so only the
            // inflated layout is drawn.
            val params = dialog!!.window!!.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The dialog registers for packets before sending any request, so a reply to the offer can
        // reach onMessage.
        XmppManager.getInstance().addListener(this)

        // 유저 프로파일 표시
        if (mUserInfo.imgSmall.isEmpty()) {
            // With no photo URL, the sex-based default image is shown without the circle
            // transformation.
            Picasso.with(context)
                    .load(if (mUserInfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
                    .into(requireView().findViewById<ImageView>(AppIds.ViewIds.ivPhoto))
        } else {
            Picasso.with(context)
                    .load(mUserInfo.imgSmall)
                    .placeholder(if (mUserInfo.sex == UserInfo.Gender.MALE) R.drawable.my_man else R.drawable.my_women)
                    .transform(mTransformation)
                    .into(requireView().findViewById<ImageView>(AppIds.ViewIds.ivPhoto))
        }
        requireView().findViewById<TextView>(AppIds.ViewIds.txtNickname).text = mUserInfo.nickname
        // The profile text is the format_age text filled with the age, then three spaces and the
        // localized sex label.
        requireView().findViewById<TextView>(AppIds.ViewIds.txtProfile).text = String.format(getString(R.string.format_age) + "   %s",
            mUserInfo.age, getString(if (mUserInfo.sex == UserInfo.Gender.MALE) R.string.common_male else R.string.common_female))
        requireView().findViewById<TextView>(AppIds.ViewIds.tvMyHeart).text = NumberFormat.getInstance().format(mUserInfo.point)

        elapsedSeconds = 0
        // A delay of 0 makes the first tick show 0 right away.
        timerHandler.sendEmptyMessageDelayed(0, 0)

        requireView().findViewById<ImageButton>(AppIds.ViewIds.btDisconnect).setOnClickListener {
            timerHandler.removeMessages(0)
            cancelCall()
            listener?.onChatFinished(false)
            dismiss()
        }

        // The follow button is only made visible here for non-friends; for friends its visibility
        // is whatever the layout sets.
        if (!context!!.getCache().isFriend(mUserInfo)) {
            requireView().findViewById<ImageButton>(AppIds.ViewIds.btFollow).visibility = View.VISIBLE
        }

        requireView().findViewById<ImageButton>(AppIds.ViewIds.btFollow).setImageResource(
            if (context!!.getCache().isFriend(mUserInfo)) R.drawable.video_unfollow else R.drawable.video_follow)
        // Friend status is read again at click time, so the action and icon follow the cache after
        // earlier toggles.
        requireView().findViewById<ImageButton>(AppIds.ViewIds.btFollow).setOnClickListener {
            if (context!!.getCache().isFriend(mUserInfo)) {
                val title = getString(R.string.message_07)
                val message = String.format(getString(R.string.message_08), mUserInfo.nickname)
                // Only a click on btn_ok changes the friend list; any other result leaves it as
                // is.
                MessageDialog.newInstance(title, message, true, View.OnClickListener {
                    if (it != null && it.id == R.id.btn_ok) {
                        Toast.makeText(
                            context,
                            String.format(getString(R.string.message_15), mUserInfo.nickname),
                            Toast.LENGTH_SHORT
                        ).show()
                        context!!.getCache().removeFriend(mUserInfo)
                        requireView().findViewById<ImageButton>(AppIds.ViewIds.btFollow).setImageResource(R.drawable.video_follow)
                    }
                }).show(fragmentManager, "")
            } else {
                val title = getString(R.string.message_09)
                val message = String.format(getString(R.string.message_10), mUserInfo.nickname)
                MessageDialog.newInstance(title, message, true, View.OnClickListener {
                    if (it != null && it.id == R.id.btn_ok) {
                        Toast.makeText(
                            context,
                            String.format(getString(R.string.message_14), mUserInfo.nickname),
                            Toast.LENGTH_SHORT
                        ).show()
                        context!!.getCache().saveRecentUser(mUserInfo)
                        context!!.getCache().addFriend(mUserInfo)
                        requireView().findViewById<ImageButton>(AppIds.ViewIds.btFollow).setImageResource(R.drawable.video_unfollow)
                    }
                }).show(fragmentManager, "")
            }
        }

        // 영상상담 요청
        if (MyInfo.sex != mUserInfo.sex) {
            // When both users have the same sex, no request is sent, and the dialog only runs its
            // timer until timeout or hang-up.
            requestVideoChat()
        }
    }

    private fun requestVideoChat() {
        MyApplication.HttpService.sendDirectVideoChat2(MyInfo.userId, MyInfo.userId, mUserInfo.userId)
            .enqueue(object : Callback<FmRoomInfoResponse> {
                // The toast shows the throwable's text.
                override fun onFailure(call: Call<FmRoomInfoResponse>?, t: Throwable?) {
                    // A request that has already ended was reported to the listener when it ended.
                    if (!isAdded) return
                    Toast.makeText(context, t.toString(), Toast.LENGTH_SHORT).show()
                    listener?.onChatFinished(false)
                    dismiss()
                }

                override fun onResponse(call: Call<FmRoomInfoResponse>?, response: Response<FmRoomInfoResponse>?) {
                    // A failed HTTP status or an empty body does nothing, and the dialog stays
                    // open until the timer or the user closes it.
                    if (response != null && response.isSuccessful) {
                        val apiResponse = response.body()
                        if (apiResponse != null) {
                            // The server's message is shown as is. Only result_code -4 is reported
                            // to the listener as true.
                            if (apiResponse.result_code != 0) {
                                if (!isAdded) return
                                Toast.makeText(context, apiResponse.result_msg, Toast.LENGTH_SHORT).show()
                                listener?.onChatFinished(apiResponse.result_code == -4)
                                dismiss()
                            } else {
                                // Room data and chatId are stored before the isAdded check, so the
                                // cancelCall on that path cancels this exact room.
                                ChatRoom.getOrCreate().applyRoomInfo(apiResponse.result_data)
                                ChatRoom.getOrCreate().userInfo = mUserInfo
                                chatId = ChatRoom.getOrCreate().roomIndex
                                // Once the user has ended the request, the room is cancelled
                                // rather than offered.
                                if (!isAdded) return cancelCall()

                                // In this case the activity is opened directly and no XMPP offer
                                // is sent.
                                if (ChatRoom.getOrCreate().isLegacyCreator()) {
                                    startActivity(Intent(activity, VideoChatChildActivity::class.java))
                                    dismiss()
                                    return
                                }

                                // 상대방에게 영상통화 요청을 보냄
                                val dateCode = System.currentTimeMillis().toString()
                                // The offer body is "roomIndex#0__millis". For room 57 it reads
                                // "57#0__" followed by the current time in milliseconds.
                                val text = "" + ChatRoom.getOrCreate().roomIndex + "#0__" + dateCode
                                // If sending fails, ChatRoom is cleared and a toast is shown, but
                                // the dialog stays open with its timer running.
                                val sent = XmppManager.getInstance().sendMessage(21, mUserInfo, text)
                                if (sent) {
                                    context!!.getCache().saveRecentUser(mUserInfo)
                                    context!!.getCache().insertNote(mUserInfo.userId, 0, "▶영상통화요청", true, true)
                                    context!!.getCache().saveUser(mUserInfo)
                                } else {
                                    ChatRoom.clearInstance()

                                    Toast.makeText(context!!,
                                        R.string.video_33, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            })
    }

    /**
     * Tells the callee over XMPP and then the server that the request is withdrawn. It does not
     * dismiss the dialog or notify the listener; callers do that.
     */
    private fun cancelCall() {
        val dateCode = System.currentTimeMillis().toString()
        // The cancel body is "roomIndex__millis", with no "###" part, so onMessage on the other
        // side cannot read it as a block.
        val text = "" + ChatRoom.getOrCreate().roomIndex + "__" + dateCode
        // 상대방에 상담요청 취소를 알려줌
        XmppManager.getInstance().sendMessage(23, mUserInfo, text)

        // The server cancel is skipped only when chatId is negative.
        if (chatId >= 0) {
            // 서버에 상담요청을 취소함
            MyApplication.HttpService.cancelVideoChat(MyInfo.userId, chatId).enqueue(object: Callback<FmResponse> {
                // Both callbacks are empty, so the server result is ignored whether the cancel
                // succeeds or fails.
                override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                }
                override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                }
            })
        }

    }
}
