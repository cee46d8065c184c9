/*
 * A ListView adapter with two row types: row 0 is the post, drawn by bindPost, and each later row
 * is comments[position - 1], drawn by bindComment. Every click goes to ZzalActionListener, except
 * a tap on an animated picture, which opens WebViewActivity directly. Whether the viewer owns the
 * post or comment decides which buttons appear. recommendStatus is read each time row 0 is bound,
 * so a change shows at the next redraw.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.velrelix.data.http.model.FmZzalbeCommentInfo
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.ui.activity.WebViewActivity
import java.util.Date

/**
 * The post (first row) followed by its comments. recommendStatus is the viewer's recommend status:
 * 1 once the post is recommended.
 */
class ZzalDetailAdapter(
    private val context: Context,
    private val zzalInfo: ZzalInfo,
    var recommendStatus: Int,
    private val comments: MutableList<FmZzalbeCommentInfo>,
    private val listener: ZzalActionListener
) : BaseAdapter() {

    interface ZzalActionListener {
        fun onReplyComment(p_zzalCommentInfo: FmZzalbeCommentInfo)
        fun onUserClick(p_userInfo: UserInfo)
        fun onRecommend(p_zzalInfo: ZzalInfo)
        fun onImageClick(p_strImageUrl: String)
        fun onDeleteComment(p_zzalCommentInfo: FmZzalbeCommentInfo)
        fun onComment(p_zzalInfo: ZzalInfo)
        fun onMessage(p_zzalInfo: ZzalInfo)
        fun onGift(p_zzalInfo: ZzalInfo)
        fun onRemove(p_zzalInfo: ZzalInfo)
        fun onEdit(p_zzalInfo: ZzalInfo)
    }

    /**
     * The extra row is the post, so a post with no comments still has one row.
     */
    override fun getCount(): Int = comments.size + 1

    override fun getItem(position: Int): Any = if (position == 0) zzalInfo else comments[position - 1]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = 2

    /**
     * Because of the two view types, a recycled comment row is never handed to the post row, which
     * is why the layout below is chosen only when convertView is null.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val layout = if (position == 0) R.layout.item_zzal_detail else R.layout.item_zzal_comment
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        // Recycled rows are fully rebound, so every field and listener is set again here.
        if (position == 0) bindPost(view) else bindComment(view, comments[position - 1])
        return view
    }

    private fun bindPost(view: View) {
        // The post row requires a user on the post; a null user throws here.
        val user = zzalInfo.user!!
        // The owner sees Edit and Remove; everyone else sees Message and Gift.
        val mine = user.userId == MyInfo.userId
        loadAvatar(view, user.imgSmall)
        view.findViewById<View>(R.id.iv_avatar).setOnClickListener { listener.onUserClick(user) }
        view.findViewById<TextView>(R.id.txt_nickname).text = user.nickname
        view.findViewById<TextView>(R.id.txt_hits).text = zzalInfo.hits.toString()
        view.findViewById<TextView>(R.id.txt_content).text = zzalInfo.content

        val images = view.findViewById<LinearLayout>(R.id.ll_images)
        // Clearing first keeps a rebind from appending the pictures a second time.
        images.removeAllViews()
        // "a.gif###b.jpg" yields two views, and empty pieces from stray separators make none.
        zzalInfo.image.orEmpty().split("###").filter { it.isNotEmpty() }.forEach { url ->
            val imageView = ImageView(context)
            imageView.adjustViewBounds = true
            images.addView(imageView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            Picasso.with(context).load(url).into(imageView)
            imageView.setOnClickListener {
                // An animated picture plays in the web view; a still one opens in the image viewer.
                if (CommonUtil.isGifUrl(url)) {
                    context.startActivity(Intent(context, WebViewActivity::class.java).putExtra("GIFURL", url))
                } else {
                    listener.onImageClick(url)
                }
            }
        }

        val recommend = view.findViewById<TextView>(R.id.btRecommend)
        recommend.text = zzalInfo.recommends.toString()
        // Only status 1 marks the button selected; any other value shows it unselected.
        recommend.isSelected = recommendStatus == 1
        recommend.setOnClickListener { listener.onRecommend(zzalInfo) }
        val comment = view.findViewById<TextView>(R.id.btComment)
        // The count comes from the loaded list, so it matches the comment rows this adapter shows.
        comment.text = comments.size.toString()
        comment.setOnClickListener { listener.onComment(zzalInfo) }

        bindButton(view, R.id.btMessage, !mine) { listener.onMessage(zzalInfo) }
        bindButton(view, R.id.btGift, !mine) { listener.onGift(zzalInfo) }
        bindButton(view, R.id.btEdit, mine) { listener.onEdit(zzalInfo) }
        bindButton(view, R.id.btRemove, mine) { listener.onRemove(zzalInfo) }
    }

    private fun bindComment(view: View, info: FmZzalbeCommentInfo) {
        loadAvatar(view, info.img_small)
        view.findViewById<View>(R.id.iv_avatar).setOnClickListener { listener.onUserClick(info.getUserInfo()) }
        view.findViewById<TextView>(R.id.txt_nickname).text = info.nickname
        view.findViewById<View>(R.id.iv_gift).visibility = if (info.is_gift == 1) View.VISIBLE else View.GONE
        // A gift comment shows the gift's point amount instead of text, together with the gift
        // icon.
        view.findViewById<TextView>(R.id.txt_comment).text = if (info.is_gift == 1) info.gift_point.toString() else info.comment
        // Elapsed time is measured from when the row is bound, so it changes only on a redraw.
        view.findViewById<TextView>(R.id.txt_time).text =
                CommonUtil.formatElapsed(context, CommonUtil.parseDateTime(info.reg_time), Date())

        val mine = info.uid == MyInfo.userId
        bindButton(view, R.id.btReply, !mine) { listener.onReplyComment(info) }
        // Reply is offered on others' comments; Delete appears for the comment's author and for
        // the post's owner.
        bindButton(view, R.id.btDelete, mine || zzalInfo.user!!.userId == MyInfo.userId) { listener.onDeleteComment(info) }
    }

    private fun loadAvatar(view: View, url: String) {
        val avatar = view.findViewById<ImageView>(R.id.iv_avatar)
        // An empty URL shows the default avatar directly; otherwise that avatar is the placeholder
        // while Picasso loads.
        if (url.isEmpty()) {
            avatar.setImageResource(R.drawable.avatar_m)
        } else {
            Picasso.with(context).load(url).placeholder(R.drawable.avatar_m).into(avatar)
        }
    }

    /**
     * Visibility and listener are both set on every call, because the same recycled view may need
     * the opposite state for another row.
     */
    private fun bindButton(view: View, id: Int, shown: Boolean, action: () -> Unit) {
        val button = view.findViewById<View>(id)
        button.visibility = if (shown) View.VISIBLE else View.GONE
        button.setOnClickListener { action() }
    }
}
