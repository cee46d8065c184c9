/*
 * Shows one post passed in under the "ZzalbeInfo" extra, with its content, recommend status and
 * comments in a single ListView backed by ZzalDetailAdapter, and handles the adapter's row actions
 * through the ZzalActionListener callbacks. onCreate registers a local receiver that closes the
 * screen on "video_chat_start_nofity", then loadZzalbeContent fetches the post and builds the
 * adapter. The comments list is created once and handed to the adapter by reference, so the
 * content reply, loadComments and comment deletion all edit that same list in place and then
 * notify the adapter. Every server call is enqueued through Retrofit, and a reply changes local
 * state only when its result_code is 0; any other code shows result_msg in a toast, and a network
 * failure shows the throwable's text.
 */
package com.velrelix.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ListView
import android.widget.Toast

import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmRecommendZzalbeResponse
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.http.model.FmZzalbeCommentInfo
import com.velrelix.data.http.model.FmZzalbeCommentResponse
import com.velrelix.data.http.model.FmZzalbeContentResponse
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.adapter.ZzalDetailAdapter
import com.velrelix.ui.dialog.CreateZzalbeCommentDialog
import com.velrelix.ui.dialog.GiftPointSendFragment
import com.velrelix.ui.dialog.MessageDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements ZzalDetailAdapter.ZzalActionListener, and passes itself as that listener when the
 * adapter is built, so row actions in the list call back into the methods below.
 */
class ZzalbeDetailActivity : AppCompatActivity(), ZzalDetailAdapter.ZzalActionListener {
    /**
     * Assigned in loadZzalbeContent before the first request and then shared with the adapter, so
     * it has to be cleared and refilled rather than replaced, or the adapter would keep showing
     * the old list.
     */
    private lateinit var comments: MutableList<FmZzalbeCommentInfo>
    /**
     * Stays null until the content reply succeeds; loadComments checks for null, while the other
     * reply handlers dereference it with !!.
     */
    private var adapter: ZzalDetailAdapter? = null
    /**
     * Created in registerVideoChatReceiver from onCreate and unregistered in onDestroy with the
     * same instance.
     */
    private var videoChatReceiver: BroadcastReceiver? = null

    private var noteSendable = true

    /**
     * Read from the intent; when it is null the screen finishes at once. Its content, hits,
     * recommends and comments fields are changed in place as replies arrive, and the adapter is
     * built on this same object.
     */
    private var zzalInfo: ZzalInfo? = null
    /**
     * Author of the post most recently messaged through onMessage.
     */
    private var peerUser: UserInfo? = null

    /**
     * Fetches the full post with the viewer's id and location converted to Float. On success it
     * copies the content into zzalInfo, builds the adapter with the returned recommend status and
     * fills the shared list with the returned comments.
     */
    private fun loadZzalbeContent() {
        // A missing extra yields null here, which the check below turns into an immediate finish.
        zzalInfo = intent.getSerializableExtra("ZzalbeInfo") as ZzalInfo?
        if (zzalInfo == null) {
            finish()
            return
        }
        findViewById<View>(R.id.rlBack).setOnClickListener { finish() }

        // Created before the request so the adapter and every later callback always get a list,
        // even when the reply carries no comments.
        comments = ArrayList<FmZzalbeCommentInfo>()
        MyApplication.HttpService.getZzalbeContent(
                MyInfo.userId,
                zzalInfo!!.zzalId,
                MyInfo.latitude.toFloat(),
                MyInfo.longitude.toFloat()
        ).enqueue(object : Callback<FmZzalbeContentResponse> {
            override fun onFailure(call: Call<FmZzalbeContentResponse>?, t: Throwable?) {
                Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<FmZzalbeContentResponse>?, response: Response<FmZzalbeContentResponse>?) {
                if (response != null && response.isSuccessful()) {
                    val res = response.body()
                    if (res != null) {
                        if (res.result_code != 0) {
                            Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            zzalInfo!!.content = res.result_data!!.content
                            // The view count is raised only locally and only when the viewer is
                            // not the author; for example hits 10 shows as 11 to another user but
                            // stays 10 for the author.
                            if (zzalInfo!!.user!!.userId != MyInfo.userId) {
                                zzalInfo!!.hits++
                            }
                            // A new adapter is built on each successful reply, taking zzalInfo and
                            // the shared comments list by reference.
                            adapter = ZzalDetailAdapter(this@ZzalbeDetailActivity, zzalInfo!!, res.result_data!!.recommend_status!!, comments, this@ZzalbeDetailActivity)
                            findViewById<ListView>(R.id.lv_comments).adapter = adapter
                            // Clearing and refilling in place lets the adapter see the change; a
                            // null comments field leaves the list empty.
                            comments.clear()
                            if (res.result_data!!.comments != null) {
                                comments.addAll(res.result_data!!.comments!!)
                            }
                            adapter!!.notifyDataSetChanged()

                        }
                    }
                }
            }
        })
    }

