/*
 * Runs a screen with three tabs: conversations, blocked users and recent users. The tabs are kept
 * in step with a local cache, the HTTP API, XMPP and local broadcasts. onViewCreated asks for
 * announcements, shows the message tab, registers a local receiver for msg_box_update and adds
 * itself as an XMPP listener; onDestroyView undoes those two registrations and drops the adapters.
 * Each tab is refilled from the cache whenever it is shown. Actions that change cached notes
 * broadcast msg_box_update, which the receiver turns into loadNotes(). Retrofit callbacks act only
 * while the fragment still has a context and is visible.
 */
package com.velrelix.ui.fragment

import com.velrelix.helper.requireView
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.mntwon.viewting.R
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.data.cache.getCache
import com.velrelix.data.http.model.AnnounceInfoList
import com.velrelix.data.http.model.FmPointResponse
import com.velrelix.data.http.model.FmResponse
import com.velrelix.data.model.Announcement
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.UserNote
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.LoadingDialog
import com.velrelix.ui.activity.MainActivity
import com.velrelix.ui.activity.MessageDetailActivity
import com.velrelix.ui.activity.UserDetailViewActivity
import com.velrelix.ui.adapter.BlockListAdapter
import com.velrelix.ui.adapter.NoteListAdapter
import com.velrelix.ui.adapter.UserListAdapter
import com.velrelix.ui.dialog.MessageDialog
import com.velrelix.xmpp.XmppListener
import com.velrelix.xmpp.XmppManager
import com.velrelix.xmpp.XmppPacket

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MessageFragment : Fragment(), XmppListener {

    /**
     * Only ever assigned here, so each new view opens on the message tab.
     */
    private var currentTab = getMessageTab()

    /**
     * Conversation list shared by reference with the message adapter. loadNotes refills it in
     * place from the cache, and onMessage edits it or inserts new conversations at index 0.
     */
    val notes = ArrayList<NoteInfo>()

    /**
     * Filled by loadAnnounces together with announceGroups, in the same order.
     */
    val announces = ArrayList<Announcement>()

    /**
     * Each inner list holds exactly one announcement, added in the same loop as announces.
     */
    val announceGroups = ArrayList<ArrayList<Announcement>>()

    /**
     * Replaced with a fresh cache list each time the block tab is shown.
     */
    var blockedUsers = ArrayList<UserNote>()

    /**
     * Created in registerReceiver and unregistered in onDestroyView; it is null before the first
     * view is created.
     */
    private var msgBoxReceiver: BroadcastReceiver? = null

    /**
     * The three adapters stay null until their tab is first shown, and are set back to null in
     * onDestroyView so the next view builds new ones.
     */
    private var messageAdapter: NoteListAdapter? = null

    private var blockAdapter: BlockListAdapter? = null

    private var recentUserAdapter: UserListAdapter? = null

    /**
     * Horizontal and not reversed. It is built once with the fragment and attached to
     * lvRecentUsers on every onViewCreated.
     */
    private var layoutManager: LinearLayoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messge, container, false)
    }

    override fun onDestroyView() {
        // Relies on onViewCreated having run registerReceiver; otherwise the !! on msgBoxReceiver
        // throws.
        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(msgBoxReceiver!!)
        // Stops onMessage from editing notes after this view is gone.
        XmppManager.getInstance().removeListener(this)
        // The layout manager and the adapters belong to this view; the next view gets its own adapters.
        requireView().findViewById<RecyclerView>(R.id.lvRecentUsers).layoutManager = null
        messageAdapter = null
        blockAdapter = null
        recentUserAdapter = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus in touch mode lets the view receive the back key handled in setupListeners.
        view.isFocusableInTouchMode = true
        view.requestFocus()

        // Started before showTab creates the message adapter. The lists are cleared now, and the
        // adapter gets the same list objects, so the later response fills lists it already holds.
        loadAnnounces()

        val rcv = requireView().findViewById<RecyclerView>(R.id.lvRecentUsers)

        rcv.layoutManager = layoutManager
        // Spacing 0 adds no gap; the decoration is added to the new RecyclerView of each view.
        rcv.addItemDecoration(ItemSpacingDecoration(0))

        showTab(currentTab)

        registerReceiver()

        setupListeners()

        // register xmpp listener
        XmppManager.getInstance().addListener(this)
    }

    //Item Decoration
    inner class ItemSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

        /**
         * Example: with spacing 8, each item gets 8 on both sides, so neighbours sit 16 apart, and
         * the list padding of 8 plus the item's own 8 gives the edge items 16 as well.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {

            // Pad the list itself once so the edge items get the same spacing
            if (parent.paddingLeft != spacing) {
                // Runs only while paddingLeft differs from spacing, so with spacing 0 on an
                // unpadded list it never runs; clipToPadding false lets items scroll into the
                // padding.
                parent.setPadding(spacing, spacing, spacing, spacing)
                parent.clipToPadding = false
            }

            outRect.top = 0
            outRect.bottom = 0
            outRect.left = spacing
            outRect.right = spacing
        }

    }

    //Message Recv
    override fun onMessage(packet: XmppPacket) {
        // Update the sender's conversation, or start a new one at the top
        if (packet.type <= 1) {
            // Matches by sender userId. Only the first match is updated, and it keeps its place in
            // the list rather than moving to the top.
            for (msg in notes) {
                if (packet.fromUser.userId == msg.user.userId) {
                    msg.item.text = packet.content
                    msg.item.url = CommonUtil.formatNow()
                    // Incremented once per incoming packet, so a second message from the same user
                    // raises it again.
                    msg.item.reward ++
                    messageAdapter?.notifyDataSetChanged()
                    return
                }
            }

            // No conversation for this sender yet, so a new one is built from the packet and put
            // first.
            val msg = NoteInfo()
            msg.user = packet.fromUser
            msg.item.text = packet.content
            msg.item.url = CommonUtil.formatNow()
            msg.item.reward ++
            notes.add(0, msg)
            messageAdapter?.notifyDataSetChanged()
        }
    }

    fun showMessageDetail(noteInfo: NoteInfo) {
        val intent = Intent(context, MessageDetailActivity::class.java)
        intent.putExtra("noteInfo", noteInfo)
        startActivity(intent)
    }

    fun sendFirstMessage(peerUserInfo: UserInfo) {
        // Cancelling the dialog cancels every queued and running call on the shared HTTP client,
        // not only this one.
        LoadingDialog.showDialog(context!!, getString(R.string.msg_please_wait), DialogInterface.OnCancelListener {
            MyApplication.HttpClient.dispatcher().cancelAll()
        })

        //Call Api
        val call = MyApplication.HttpService.sendNoteOne(MyInfo.userId, peerUserInfo.userId)
        call.enqueue(object: Callback<FmPointResponse> {
            override fun onFailure(call: Call<FmPointResponse>?, t: Throwable?) {
                // Both callbacks run only while the fragment has a context and is visible;
                // otherwise the dialog is left as it is.
                if (context != null && isVisible) {
                    LoadingDialog.dismissDialog()
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call<FmPointResponse>?, response: Response<FmPointResponse>?) {
                if (context != null && isVisible) {
                    LoadingDialog.dismissDialog()
                    response?.body()?.let {
                        // A non-zero result_code shows the server's result_msg; a null body only
                        // dismisses the dialog.
                        if (it.result_code != 0)
                            Toast.makeText(context, it.result_msg, Toast.LENGTH_SHORT).show()
                        else {
                            // The new point total is stored before point_update is broadcast, so
                            // receivers read the updated value.
                            MyInfo.point = it.result_data.point
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("point_update"))

                            val note = NoteInfo()
                            note.user = peerUserInfo

                            //Add recent user to cache
                            context!!.getCache().saveUser(note.user)
                            context!!.getCache().markNotesReadByUser(note.user.userId, AppConfig.noteRead)
                            // This fragment's own receiver gets this and reloads notes, so the
                            // cached peer shows up in the conversation list.
                            LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("msg_box_update"))

                            // The detail screen gets a NoteInfo that carries only the peer user.
                            showMessageDetail(note)
                        }
                    }
                }
            }
        })
    }

    /**
     * Shows exactly one of the three bodies and refills that tab; an unknown id changes nothing.
     */
    private fun showTab(tabId: Int) {
        if (tabId == getMessageTab()) {
            requireView().findViewById<RelativeLayout>(R.id.rlMsgBody).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlBlockUerBody).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.rlRecentListBody).visibility = View.GONE
            setupMessageList()
        }
        else if (tabId == getBlockTab()) {
            requireView().findViewById<RelativeLayout>(R.id.rlMsgBody).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlBlockUerBody).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.rlRecentListBody).visibility = View.GONE
            setupBlockList()
        }
        else if (tabId == getRecentTab()) {
            requireView().findViewById<RelativeLayout>(R.id.rlMsgBody).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rlBlockUerBody).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.rlRecentListBody).visibility = View.VISIBLE
            showRecentUsers()
        }
    }

    private fun notifyRecipient(note: NoteInfo) {
        // Sends type 24 with empty content to the note's user; a false return shows one toast per
        // failed note.
        if (!XmppManager.getInstance().sendMessage(24, note.user, ""))
            Toast.makeText(context, R.string.video_33, Toast.LENGTH_SHORT).show()
    }

    private fun closeFragment() {
        (activity as MainActivity).resetToHome()
    }

    private fun setupListeners() {
        view?.setOnKeyListener(object: View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Consumes the back key so it closes to home instead of being handled further.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    closeFragment()
                    return true
                }
                return false
            }
        })

        requireView().findViewById<ImageButton>(R.id.btMessageClose).setOnClickListener {
            (activity as MainActivity).resetToHome()
        }

        // Compares the checked id with the ids of the three radio buttons; other ids are ignored.
        requireView().findViewById<RadioGroup>(R.id.rgTab).setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == requireView().findViewById<RadioButton>(R.id.rbMessage).id)
                showTab(getMessageTab())
            else if (checkedId == requireView().findViewById<RadioButton>(R.id.rbBlockList).id)
                showTab(getBlockTab())
            else if (checkedId == requireView().findViewById<RadioButton>(R.id.rbRecentUser).id)
                showTab(getRecentTab())
        }

        requireView().findViewById<View>(R.id.vBack).setOnClickListener {
            (activity as MainActivity).resetToHome()
        }

        // Asks for confirmation; only the OK button acts.
        requireView().findViewById<Button>(R.id.btMsgDeleteAll).setOnClickListener {
            val title = getString(R.string.message_04)
            val msg = getString(R.string.message_05)

            val dialog = MessageDialog.newInstance(title, msg, true, View.OnClickListener {

                if (it != null && it.id == R.id.btn_ok) {
                    // Deletes each peer's cached notes and notifies that peer before the list is
                    // cleared, because the loop needs the user of every note.
                    for (note in notes) {
                        context!!.getCache().deleteNotesByUser(note.user.userId)
                        notifyRecipient(note)
                    }

                    Toast.makeText(context!!, R.string.message_06, Toast.LENGTH_SHORT).show()
                    notes.clear()
                    messageAdapter?.notifyDataSetChanged()
                    // The broadcast triggers loadNotes, which reloads the list from the cache
                    // after the deletions.
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("msg_box_update"))
                }

            })

            dialog.show(fragmentManager, "")
        }

        requireView().findViewById<Button>(R.id.btMsgReadAll).setOnClickListener {
            val title = getString(R.string.message_02)
            val msg = getString(R.string.message_03)

            val dialog = MessageDialog.newInstance(title, msg, true, View.OnClickListener {

                if (it != null && it.id == R.id.btn_ok) {
                    // Zeroing unreadCount is how the list marks a conversation as read in memory,
                    // matching the cache update just above.
                    context!!.getCache().markAllNotesRead(AppConfig.noteRead)
                    for (note in notes) {
                        note.unreadCount = 0
                    }

                    messageAdapter?.notifyDataSetChanged()
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("msg_box_update"))
                }

            })

            dialog.show(fragmentManager, "")
        }
    }

    private fun loadAnnounces() {

        // Cleared before the request, so a failed request leaves both lists empty.
        announceGroups.clear()
        announces.clear()

        val call = MyApplication.HttpService.getAnnounceList()
        call.enqueue(object: Callback<AnnounceInfoList> {
            @SuppressLint("ShowToast")
            override fun onFailure(call: Call<AnnounceInfoList>?, t: Throwable?) {
                if (context != null && isVisible) {
                    Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call<AnnounceInfoList>?, response: Response<AnnounceInfoList>?) {
                if (context != null && isVisible) {
                    response?.body()?.let {
                        for (note in it.announces) {
                            // Each announcement's count comes from the cache's read record for its
                            // noticeId, before the whole list is saved back.
                            note.count = context?.getCache()!!.getNoticeRead(note.noticeId)
                            announceGroups.add(arrayListOf(note))
                            announces.add(note)
                        }

                        context?.getCache()!!.saveNotices(it.announces)
                        // Called on the adapter field, so if the message tab was never shown this
                        // view, only the lists change.
                        messageAdapter?.notifyDataSetChanged()
                    }
                }
            }
        })

    }

    /**
     * The adapter is created once per view and reused. Every later visit to the tab only reloads the notes.
     */
    private fun setupMessageList() {
        if (messageAdapter == null) {
            val listener = object: NoteListAdapter.OnNoteClickListener {
                // Clears unreadCount on every entry for this user, not just the clicked one, then
                // updates the cache to match.
                override fun onNoteClick(note: NoteInfo) {

                    for (i in 0 until notes.size) {
                        if (notes[i].user.userId == note.user.userId)
                            notes[i].unreadCount = 0
                    }

                    messageAdapter?.notifyDataSetChanged()
                    context!!.getCache().markNotesReadByUser(note.user.userId, AppConfig.noteRead)

                    (context as MainActivity).openMessageDetail(note)
                    // Broadcast after opening the detail screen; the receiver reloads notes from
                    // the cache.
                    LocalBroadcastManager.getInstance(context!!).sendBroadcast(Intent("msg_box_update"))
                }
            }
            // Passes the live lists, so later in-place changes reach the adapter through
            // notifyDataSetChanged.
            messageAdapter = NoteListAdapter(context!!, notes, announces, announceGroups, listener)
            requireView().findViewById<RecyclerView>(R.id.lvRecentMessages).layoutManager = LinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.lvRecentMessages).adapter = messageAdapter
        }

        loadNotes()
    }

    private fun loadNotes() {
        // This local notes list shadows the field, which is refilled from it.
        val notes = context!!.getCache().getConversations()
        // Cleared in place rather than replaced, because the adapter holds this list object.
        this@MessageFragment.notes.clear()
        for (m in notes) {
            // Each conversation's read flag is set from the cache's isFriend result for its user.
            m.read = context!!.getCache().isFriend(m.user)
            this@MessageFragment.notes.add(m)
        }

        messageAdapter?.notifyDataSetChanged()
    }

    private fun setupBlockList() {
        // The cache list replaces the field. On later visits it is handed to the existing adapter
        // through its arrayList.
        blockedUsers = context!!.getCache().getBlockedUsers()
        requireView().findViewById<TextView>(R.id.lblNoBlockUser).visibility = if (blockedUsers.isEmpty()) View.VISIBLE else View.GONE

        if (blockAdapter == null) {
            // The click handler reads the blockedUsers property when it runs, so it uses the
            // current list, which is also the one the adapter holds.
            blockAdapter = BlockListAdapter(context!!, blockedUsers, object : BlockListAdapter.BlockClickListener {
                override fun onBlockSelected(user: UserNote) {
                    // Removes only the first entry with a matching userId.
                    for (i in 0 until blockedUsers.size) {
                        if (blockedUsers[i].user.userId == user.user.userId) {
                            blockedUsers.removeAt(i)
                            break
                        }
                    }

                    context!!.getCache().unblockUser(user.user)

                    val call = MyApplication.HttpService
                                            .setBlackUser(MyInfo.userId, user.user.userId, 0)
                    call.enqueue(object: Callback<FmResponse> {
                        override fun onFailure(call: Call<FmResponse>?, t: Throwable?) {
                            if (context != null && isVisible) {
                                Toast.makeText(context, R.string.msg_faild_connect_server, Toast.LENGTH_SHORT).show()
                            }
                        }

                        override fun onResponse(call: Call<FmResponse>?, response: Response<FmResponse>?) {

                        }
                    })

                    // The list is refreshed right away, without waiting for the server.
                    blockAdapter?.notifyDataSetChanged()
                }
            })

            requireView().findViewById<ListView>(R.id.lvBlockUser).adapter = blockAdapter
        } else {
            blockAdapter!!.arrayList = blockedUsers
            blockAdapter?.notifyDataSetChanged()
        }
    }

    //Update Recent user list
    private fun updateRecentUsers() {
        // Copied into a mutable list so the adapter can take it.
        val users = context!!.getCache().getRecentUsers().toMutableList()
        requireView().findViewById<TextView>(R.id.lblNoRecentUser).visibility = if (users.isEmpty()) View.VISIBLE else View.GONE

        if (recentUserAdapter == null) {
            val lv = requireView().findViewById<RecyclerView>(R.id.lvRecentUsers)
            // The adapter is given the RecyclerView along with the users and the listener.
            recentUserAdapter = UserListAdapter(context!!, lv, users, recentUserListener)

            requireView().findViewById<RecyclerView>(R.id.lvRecentUsers).adapter = recentUserAdapter
        } else {
            // Later visits replace the adapter's items instead of building a new adapter.
            recentUserAdapter!!.clearItems()
            recentUserAdapter!!.addItems(users)
            recentUserAdapter!!.notifyDataSetChanged()
        }
    }

    //Recent user list
    private fun showRecentUsers() {
        updateRecentUsers()
    }

    /**
     * Initialised when the fragment is constructed, before any view exists, and used by
     * updateRecentUsers.
     */
    private val recentUserListener = object: UserListAdapter.UserActionListener {

        override fun onDeleteClick(user: UserInfo) {
            // Removes the user from the cache, then rebuilds the list and its empty label from the
            // cache.
            context!!.getCache().deleteRecentUser(user)
            updateRecentUsers()
        }

        override fun onItemClick(user: UserInfo) {
            // Users with an empty imgSmall open nothing.
            if (user.imgSmall.isNotEmpty()) {

                val intent = Intent(context!!, UserDetailViewActivity::class.java)
                intent.putExtra("UserInfo", user)
                startActivity(intent)
            }
        }

        override fun onVideoClick(user: UserInfo) {
            // closeFragment runs before the video chat is started on the hosting MainActivity.
            closeFragment()

            (context!! as MainActivity).startVideoChat(user)
        }

        override fun onMessageClick(user: UserInfo) {
            // Costs a server call; see sendFirstMessage for the point update and caching.
            sendFirstMessage(user)
        }
    }

    // Create and register the receiver for message box updates (unregistered in onDestroyView)
    private fun registerReceiver() {
        // It reacts only to msg_box_update.
        msgBoxReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A detached fragment has no activity, so broadcasts received then are ignored.
                if (activity == null)
                    return

                // Inside onReceive, context is the receiver's parameter, while loadNotes still
                // uses the fragment's own context.
                if (intent == null || context == null)
                    return

                val action = intent.action
                if (action == "msg_box_update")
                    loadNotes()
            }
        }
        // Registered on the fragment's context; onDestroyView removes it from the same
        // LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context!!).registerReceiver(msgBoxReceiver!!, IntentFilter("msg_box_update"))
    }

    companion object {
        /**
         * Tab ids 0, 1 and 2, compared by showTab and the radio listener through the getters
         * below.
         */
        private val TAB_MESSAGE = 0
        private var TAB_BLOCK = 1
        private var TAB_RECENT = 2

        fun getMessageTab(): Int {
            return TAB_MESSAGE
        }

        fun getBlockTab(): Int {
            return TAB_BLOCK
        }

        fun getRecentTab(): Int {
            return TAB_RECENT
        }
    }
}
