/*
 * One RecyclerView holds two row kinds: positions below announces.size are announcements, and the
 * rest are conversations from notes. Announcement rows borrow their header and body views from
 * AnnounceListAdapter and place them in a vertical LinearLayout. The open or closed state lives in
 * expandedIds, keyed by noticeId, so it survives rebinding and recycling. A tap also marks the
 * notice read, both in memory and in the cache.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mntwon.viewting.R
import com.velrelix.data.cache.getCache
import com.velrelix.data.model.Announcement
import com.velrelix.data.model.NoteInfo

/**
 * Message box list: the announcements first, drawn by AnnounceListAdapter (a tap opens or closes
 * the text and marks the notice read), then one row per conversation.
 */
class NoteListAdapter(private val context: Context, private val notes: ArrayList<NoteInfo>, private val announces: ArrayList<Announcement>,
                      announceGroups: ArrayList<ArrayList<Announcement>>, private val listener: OnNoteClickListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Used here only to build the header and body views of each announcement, always with child
     * index 0.
     */
    private val announceAdapter = AnnounceListAdapter(context, announces, announceGroups)
    /**
     * Keyed by noticeId rather than position, so a notice stays open even if its row position
     * changes.
     */
    private val expandedIds = HashSet<Int>()

    override fun getItemCount(): Int = announces.size + notes.size

    /**
     * With 2 announcements and 3 notes, positions 0 and 1 are type 0, and positions 2 to 4 are
     * type 1, mapping to notes 0 to 2.
     */
    override fun getItemViewType(position: Int): Int = if (position < announces.size) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            // The box starts empty and gets its two children on its first bind.
            val box = LinearLayout(context)
            box.orientation = LinearLayout.VERTICAL
            box.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(box) {}
        }
        return object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_note_list, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position < announces.size) {
            val box = holder.itemView as LinearLayout
            val notice = announces[position]
            val expanded = expandedIds.contains(notice.noticeId)
            // On a recycled box the existing children are passed back for reuse; on a new box
            // getChildAt returns null, so fresh views come back and are added below.
            val group = announceAdapter.getGroupView(position, expanded, box.getChildAt(0), box)
            val child = announceAdapter.getChildView(position, 0, true, box.getChildAt(1), box)
            if (box.childCount == 0) {
                box.addView(group)
                box.addView(child)
            }
            // Set on every bind, because a recycled box may still show the state of another
            // notice.
            child.visibility = if (expanded) View.VISIBLE else View.GONE
            val toggle = View.OnClickListener {
                // remove returns false when the id was absent, so one tap opens a closed notice
                // and closes an open one.
                if (!expandedIds.remove(notice.noticeId)) expandedIds.add(notice.noticeId)
                // A count of 1 marks the notice read; the cache is written only on the first tap
                // that changes it.
                if (notice.count != 1) {
                    notice.count = 1
                    context.getCache().updateNoticeRead(notice.noticeId, 1)
                }
                // adapterPosition is read at click time, so the redraw hits the row's current
                // position rather than the one it was bound at.
                notifyItemChanged(holder.adapterPosition)
            }
            group.setOnClickListener(toggle)
            group.findViewById<View>(R.id.btToggle).setOnClickListener(toggle)
            return
        }

        val note = notes[position - announces.size]
        val view = holder.itemView
        // A conversation whose user id is 0 shows a fixed string in place of a nickname.
        view.findViewById<TextView>(R.id.tvNickname).text = if (note.user.userId == 0) context.getString(R.string.message_12) else note.user.nickname
        view.findViewById<TextView>(R.id.tvMessage).text = note.item.text
        view.findViewById<TextView>(R.id.tvDate).text = note.item.url
        // Unread: unreadCount is the stored count (AppDatabaseHelper.getConversations), item.reward the
        // packets MessageFragment counted since the last load.
        val count = note.unreadCount + note.item.reward
        val unread = view.findViewById<TextView>(R.id.tvUnread)
        unread.text = count.toString()
        // A zero total hides the badge instead of showing "0".
        unread.visibility = if (count > 0) View.VISIBLE else View.GONE
        view.setOnClickListener { listener.onNoteClick(note) }
    }

    interface OnNoteClickListener {
        fun onNoteClick(note: NoteInfo)
    }
}