    /**
     * Refetches the comments for the current post. A non-null result_data replaces the list
     * contents; a null one keeps the old comments. The adapter is notified either way if it
     * already exists. Called after a comment is written and after a gift is sent.
     */
    private fun loadComments() {
        MyApplication.HttpService.getZzalbeComments(
                MyInfo.userId,
                zzalInfo!!.zzalId,
                MyInfo.latitude.toFloat(),
                MyInfo.longitude.toFloat()
        ).enqueue(object : Callback<FmZzalbeCommentResponse> {
            override fun onResponse(call: Call<FmZzalbeCommentResponse>?, response: Response<FmZzalbeCommentResponse>?) {
                if (response != null && response.isSuccessful()) {
                    val res = response.body()
                    if (res != null) {
                        if (res.result_code != 0) {
                            Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            if (res.result_data != null) {
                                comments.clear()
                                comments.addAll(res.result_data!!)
                            }
                            // Guards the case where this reply arrives before loadZzalbeContent
                            // has built the adapter.
                            if (adapter != null) {
                                adapter!!.notifyDataSetChanged()
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<FmZzalbeCommentResponse>?, t: Throwable?) {
                Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Replying to a comment does not post a reply comment; it opens a note to the comment's author
     * through sendNote.
     */
    override fun onReplyComment(p_zzalCommentInfo: FmZzalbeCommentInfo) {
        sendNote(p_zzalCommentInfo.getUserInfo())
    }

    /**
     * Starts MessageDetailActivity with the NoteInfo under "noteInfo"; when called from sendNote
     * only its user field is set.
     */
    fun openMessageDetail(noteInfo: NoteInfo) {
        val intent = Intent(this, MessageDetailActivity::class.java)
        intent.putExtra("noteInfo", noteInfo)
        startActivity(intent)
    }

    /**
     * Opens the profile screen with the tapped user under "UserInfo".
     */
    override fun onUserClick(p_userInfo: UserInfo) {
        val intent = Intent(this, UserDetailViewActivity::class.java)
        intent.putExtra("UserInfo", p_userInfo)
        startActivity(intent)
    }

    /**
     * Recommends the displayed post, taking the author and post ids from zzalInfo rather than from
     * the p_zzalInfo argument. A success reply's result_data is stored directly as the new
     * recommends value.
     */
    override fun onRecommend(p_zzalInfo: ZzalInfo) {
        MyApplication.HttpService.recommendZzalbe(
                MyInfo.userId,
                zzalInfo!!.user!!.userId,
                zzalInfo!!.zzalId
        ).enqueue(object : Callback<FmRecommendZzalbeResponse> {
            override fun onResponse(call: Call<FmRecommendZzalbeResponse>?, response: Response<FmRecommendZzalbeResponse>?) {
                if (response != null && response.isSuccessful()) {
                    val res = response.body()
                    if (res != null) {
                        if (res.result_code != 0) {
                            Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            zzalInfo!!.recommends = res.result_data
                            // Setting recommendStatus to 1 tells the adapter the recommend has been done, so
                            // the row redraws with the new recommends count.
                            adapter!!.recommendStatus = 1
                            adapter!!.notifyDataSetChanged()
                            Toast.makeText(this@ZzalbeDetailActivity, R.string.moment_like_completed, Toast.LENGTH_LONG).show()

                        }
                    }
                }
            }

            override fun onFailure(call: Call<FmRecommendZzalbeResponse>?, t: Throwable?) {
                Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Opens the full image screen with the URL under "ImageUrl".
     */
    override fun onImageClick(p_strImageUrl: String) {
        val intent = Intent(this, ImageViewActivity::class.java)
        intent.putExtra("ImageUrl", p_strImageUrl)
        startActivity(intent)
    }

    /**
     * Asks for confirmation in a MessageDialog; only a click on the view with id btn_ok sends the
     * delete request, and any other clicked id does nothing.
     */
    override fun onDeleteComment(p_zzalCommentInfo: FmZzalbeCommentInfo) {
        MessageDialog.newInstance(getString(R.string.moment_comment_delete_title),
                getString(R.string.moment_comment_delete_desc), true,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (v != null) {
                            when (v.id) {
                                R.id.btn_ok -> {
                                    MyApplication.HttpService.deleteZzalbeComment(
                                            MyInfo.userId,
                                            zzalInfo!!.zzalId,
                                            p_zzalCommentInfo.comment_id!!
                                    ).enqueue(object : Callback<FmResponse> {
                                        // Only a reply with result_code 0 updates the local
                                        // comment count and list.
                                        override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                                            // Here only the body decides: a null response or body
                                            // returns without a toast, and isSuccessful is not
                                            // consulted.
                                            val res = response?.body() ?: return
                                            if (res.result_code != 0) {
                                                Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                                                return
                                            }
                                            Toast.makeText(this@ZzalbeDetailActivity,
                                                    R.string.moment_comment_delete_completed,
                                                    Toast.LENGTH_LONG).show()
                                            // The post's comment counter drops by one, for example
                                            // 3 to 2, and the tapped comment is removed from the
                                            // shared list using the element's equals.
                                            zzalInfo!!.comments--
                                            comments.remove(p_zzalCommentInfo)
                                            adapter!!.notifyDataSetChanged()
                                        }

                                        override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                                            Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
                                        }
                                    })
                                }
                            }
                        }
                    }
                }).show(supportFragmentManager, "")
    }

    /**
     * Spends points via sendNoteOne. On success the new balance is stored and broadcast, the peer
     * is cached with its notes marked using noteRead, and the message screen is opened.
     */
    fun sendNote(peerUserInfo: UserInfo) {
        // cancelling the wait dialog aborts every pending HTTP call
        LoadingDialog.showDialog(this@ZzalbeDetailActivity, getString(R.string.msg_please_wait),
                DialogInterface.OnCancelListener {
                    MyApplication.HttpClient.dispatcher().cancelAll()
                })

        MyApplication.HttpService.sendNoteOne(
                MyInfo.userId, peerUserInfo.userId!!
        ).enqueue(object : Callback<FmPointResponse> {
            override fun onResponse(call: Call<FmPointResponse>?,
                                    response: Response<FmPointResponse>?
            ) {
                // Dismissed first so the wait dialog closes on every reply, including ones with an
                // error code.
                LoadingDialog.dismissDialog()

                // Only a non-null body is needed here; isSuccessful is not checked as it is in the
                // content and comment loads.
                if (response != null) {
                    val res = response.body()
                    if (res != null) {
                        if (res.result_code != 0) {
                            Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                        } else {
                            // The balance is stored in MyInfo before "point_update" is broadcast,
                            // so a receiver that reads MyInfo.point already sees the new value.
                            MyInfo.point = res.result_data?.point!!
                            LocalBroadcastManager.getInstance(this@ZzalbeDetailActivity).sendBroadcast(Intent("point_update"))
                            val noteInfo = NoteInfo()
                            noteInfo.user = peerUserInfo
                            // The peer is saved to the cache before its notes are marked, and
                            // "msg_box_update" is sent only after both steps so message lists pick
                            // up the cached user.
                            this@ZzalbeDetailActivity.getCache().saveUser(noteInfo.user!!)
                            this@ZzalbeDetailActivity.getCache().markNotesReadByUser(noteInfo.user!!.userId!!, AppConfig.instance.noteRead)
                            LocalBroadcastManager.getInstance(this@ZzalbeDetailActivity).sendBroadcast(Intent("msg_box_update"))
                            openMessageDetail(noteInfo)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<FmPointResponse>?, throwable: Throwable?) {
                LoadingDialog.dismissDialog()
                Toast.makeText(this@ZzalbeDetailActivity, throwable.toString(), Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shows the comment dialog; the submitted text, which may be null, is posted for the post held
     * in zzalInfo rather than for the p_zzalInfo argument.
     */
    override fun onComment(p_zzalInfo: ZzalInfo) {
        CreateZzalbeCommentDialog.newInstance(object : CreateZzalbeCommentDialog.CommentListener {
            override fun onCommentSubmitted(comment: String?) {
                MyApplication.HttpService.writeZzalbeComment(
                        MyInfo.userId,
                        zzalInfo!!.zzalId,
                        comment
                ).enqueue(object : Callback<FmResponse> {
                    // Only a reply with result_code 0 counts as success; the comment list is then
                    // refetched from the server instead of being appended locally.
                    override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                        val res = response?.body() ?: return
                        if (res.result_code != 0) {
                            Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                            return
                        }
                        Toast.makeText(this@ZzalbeDetailActivity, R.string.moment_comment_create_completed, Toast.LENGTH_SHORT).show()
                        loadComments()
                    }

                    override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                        Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
                    }
                })
            }
        })
                .show(supportFragmentManager, "")
    }

    /**
     * Messaging is refused locally, before any request, when MyInfo.sex equals the author's sex
     * value; otherwise the author is kept in peerUser and a note is sent to them.
     */
    override fun onMessage(p_zzalInfo: ZzalInfo) {
        if (MyInfo.sex == p_zzalInfo.user!!.sex) {
            Toast.makeText(this, R.string.moment_not_allow_msg_same_gender, Toast.LENGTH_SHORT).show()
            return
        }

        noteSendable = false
        peerUser = p_zzalInfo.user
        sendNote(peerUser!!)
    }

    /**
     * Opens the gift dialog for this post. Once it reports a sent gift, the author is cached and a
     * note is stored whose text is "_POINT_GIFT_###" followed by the amount, so 50 points gives
     * "_POINT_GIFT_###50"; message lists are told to refresh and the comments are reloaded.
     */
    override fun onGift(p_zzalInfo: ZzalInfo) {
        GiftPointSendFragment.newInstance(p_zzalInfo.zzalId!!, object : GiftPointSendFragment.GiftSentListener {
            override fun onGiftSent(point: Int) {
                this@ZzalbeDetailActivity.getCache().saveUser(p_zzalInfo.user!!)
                this@ZzalbeDetailActivity.getCache().insertNote(p_zzalInfo.user!!.userId!!, 0, "_POINT_GIFT_###" + point.toString(), true, true)
                // Uses the application context; LocalBroadcastManager.getInstance returns the same
                // per-process instance as the other broadcasts here.
                LocalBroadcastManager.getInstance(this@ZzalbeDetailActivity.applicationContext).sendBroadcast(Intent("msg_box_update"))
                loadComments()
            }
        }).show(supportFragmentManager, "")
    }

    /**
     * Deletes the whole post after confirmation via the btn_ok view. On success the caller
     * receives RESULT_OK with "Deleted" set to true, and this screen closes.
     */
    override fun onRemove(p_zzalInfo: ZzalInfo) {
        MessageDialog.newInstance(getString(R.string.moment_delete_title), getString(R.string.moment_delete_desc), true,
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (v != null) {
                            when (v.id) {
                                R.id.btn_ok -> {

                                    MyApplication.HttpService.deleteZzalbe(
                                            MyInfo.userId,
                                            zzalInfo!!.zzalId
                                    ).enqueue(object : Callback<FmResponse> {
                                        override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                                            Toast.makeText(this@ZzalbeDetailActivity, t.toString(), Toast.LENGTH_SHORT).show()
                                        }

                                        override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {
                                            if (response != null && response.isSuccessful()) {
                                                val res = response.body()
                                                if (res != null) {
                                                    if (res.result_code != 0) {
                                                        Toast.makeText(this@ZzalbeDetailActivity, res.result_msg, Toast.LENGTH_SHORT).show()
                                                    } else {
                                                        Toast.makeText(this@ZzalbeDetailActivity, R.string.moment_delete_completed, Toast.LENGTH_LONG).show()
                                                        val intent = Intent()
                                                        intent.putExtra("Deleted", true)
                                                        // The result has to be set before finish so that it
                                                        // is delivered to the activity that started this
                                                        // screen.
                                                        setResult(Activity.RESULT_OK, intent)
                                                        finish()
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
                .show(supportFragmentManager, "")
    }

    /**
     * Builds a receiver that finishes this screen when a local "video_chat_start_nofity" broadcast
     * arrives. The filter's constructor and addAction name the same action, so it matches only
     * that one action.
     */
    fun registerVideoChatReceiver() {
        videoChatReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action == "video_chat_start_nofity") {
                    finish()
                }
            }
        }
        val intentFilter = IntentFilter("video_chat_start_nofity")
        intentFilter.addAction("video_chat_start_nofity")
        LocalBroadcastManager.getInstance(this).registerReceiver(videoChatReceiver!!, intentFilter)
    }

    /**
     * Opens the editor with the post under "moment_info" and finishes this screen straight away,
     * so the user does not come back to this detail view after editing.
     */
    override fun onEdit(p_zzalInfo: ZzalInfo) {
        val intent = Intent(this, CreateZzalbeActivity::class.java)
        intent.putExtra("moment_info", p_zzalInfo)
        // The editor's result goes on to the list that opened this screen, so a saved edit reloads it.
        intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
        startActivity(intent)
        finish()
    }

    /**
     * The receiver is registered before loading because loadZzalbeContent may finish the activity
     * at once when the extra is missing, and onDestroy still needs a receiver to unregister.
     */
    override fun onCreate(
        savedInstanceState: Bundle?
    ) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zzalbe_detail)
        registerVideoChatReceiver()
        loadZzalbeContent()
    }

    /**
     * Unregisters the receiver created in onCreate so the local broadcast manager keeps no
     * reference to this finished screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoChatReceiver!!)
    }

}
