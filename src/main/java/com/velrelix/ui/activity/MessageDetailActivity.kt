/*
 * Shows one conversation with a single other user. It loads that user's stored notes from the
 * cache, turns them into dated rows for ChatMessageAdapter, and lets the user send text, send a
 * cropped image, request a video chat, follow, block or clear the thread. onCreate reads the
 * NoteInfo extra and then runs setupViews, setupList and registerXmpp in that order, because the
 * list fields are lateinit and the XMPP and broadcast callbacks use them. Each outgoing or
 * incoming note is appended to mMessages, then rebuildMessageItems regenerates the rows and the
 * adapter is notified. Sending an image chains picker or camera, crop and upload through
 * onActivityResult, with pendingImageUri and tempImagePath carrying state between the steps.
 */
package com.velrelix.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.mntwon.viewting.R
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.http.model.FmUploadResponse
import com.velrelix.data.model.MessageItem
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.NoteItem
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.FileUtils
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.adapter.ChatMessageAdapter
import com.velrelix.ui.dialog.ImageSourceDialog
import com.velrelix.ui.dialog.MessageDialog
import com.velrelix.ui.dialog.VideoChatRequestDialog
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@SuppressLint("ValidFragment")
class MessageDetailActivity : FragmentActivity(), XmppListener {

    /**
     * Conversation partner and latest note, deserialized from the "noteInfo" intent extra in
     * onCreate; every other member reads mNoteInfo.user, so it must be set before setupViews runs.
     */
    lateinit var mNoteInfo: NoteInfo
    /**
     * Source image for the crop step: the camera's EXTRA_OUTPUT file URI, or the URI returned by
     * the gallery picker.
     */
    private var pendingImageUri: Uri? = null

    /**
     * Created in setupList; every path that changes mMessagesItems calls notifyDataSetChanged on
     * it afterwards.
     */
    private lateinit var mMessageListAdapter: ChatMessageAdapter

    /**
     * Notes for this user as loaded from the cache, in the order the cache returns them;
     * rebuildMessageItems reads them in that order.
     */
    private lateinit var mMessages: MutableList<NoteItem>
    /**
     * Adapter rows derived from mMessages; the adapter holds this same list instance, so it is
     * cleared and refilled rather than replaced.
     */
    private lateinit var mMessagesItems: MutableList<MessageItem>
    /**
     * Path handed to uploadImage when a crop returns; reset to empty once the upload has been
     * started.
     */
    private var pendingUploadPath = ""
    /**
     * Crop output file; the previous file is deleted each time a new path is chosen, so at most
     * one is kept.
     */
    private var tempImagePath = ""

    /**
     * Row index computed in setupList; -1 until then, and also -1 when there are no rows.
     */
    private var firstUnreadPosition = -1
    private var fileTimestamp = ""

