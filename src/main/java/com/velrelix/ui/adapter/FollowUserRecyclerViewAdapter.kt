/*
 * Binds followed users into RecyclerView rows showing avatar, country flag, online state,
 * nickname, age, distance and a date, and passes row and button taps to a FollowAdapterListener.
 * The list given to the constructor is kept as the backing list rather than copied, so clear and
 * addUsers change the caller's list too. Neither of them notifies the RecyclerView. Each holder
 * remembers the user last bound to it, and the click handlers read that field when tapped.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.content.res.Resources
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
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import java.text.SimpleDateFormat

class FollowUserRecyclerViewAdapter(
        pContext: Context,
        items: MutableList<UserInfo>,
        private var listener: FollowAdapterListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnTouchListener {

    private var users: MutableList<UserInfo> = items
    private var mContext: Context = pContext

    fun clear() {
        this.users.clear()
    }

    fun addUsers(userInfos: List<UserInfo>) {
        this.users.addAll(userInfos)
    }

    override fun getItemCount(): Int {
        return this.users.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as FollowViewHolder

        viewHolder.user = users[position]
        val user = viewHolder.user
        if (user != null) {
            // A blank small image URL falls back to a bundled avatar: avatar_w for FEMALE and
            // avatar_m for every other value.
            if (user.imgSmall.isNotBlank()) {
                Picasso.with(mContext).load(user.imgSmall).into(viewHolder.avatarImage)
            } else {
                viewHolder.avatarImage.setImageResource(if (user.sex == UserInfo.Gender.FEMALE) R.drawable.avatar_w else R.drawable.avatar_m)
            }
            val nation = user.nation
            try {
                // The nation string is used as the name of a drawable in this package. A
                // NotFoundException is only printed and does not stop the rest of the bind.
                viewHolder.nationIcon.setImageResource(mContext.resources.getIdentifier(nation, "drawable", mContext.packageName))
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

            viewHolder.onlineIcon.visibility = View.VISIBLE
            viewHolder.onlineIcon.setImageResource(if (user.online == 0) R.drawable.follow_logoff else R.drawable.follow_logon)
            viewHolder.nicknameText.text = user.nickname
            // Unlike the avatar, the colour test checks for MALE, so any value other than MALE
            // gets female_color.
            viewHolder.nicknameText.setTextColor(mContext.resources.getColor(if (user.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))

            val distance = CommonUtil.distanceKm(MyInfo, user)
            // Only a distance strictly between 0 and 5000 is shown with one decimal, so 3.46
            // becomes "3.5km". A distance of 0 or 6000 shows "0.0Km".
            if (distance > 0 && distance < 5000) {
                viewHolder.distanceText.text = String.format("%.1fkm", distance)
            } else {
                viewHolder.distanceText.text = "0.0Km"
            }

            viewHolder.otherText.text = String.format(mContext.resources.getString(R.string.format_age), user.age)
            // The motto field is parsed as a date-time and rendered in 12-hour form with an AM/PM
            // marker for the default locale.
            val date = CommonUtil.parseDateTime(user.motto)
            val sdf = SimpleDateFormat("yyyy.MM.dd hh:mm aaa")
            viewHolder.dateText.text = sdf.format(date)
            // The listeners read viewHolder.user at tap time, so on a recycled row a tap reports
            // the user bound most recently.
            viewHolder.videoButton.setOnClickListener { listener.onVideoCall(viewHolder.user!!) }
            viewHolder.messageButton.setOnClickListener { listener.onMessage(viewHolder.user!!) }
            viewHolder.deleteButton.setOnClickListener { listener.onDelete(viewHolder.user!!) }
            viewHolder.mView.setOnClickListener { listener.onItemClick(viewHolder.user!!) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.item_recent_user, parent, false)
        return FollowViewHolder(view)
    }

    /**
     * Returns false, so touches are not consumed here and pass on to normal handling.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return false
    }

    /**
     * This is an inner class, so each holder keeps a reference to the adapter. Its user field is
     * set on every bind and read by the click handlers.
     */
    inner class FollowViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var user: UserInfo? = null
        val avatarImage  = itemView.findViewById<ImageView>(ViewIds.iv_profile_image)
        val onlineIcon  = itemView.findViewById<ImageView>(ViewIds.ivOnline)
        val nationIcon  = itemView.findViewById<ImageView>(ViewIds.iv_nation)
        val nicknameText  = itemView.findViewById<TextView>(ViewIds.txt_nickname)
        val otherText  = itemView.findViewById<TextView>(ViewIds.txt_other)
        val distanceText  = itemView.findViewById<TextView>(ViewIds.txt_Distance)
        val videoButton  = itemView.findViewById<ImageButton>(ViewIds.btVideo)
        val messageButton  = itemView.findViewById<ImageButton>(ViewIds.btMessage)
        val dateText  = itemView.findViewById<TextView>(ViewIds.lblDate)
        val deleteButton  = itemView.findViewById<ImageButton>(ViewIds.btDelete)
    }

    interface FollowAdapterListener {
        fun onItemClick(user: UserInfo)
        fun onVideoCall(user: UserInfo)
        fun onMessage(user: UserInfo)
        fun onDelete(user: UserInfo)
    }
}
