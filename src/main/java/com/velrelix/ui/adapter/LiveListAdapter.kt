/*
 * Fills a RecyclerView of live users with avatar, flag, busy indicator, follow mark, nickname, age
 * and distance, and calls onClick with a row's user when the row is tapped. Rows come from clear
 * and addUser, which do not notify the RecyclerView. The context is captured when the first holder
 * is created. Every bind then needs it for Glide, for resources and for the friend cache.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.AnimationDrawable
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.mntwon.viewting.R
import com.mntwon.viewting.R.id as ViewIds
import com.velrelix.GlideManagers
import com.velrelix.data.cache.getCache
import com.velrelix.data.model.UserInfo

class LiveListAdapter(private val onClick: (UserInfo) -> Unit)
    : RecyclerView.Adapter<LiveListAdapter.LiveViewHolder>() {

    /**
     * Set from the first parent in onCreateViewHolder. Binds use it with !!, relying on
     * RecyclerView creating a holder before binding it.
     */
    private var mContext: Context? = null

    private val users = mutableListOf<UserInfo>()

    fun clear() {
        this.users.clear()
    }

    fun addUser(user: UserInfo) {
        this.users.add(user)
    }

    override fun getItemCount(): Int {
        return this.users.size
    }

    override fun onBindViewHolder(holder: LiveViewHolder, position: Int) {
        val user = this.users[position]
        if (user.imgSmall.isNotEmpty()) {
            // Glide loads the avatar as a bitmap with a cross-fade and shows the gender
            // placeholder until the image arrives: avatar_m for MALE, otherwise avatar_w.
            GlideManagers.glideRequests(mContext!!).asBitmap().loadString(user.imgSmall).transition(BitmapTransitionOptions.withCrossFade())
                    .placeholder(if (user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else R.drawable.avatar_w)
                    .into(holder.avatarImage)
        } else {
            holder.avatarImage.setImageResource(if (user.sex == UserInfo.Gender.FEMALE) R.drawable.avatar_w else R.drawable.avatar_m)
        }
        // A user counts as busy when busy or screenshot is 1. The same test drives the animation
        // below.
        holder.busyLine.visibility = if (user.busy == 1 || user.screenshot == 1) View.VISIBLE else View.GONE
        val nation = user.nation
        try {
            holder.nationIcon.setImageResource(mContext!!.resources.getIdentifier(nation, "drawable", mContext!!.packageName))
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }

        // Stopping matters because holders are recycled: without it, a row reused for an idle user
        // would keep animating.
        if ((user.busy == 1 || user.screenshot == 1)) {
            holder.busyAnimation.start()
        } else {
            holder.busyAnimation.stop()
        }

        holder.nicknameText.setTextColor(mContext!!.resources.getColor(if (user.sex == UserInfo.Gender.FEMALE) R.color.female_color else R.color.male_color))
        // The follow mark is shown only when the context's cache reports this user as a friend.
        holder.followIcon.visibility = if (mContext!!.getCache().isFriend(user)) View.VISIBLE else View.GONE

        holder.nicknameText.text = user.nickname
        holder.otherText?.text = String.format(mContext!!.resources.getString(R.string.format_age), user.age)
        holder.distanceText?.text = user.distanceText

        holder.view.tag = user
        // Both the tag and the listener are reset on every bind, so a recycled row always reports
        // the user currently bound to it.
        holder.view.setOnClickListener { onClick(user) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveViewHolder {
        if (this.mContext == null) {
            this.mContext = parent.context
        }
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live, parent, false)
        return LiveViewHolder(view)
    }

    class LiveViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val avatarImage = view.findViewById<ImageView>(ViewIds.iv_profile_image)
        val nationIcon = view.findViewById<ImageView>(ViewIds.iv_nation)
        val busyLine = view.findViewById<RelativeLayout>(ViewIds.rl_line_busy)
        val nicknameText = view.findViewById<TextView>(ViewIds.txt_nickname)
        var followIcon: ImageView = view.findViewById(ViewIds.ivFollow)
        val otherText = view.findViewById<TextView>(ViewIds.txt_other)
        val distanceText = view.findViewById<TextView>(ViewIds.txt_Distance)
        val busyAnimation: AnimationDrawable

        init {
            val imageView = view.findViewById<ImageView>(ViewIds.ivLineBusy)
            // The background of ivLineBusy must be an AnimationDrawable, or this cast throws when
            // the holder is created.
            busyAnimation = imageView.background as AnimationDrawable
        }
    }
}