    /**
     * Sends an XMPP message of type 24 with empty content to the partner and toasts whether
     * sendMessage reported success.
     */
    private fun notifyRecipient(noteInfo: NoteInfo) {
        val user = noteInfo.user

        val sent = XmppManager.getInstance().sendMessage(24, user, "")
        if (sent) {
            Toast.makeText(this, R.string.message_06, Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, R.string.video_33, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Checks run in order and the first failure stops the request: same sex, XMPP mode 2, then
     * points for male users only. For example, with point 30 and pointChat 50 a male user gets the
     * charge dialog instead of the request dialog.
     */
    private fun requestVideoChat(user: UserInfo) {
        // same sex?
        if (MyInfo.sex == user.sex) {
            Toast.makeText(this, R.string.video_07, Toast.LENGTH_SHORT).show()
            return
        }

        // busy to another call?
        if (XmppManager.getInstance().mode == 2) {
            Toast.makeText(this, R.string.video_09, Toast.LENGTH_SHORT).show()
            return
        }

        // points not enough?
        if (MyInfo.sex == UserInfo.Gender.MALE) {
            if (MyInfo.point < MyInfo.pointChat) {
                val message = getString(R.string.common_not_enough_point)
                showChargeDialog(message)
                return
            }
        }

        // The dialog runs the request itself; when it ends with chargeFlag true, the shop screen
        // opens so the user can buy points.
        val dialog = VideoChatRequestDialog(user)
        dialog.setListener(object : VideoChatRequestDialog.ChatRequestListener {
            override fun onChatFinished(chargeFlag: Boolean) {
                if (chargeFlag) {
                    openShopActivity()
                }
            }
        })
        dialog.show(this.supportFragmentManager, "")
    }

    /**
     * Posts the file as multipart form data with three parts: the user id, category "1" and the
     * file named "file". A missing file returns before any dialog opens.
     */
    private fun uploadImage(path: String) {
        try {
            if (!FileUtils.isExistingFile(path)) {
                return
            }

            val file = File(path)

            val reqUID = RequestBody.create(MediaType.parse("multipart/form-data"), MyInfo.userId.toString())
            val reqCategory = RequestBody.create(MediaType.parse("multipart/form-data"), "1")
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val body = MultipartBody.Part.createFormData("file", file.getName(), requestFile)

            // show loading dialog
            LoadingDialog.showDialog(this, getString(R.string.msg_please_wait), HttpCancelListener)

            // send request
            MyApplication.HttpService.uploadFile(reqUID, reqCategory, body).enqueue(object : Callback<FmUploadResponse> {
                override fun onResponse(call: Call<FmUploadResponse>?, response: Response<FmUploadResponse>?) {

                    // The dialog is dismissed before the body is checked, so every response path
                    // closes it, including a null body that shows no message.
                    LoadingDialog.dismissDialog()

                    val response_body = if (response != null) response.body() else null

                    if (response_body != null) {
                        // A nonzero result_code shows the server's result_msg; a zero code with an
                        // empty file_url does nothing further.
                        if (response_body.result_code != 0) {
                            Toast.makeText(this@MessageDetailActivity, response_body.result_msg, Toast.LENGTH_SHORT).show()
                        } else if (response_body.file_url.length > 0) {
                            // Only the returned URL travels over XMPP, as message type 1; the
                            // local note is recorded only when sendMessage reports success.
                            val sent = XmppManager.getInstance().sendMessage(1, mNoteInfo.user, response_body.file_url)

                            if (sent) {
                                val noteItem = NoteItem()
                                noteItem.kind = mNoteInfo.user.userId
                                // count 1 marks this note as a file URL, matching the packet type
                                // sent above; sendTextMessage stores 0 for text.
                                noteItem.count = 1
                                noteItem.text = response_body.file_url
                                noteItem.url = CommonUtil.formatNow()
                                noteItem.reward = AppConfig.instance.noteRead
                                noteItem.total = AppConfig.instance.noteSent

                                // The note becomes both the conversation's latest item and a new
                                // list entry, and it is then saved to the cache with the user and
                                // the recent-user list.
                                mNoteInfo.item = noteItem
                                mMessages.add(noteItem)

                                rebuildMessageItems()

                                mMessageListAdapter.notifyDataSetChanged()

                                val editTextMsg = findViewById<EditText>(R.id.etMsg)
                                editTextMsg.setText("")
                                this@MessageDetailActivity.getCache().saveUser(mNoteInfo.user)
                                this@MessageDetailActivity.getCache().saveNote(mNoteInfo.item)
                                this@MessageDetailActivity.getCache().saveRecentUser(mNoteInfo.user)
                            }
                        }
                    }
                }

                override fun onFailure(call: Call<FmUploadResponse>?, t: Throwable?) {
                    Toast.makeText(this@MessageDetailActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    LoadingDialog.dismissDialog()
                }
            })
        } catch (e: FileNotFoundException) {
            // the upload is skipped when the file cannot be read
        }
    }

    /**
     * Cancels every call on the shared OkHttp dispatcher, not just this screen's upload.
     */
    private object HttpCancelListener : DialogInterface.OnCancelListener {
        override fun onCancel(di: DialogInterface?) {
            MyApplication.HttpClient.dispatcher().cancelAll()
        }
    }

    /**
     * Fills the header and wires every button. Must run after mNoteInfo is set and after
     * setContentView, since it looks up views by id.
     */
    private fun setupViews() {
        val text_nickname = findViewById<TextView>(R.id.tvNickname)
        text_nickname.setText(mNoteInfo.user.nickname)

        // userId 0 is handled as a special partner: a fixed title from message_12 replaces the
        // nickname and the video, follow, block and delete buttons are hidden. sendTextMessage
        // also refuses this id.
        if (mNoteInfo.user.userId == 0) {
            findViewById<TextView>(R.id.tvNickname).setText(getString(R.string.message_12))

            findViewById<ImageButton>(R.id.btVideoChat).setVisibility(View.GONE)
            findViewById<ImageButton>(R.id.btFollow).setVisibility(View.GONE)
            findViewById<ImageButton>(R.id.btBlock).setVisibility(View.GONE)
            findViewById<ImageButton>(R.id.btDelete).setVisibility(View.GONE)
        }

        // nickname color by sex
        findViewById<TextView>(R.id.tvNickname).setTextColor(resources.getColor(
                if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))

        // calc distance
        val otherUser = mNoteInfo.user
        // Distances in kilometres strictly between 0 and 5000 are shown with one decimal, so 3.46
        // becomes "3.5km"; 0, negative values or 5000 and above show "???km".
        val distance = CommonUtil.distanceKm(MyInfo, otherUser)
        val distanceText =
                if (distance < 5000 && distance > 0) {
                    String.format("%.1fkm", distance)
                } else {
                    "???km"
                }

        // gender, age, distance info
        val cityInfo = String.format("%s %d세   %s",
                (if (mNoteInfo.user.sex == UserInfo.Gender.MALE) "남" else "여"),
                mNoteInfo.user.age,
                distanceText)

        val profile_info = findViewById<TextView>(R.id.tvProfile)
        profile_info.setText(cityInfo)

        findViewById<ImageButton>(R.id.btClose).setOnClickListener {
            finish()
        }

        // message send button
        findViewById<EditText>(R.id.etMsg).setOnEditorActionListener (object :TextView.OnEditorActionListener {
            override fun onEditorAction(v:TextView? , actionId: Int , event: KeyEvent? ):Boolean {
                // Only the IME send action is consumed; returning false lets the EditText handle
                // every other action itself.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendTextMessage()
                    return true
                }
                return false
            }
        }) // setOnEditorActionListener

        findViewById<ImageButton>(R.id.btSend).setOnClickListener { sendTextMessage() }

        // upload image button
        findViewById<ImageButton>(R.id.btPlus).setOnClickListener { openImagePicker() }

        // delete messages buttons
        findViewById<ImageButton>(R.id.btDelete).setOnClickListener {
            MessageDialog.newInstance(
                    getString(R.string.message_04),
                    getString(R.string.message_05),
                    true,
                    View.OnClickListener {
                        // The dialog listener fires for each button, so the view id is checked and
                        // only OK deletes.
                        if (it != null && it.id == R.id.btn_ok) {
                            deleteMessages()
                        }
                    }
            ).show(this@MessageDetailActivity.supportFragmentManager, "")
        }

        // blocking user button
        findViewById<ImageButton>(R.id.btBlock).setOnClickListener {
            val cache = this.getCache()
            // A user who is a friend cannot be blocked here; the toast is shown and nothing
            // changes.
            if (cache.isFriend(mNoteInfo.user)) {
                Toast.makeText(this, R.string.message_23, Toast.LENGTH_SHORT).show()
            } else {
                // The user row is saved before blocking so the block has a stored user to refer
                // to.
                cache.saveUser(mNoteInfo.user)
                cache.blockUser(mNoteInfo.user)

                // set user status of blocking to db on the server side
                MyApplication.HttpService.setBlackUser(MyInfo.userId, mNoteInfo.user.userId, 1).enqueue(object : Callback<FmResponse> {
                    override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                        val httpResultResponse: FmResponse? =
                                if (response != null) response.body() else null

                        if (httpResultResponse != null && httpResultResponse.result_code == 0) {
                            Toast.makeText(
                                    this@MessageDetailActivity,
                                    String.format(getString(R.string.message_11), mNoteInfo.user.nickname),
                                    Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                    override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                        Toast.makeText(this@MessageDetailActivity, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                    }
                })

                // finish runs right after the server call is queued, so the success or failure
                // toast may appear after the screen has closed.
                finish()
            }
        }

        // video chat button
        findViewById<ImageButton>(R.id.btVideoChat).setOnClickListener {
            // requestVideoChat may return early on a failed check, but the note below is built
            // either way.
            requestVideoChat(mNoteInfo.user)

            // keep the request as the latest note
            val noteItem = NoteItem()
            noteItem.kind = mNoteInfo.user.userId
            noteItem.count = 0
            noteItem.text = getString(R.string.video_02)
            noteItem.url = CommonUtil.formatNow()
            noteItem.reward = AppConfig.instance.noteRead
            noteItem.total = AppConfig.instance.noteSent

            // Only mNoteInfo.item is replaced; this note is not added to mMessages or saved to the
            // cache here.
            mNoteInfo.item = noteItem
        }

        val cache = this.getCache()
        // The follow icon starts in the unfollow state when the user is already a friend; the
        // dialogs below switch it when the state changes.
        if (cache.isFriend(mNoteInfo.user))
            findViewById<ImageButton>(R.id.btFollow).setImageResource(R.drawable.ic_popup_unfollow)
        // follow up button
        findViewById<ImageButton>(R.id.btFollow).setOnClickListener {
            val cache = this.getCache()
            // Friendship is checked again at click time, so the dialog matches the current cache
            // state rather than the state when the screen opened.
            if (cache.isFriend(mNoteInfo.user)) {
                MessageDialog.newInstance(
                        getString(R.string.message_07),
                        String.format(getString(R.string.message_08), mNoteInfo.user.nickname),
                        true,
                        View.OnClickListener {
                            if (it != null && it.id == R.id.btn_ok) {
                                Toast.makeText(this@MessageDetailActivity,
                                               String.format(getString(R.string.message_15), mNoteInfo.user.nickname),
                                               Toast.LENGTH_SHORT).show()

                                this@MessageDetailActivity.getCache().removeFriend(mNoteInfo.user)
                                findViewById<ImageButton>(R.id.btFollow).setImageResource(R.drawable.ic_popup_follow)
                            }
                        }
                ).show(this@MessageDetailActivity.supportFragmentManager, "")
            } else {
                MessageDialog.newInstance(
                        getString(R.string.message_09),
                        String.format(getString(R.string.message_10), mNoteInfo.user.nickname),
                        true,
                        View.OnClickListener {
                            if (it != null && it.id == R.id.btn_ok) {
                                Toast.makeText(this@MessageDetailActivity,
                                               String.format(getString(R.string.message_14), mNoteInfo.user.nickname),
                                               Toast.LENGTH_SHORT).show()

                                // The user is saved before addFriend, the same order used when
                                // blocking.
                                this@MessageDetailActivity.getCache().saveUser(mNoteInfo.user)
                                this@MessageDetailActivity.getCache().addFriend(mNoteInfo.user)
                                findViewById<ImageButton>(R.id.btFollow).setImageResource(R.drawable.ic_popup_unfollow)

                                mNoteInfo.read = true
                            }
                        }
                ).show(this@MessageDetailActivity.supportFragmentManager, "")
            }
        }
    }

    /**
     * Loads the notes, builds rows and the adapter, works out firstUnreadPosition, marks the notes
     * read, and then starts listening for change broadcasts. Must run before registerXmpp, because
     * onMessage uses mMessages and the adapter.
     */
    private fun setupList() {
        val cache = this.getCache()
        mMessages = cache.getNotesByUser(mNoteInfo.user.userId)

        //build message items for adapter
        mMessagesItems = ArrayList<MessageItem>()
        rebuildMessageItems()

        mMessageListAdapter = ChatMessageAdapter(this, mMessagesItems, mNoteInfo, object : ChatMessageAdapter.ImageClickListener {
            override fun onImageClick(p_strImageUrl: String) {
                val intent = Intent(this@MessageDetailActivity, ImageViewActivity::class.java)
                // ImageViewActivity receives the image URL and a flag that enables saving the
                // image.
                intent.putExtra("ImageUrl", p_strImageUrl)
                intent.putExtra("IsSaveEnable", true)
                startActivity(intent)
            }
        })

        val listView = findViewById<ListView>(R.id.lvNoteList)
        listView.adapter = mMessageListAdapter

        val date = Date()
        val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss")
        // Timestamp in yyyyMMdd_HHmmss form, taken when the list is set up.
        fileTimestamp = dateFormat.format(date)

        // determine the first unread position
        firstUnreadPosition = mMessagesItems.size - 1
        for (i in 0..mMessagesItems.size - 1) {
            // Type 1 rows are date headers with no NoteItem, so only type 0 rows are dereferenced.
            if (mMessagesItems[i].Type == 0) {
                val item = mMessagesItems[i].NoteItem!!
                if (item.reward == 0) {
                    firstUnreadPosition = i
                    break
                }
            }
        }

        // mark the notes of this user as read
        // Marking read comes after the scan above, so the unread position is taken from the state
        // before this screen opened.
        cache.markNotesReadByUser(mNoteInfo.user.userId, 1)

        // register local broadcast
        val lbm = LocalBroadcastManager.getInstance(this)
        // Any sender of getContentChangedAction through LocalBroadcastManager makes this screen
        // reload its notes; onDestroy unregisters the receiver.
        lbm.registerReceiver(updateReceiver, IntentFilter(getContentChangedAction()))
    }

    /**
     * Replaces mMessages with a fresh cache read for this user instead of merging, then rebuilds
     * the rows and refreshes the list.
     */
    private val updateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mMessages = this@MessageDetailActivity.getCache().getNotesByUser(mNoteInfo.user.userId)
            rebuildMessageItems()
            mMessageListAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Flattens mMessages into list rows: a type-1 date header before the first note and before any
     * note whose day (year and day of year) differs from the previous note's, then a type-0 row per
     * note. Callers must refresh the adapter afterwards.
     */
    private fun rebuildMessageItems() {
        mMessagesItems.clear()
        // One Calendar is reused for every note; each parsed url timestamp is loaded into it in
        // turn.
        val cal = Calendar.getInstance()
        var lastDay = -1
        for (i in 0..mMessages.size - 1) {
            val item = mMessages[i]
            cal.setTime(CommonUtil.parseDateTime(item.url))
            // Gives a single key per calendar day: day 45 of a year becomes year*1000+45, and
            // because a day of year is at most 366, days from different years never share a key.
            // For example, notes on days 45, 45 and 46 produce header, note, note, header, note.
            val day = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)

            // On the first note lastDay takes that note's own day, so the first header comes from
            // the i == 0 branch below.
            if (lastDay == -1)
                lastDay = day
            if (lastDay != day) {
                mMessagesItems.add(MessageItem(1, null, CommonUtil.parseDateTime(item.url)))
            } else if (i == 0) {
                mMessagesItems.add(MessageItem(1, null, CommonUtil.parseDateTime(item.url)))
            }
            mMessagesItems.add(MessageItem(0, item, null))

            lastDay = day
        }

    }

    /**
     * Clears this user's notes in the cache and in memory, tells other screens through the
     * "msg_box_update" broadcast, and then notifies the partner.
     */
    private fun deleteMessages() {
        val cache = this.getCache()
        cache.deleteNotesByUser(mNoteInfo.user.userId)

        // inform changes to messages
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.sendBroadcast(Intent("msg_box_update"))
        mMessages.clear()
        mMessagesItems.clear()
        // Both row lists are emptied directly instead of through rebuildMessageItems, which gives
        // the same empty result.
        mMessageListAdapter.notifyDataSetChanged()

        // send xmpp to participant
        notifyRecipient(mNoteInfo)
    }

    /**
     * Sends the EditText text as XMPP type 0. Empty text is ignored, and the note is stored and
     * the field cleared only when sendMessage succeeds, so failed text stays in the field.
     */
    private fun sendTextMessage() {
        if (mNoteInfo.user.userId == 0) {
            Toast.makeText(this, R.string.message_13, Toast.LENGTH_SHORT).show()
            return
        }

        val message = findViewById<EditText>(R.id.etMsg).getText().toString()
        if (message.isNotEmpty()) {
            val sent = XmppManager.getInstance().sendMessage(0, mNoteInfo.user, message)

            if (sent) {
                val noteItem = NoteItem()
                noteItem.kind = mNoteInfo.user.userId
                noteItem.count = 0
                noteItem.text = message
                noteItem.url = CommonUtil.formatNow()
                noteItem.reward = AppConfig.instance.noteRead
                noteItem.total = AppConfig.instance.noteSent

                mNoteInfo.item = noteItem
                // The note is appended at the end, and rebuildMessageItems adds a date header
                // before it when its day differs from the previous note's.
                mMessages.add(noteItem)

                rebuildMessageItems()
                mMessageListAdapter.notifyDataSetChanged()

                val editTextMsg = findViewById<EditText>(R.id.etMsg)
                editTextMsg.setText("")
                this.getCache().saveUser(mNoteInfo.user)
                this.getCache().saveNote(mNoteInfo.item)
                this.getCache().saveRecentUser(mNoteInfo.user)
            }
        }
    }

    /**
     * Offers gallery or camera; both routes return in onActivityResult under separate request
     * codes and then go to the crop step.
     */
    private fun openImagePicker() {
        ImageSourceDialog.newInstance(object : ImageSourceDialog.ImageSourceListener {
            override fun onGalleryClick() {
                val pickPhotoIntent = Intent(Intent.ACTION_PICK)
                pickPhotoIntent.setType("vnd.android.cursor.dir/image")
                startActivityForResult(pickPhotoIntent, getPickRequestCode())
            }

            override fun onCameraClick() {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val filename = "tmp_" + System.currentTimeMillis() + ".jpg"
                // The camera writes its photo to a new tmp_ file in the app's external files
                // directory, and that file URI is kept in pendingImageUri for the crop step.
                val path = getExternalFilesDir(null)!!.path

                pendingImageUri = Uri.fromFile(File(path, filename))
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingImageUri)

                startActivityForResult(intent, getCaptureRequestCode())
            }
        }).show(this.supportFragmentManager, "")
    }

    private fun registerXmpp() {
        // 이 방이 떠있음을 전달함
        XmppManager.getInstance().setConnectionState(true, mNoteInfo.user)

        XmppManager.getInstance().addListener(this)
    }

    /**
     * Clears the connection state set in registerXmpp and stops packet delivery to this screen.
     */
    private fun unregisterXmpp() {
        XmppManager.getInstance().setConnectionState(false, null)
        XmppManager.getInstance().removeListener(this)
    }

    /**
     * Accepts only non-null packets with type 0 or 1 that come from the current partner. A special
     * content string clears the displayed list; any other content is added as an incoming note.
     */
    override fun onMessage(p_pkt: XmppPacket?) {
        if (p_pkt == null) {
            return
        }

        // accept only message packet
        if (p_pkt.type > 1) {
            return
        }

        // from participant?
        val packet_uid = p_pkt.fromUser.userId
        if (packet_uid != mNoteInfo.user.userId) {
            return
        }

        if (p_pkt.content.equals("###REMOVE_MESSAGE_CONTENT###")) {
            // Only the in-memory lists are cleared here; the cache is left as it is.
            mMessages.clear()
            mMessagesItems.clear()
            mMessageListAdapter.notifyDataSetChanged()
            return
        }

        // add the received note
        val noteItem = NoteItem()
        noteItem.kind = p_pkt.fromUser.userId
        noteItem.text = p_pkt.content
        noteItem.url = CommonUtil.formatNow()
        // count takes the packet type, so incoming text and file notes use the same 0 and 1 values
        // as the send paths.
        noteItem.count = p_pkt.type
        noteItem.reward = AppConfig.instance.noteRead
        // Incoming notes get noteReceived where notes this side sends get noteSent; the two values
        // tell incoming from outgoing.
        noteItem.total = AppConfig.instance.noteReceived

        // The received note is added to the list but not saved to the cache here.
        mMessages.add(noteItem)

        rebuildMessageItems()
        mMessageListAdapter.notifyDataSetChanged()
    }

    private fun openShopActivity() {
        val shop_intent = Intent(this, ShopActivity::class.java)
        startActivity(shop_intent)
    }

    /**
     * Confirm dialog with the given message; pressing OK opens the shop.
     */
    fun showChargeDialog(msg: String) {
        MessageDialog.newInstance(
                getString(R.string.common_charge_point_title),
                msg,
                true,
                View.OnClickListener {
                    if (it != null && it.id == R.id.btn_ok) {
                        openShopActivity()
                    }
                }
        ).show(this.supportFragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int , data: Intent? ) {
        super.onActivityResult(requestCode , resultCode , data )
        // Cancelled or failed results from picker, camera or crop are ignored, and the temp file
        // state is left unchanged.
        if (resultCode != Activity.RESULT_OK) { return }

        if (requestCode == getPickRequestCode()) {
            if (data != null)
                // When data is null, pendingImageUri keeps its earlier value, and that image is
                // what gets cropped.
                pendingImageUri = data.data

            // The previous crop output is deleted before a new timestamped path is chosen, so
            // repeated picks do not pile up files.
            FileUtils.deleteRecursively(tempImagePath)
            tempImagePath = getExternalFilesDir(null)!!.path + "/tmp_" + System.currentTimeMillis() + ".jpg"

            val destinationUri = Uri.fromFile(File(tempImagePath))
            if (pendingImageUri != null) {
                // The crop screen returns under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE and
                // writes a square image to tempImagePath.
                CropImage.activity(pendingImageUri!!)
                        .setOutputUri(destinationUri)
                        .setAspectRatio(1, 1)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this)
            }
        } else if (requestCode == getCaptureRequestCode()) {
            FileUtils.deleteRecursively(tempImagePath)
            // For capture the source is the file URI set in onCameraClick, since the camera writes
            // to EXTRA_OUTPUT.
            tempImagePath = getExternalFilesDir(null)!!.path + "/tmp_" + System.currentTimeMillis() + ".jpg"

            val destinationUri = Uri.fromFile(File(tempImagePath))
            if (pendingImageUri != null) {
                CropImage.activity(pendingImageUri!!)
                        .setOutputUri(destinationUri)
                        .setAspectRatio(1, 1)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(this)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // upload selected photo (cropped)
            pendingUploadPath = tempImagePath
            // The upload only starts when the crop file really exists at tempImagePath.
            if (pendingUploadPath.length > 0 &&
                    FileUtils.isExistingFile(pendingUploadPath)) {
                uploadImage(pendingUploadPath)

                pendingUploadPath = ""
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        // The cast fails if the "noteInfo" extra is missing or is not a NoteInfo, so callers must
        // always supply it.
        mNoteInfo = intent.getSerializableExtra("noteInfo") as NoteInfo
        setupViews()
        setupList()
        registerXmpp()
    }

    override fun onDestroy() {
        // Packet delivery is stopped first, before the receiver and the connection state are torn
        // down.
        XmppManager.getInstance().removeListener(this)

        // unregister local broadcast
        val lbm = LocalBroadcastManager.getInstance(this)
        lbm.unregisterReceiver(updateReceiver)

        unregisterXmpp()
        super.onDestroy()
    }

    companion object {

        /**
         * Request codes for onActivityResult; they must differ from each other and from
         * CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, because the branches there are chosen by
         * comparing against all three.
         */
        private var CAPTURE_REQUEST_CODE = 100
        private var PICK_REQUEST_CODE = 101
        private var CONTENT_CHANGED_ACTION = "action_message_content_changed"

        private fun getCaptureRequestCode(): Int {
            return CAPTURE_REQUEST_CODE
        }

        private fun getPickRequestCode(): Int {
            return PICK_REQUEST_CODE
        }

        /**
         * Public so that other components can broadcast this action to make an open conversation
         * reload its notes from the cache.
         */
        fun getContentChangedAction(): String {
            return CONTENT_CHANGED_ACTION
        }
    }
}
