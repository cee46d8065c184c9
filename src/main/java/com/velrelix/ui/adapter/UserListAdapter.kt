/*
 * Binds a mutable list of UserInfo rows into item_recent_user cards and forwards clicks on each
 * card to a UserActionListener. onCreateViewHolder inflates a card and caches its child views in a
 * UserViewHolder. onBindViewHolder fills those views from items[position] and attaches listeners
 * that read the holder's current user when clicked. The list is shared with the caller and changed
 * only through clearItems and addItems, neither of which notifies the RecyclerView.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil

import java.text.SimpleDateFormat

class UserListAdapter(pContext: Context, pRecyclerView: RecyclerView, private val items: MutableList<UserInfo>, private val listener: UserActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnTouchListener {

    private val context: Context = pContext
    private val recyclerView: RecyclerView = pRecyclerView

    /**
     * Empties the backing list; the caller has to tell the adapter the data changed, since nothing
     * here does.
     */
    fun clearItems() {
        items.clear()
    }

    fun addItems(userInfos: List<UserInfo>) {
        items.addAll(userInfos)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates UserViewHolder.
        val holder = viewHolder as UserViewHolder
        holder.user = items[position]
        holder.user?.let {
            // isNotBlank already implies isNotEmpty, so an empty or whitespace-only URL such as "
            // " falls through to the bundled avatar.
            if (it.imgSmall.isNotEmpty() && it.imgSmall.isNotBlank()) {
                Picasso.with(context).load(it.imgSmall).into(holder.profileImage)
            } else {
                // Any sex other than FEMALE gets the male avatar, while the colour below gives any
                // sex other than MALE the female colour.
                holder.profileImage.setImageResource(if(it.sex == UserInfo.Gender.FEMALE) R.drawable.avatar_w else R.drawable.avatar_m)
            }
            holder.nicknameText.setTextColor(context.resources.getColor(if (it.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))
            holder.nicknameText.text = it.nickname
            val dist = CommonUtil.distanceKm(MyInfo, it)
            // Distances outside (0, 5000) are shown as zero
            holder.distanceText.text = if (dist > 0 && dist < 5000) "%.1fkm".format(dist) else "0.0Km"
            holder.otherText.text = context.resources.getString(R.string.format_age).format(it.age)
            val recent = CommonUtil.parseDateTime(it.motto)
            // hh with aaa gives a 12-hour clock plus a marker, so 14:05 is shown as 02:05 PM in an
            // English locale.
            val f = SimpleDateFormat("yyyy.MM.dd hh:mm aaa")
            holder.dateText.text = f.format(recent)
            // The lambdas read holder.user at click time, so a recycled holder reports the user it
            // is currently bound to.
            holder.deleteButton.setOnClickListener { _ -> listener.onDeleteClick(holder.user!!) }
            holder.videoButton.setOnClickListener { _ -> listener.onVideoClick(holder.user!!) }
            holder.messageButton.setOnClickListener { _ -> listener.onMessageClick(holder.user!!) }
            holder.itemView.setOnClickListener { _ -> listener.onItemClick(holder.user!!) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val contactView = LayoutInflater.from(context)
            .inflate(R.layout.item_recent_user, parent, false)
        return UserViewHolder(contactView)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean = false

    /**
     * Looks up each child view once, when the holder is created, so binding doesn't repeat
     * findViewById.
     */
    inner class UserViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        var user: UserInfo? = null
        val profileImage: ImageView = itemView.findViewById(R.id.iv_profile_image)
        val nicknameText: TextView = itemView.findViewById(R.id.txt_nickname)
        val otherText: TextView = itemView.findViewById(R.id.txt_other)
        val distanceText: TextView = itemView.findViewById(R.id.txt_Distance)
        val videoButton: ImageButton = itemView.findViewById(R.id.btVideo)
        val messageButton: ImageButton = itemView.findViewById(R.id.btMessage)
        val deleteButton: ImageButton = itemView.findViewById(R.id.btDelete)
        val dateText: TextView = itemView.findViewById(R.id.lblDate)
    }

    interface UserActionListener {
        fun onDeleteClick(user: UserInfo)
        fun onItemClick(user: UserInfo)
        fun onVideoClick(user: UserInfo)
        fun onMessageClick(user: UserInfo)
    }
}
