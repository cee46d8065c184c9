/*
 * Renders a chat conversation for a list view. Each MessageItem becomes either a date separator
 * row or a message bubble. For a message, NoteItem.total picks the side: 0 is the current user,
 * anything else is the partner described by mNoteInfo. The text content then picks the layout:
 * point gift, video gift, video-call request, video-call end, image URL or plain text. Bubble
 * backgrounds follow the sender's gender, and partner avatars load through Picasso with one shared
 * circular transformation. Image taps go to the caller's ImageClickListener.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.mntwon.viewting.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import com.velrelix.data.model.GiftPrices
import com.velrelix.data.model.MessageItem
import com.velrelix.data.model.MyInfo
import com.velrelix.data.model.NoteInfo
import com.velrelix.data.model.UserInfo
import com.velrelix.helper.CommonUtil
import com.velrelix.helper.transform.CircleTransformBuilder

/**
 * The adapter reads the message list on every call and copies nothing, so row positions always
 * match that list's current order. mNoteInfo supplies the partner's gender, small image and user
 * id for every incoming row.
 */
public class ChatMessageAdapter(val mContext: Context, private var m_lstNoteItems: List<MessageItem>, private val mNoteInfo: NoteInfo, val mImgClickListener: ImageClickListener) : BaseAdapter() {
    private var inflater: LayoutInflater
    /**
     * Built lazily on the first avatar load, then reused by every row. The border width is set but
     * bordering is switched off, so only the padding of 50 and the circular crop affect the
     * result.
     */
    private val mTransformation: Transformation by lazy{
        CircleTransformBuilder().setBorderColor(mContext.getResources().getColor(R.color.Gray7)).setPadding(50f).setBorderWidth(1f).setBordered(false).toTransformation()
    }

    init{
        // The inflater is fetched once here and used for every row in getView.
        inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    public override fun getCount(): Int {
        return m_lstNoteItems.size
    }

    /**
     * Returns the MessageItem itself, typed as Any, so callers must cast it.
     */
    public override fun getItem(position: Int): Any {
        return m_lstNoteItems[position]
    }

    /**
     * Uses the position as the id, so ids are not stable when items are inserted or removed.
     */
    public override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * The three types are own message (0), partner message (1) and date separator (2).
     * getItemViewType must stay within 0..2 for row recycling to work.
     */
    public override fun getViewTypeCount(): Int{
        return 3
    }

    public override fun getItemViewType(position: Int): Int {
        // For a message row the type is the raw total value, so total is expected to be 0 or 1.
        // Any non-zero Type counts as a date row. A Type 0 item with a null NoteItem throws here.
        return  if(m_lstNoteItems[position].Type == 0) m_lstNoteItems[position].NoteItem!!.total else 2
    }

    /**
     * Always inflates a fresh row and never uses convertView. The layout chosen depends on the
     * item's text, not only on its view type. Each branch assigns view exactly once, which the val
     * declaration requires.
     */
    public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val messageItem = m_lstNoteItems[position]
        val view: View

        if(messageItem.Type == 0) {
            // Throws a NullPointerException if a Type 0 item carries no NoteItem.
            val noteItem = messageItem.NoteItem!!
            // total == 0: message sent by the current user
            if(noteItem.total == 0){

                // The gift text has the form prefix###amount, for example "_POINT_GIFT_###30". The
                // amount is looked up in GiftPrices.INSTANCE, and the same index selects the gift
                // image.
                if(noteItem.text.startsWith("_POINT_GIFT_")){
                    view = inflater.inflate(R.layout.item_message_me_gift, parent, false)
                    val ivGift = view.findViewById(R.id.iv_gift) as ImageView
                    val txtComment = view.findViewById(R.id.txt_comment) as TextView
                    val rlContainer = view.findViewById(R.id.rlContainer) as RelativeLayout
                    // Own bubbles take their colour from the current user's gender in MyInfo. Any
                    // value other than MALE gets the female background.
                    rlContainer.setBackgroundResource(if (MyInfo.sex === UserInfo.Gender.MALE) R.drawable.chatting_me_male_bg else  R.drawable.chatting_me_female_bg)
                    val txtRegDate = view.findViewById(R.id.chatting_me_regDate) as TextView
                    // The url field is parsed as the send timestamp and shown as a time of day.
                    txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    // The text splits on "###". Zero or several separators give a token count
                    // other than 2, and the row keeps the layout's default text and image.
                    val tokens = noteItem.text.split("###")
                    if (tokens.size == 2) {
                        // If the amount is not an integer, toInt throws NumberFormatException. It
                        // is caught and printed, and the row keeps its defaults.
                        try {
                            val heart = tokens[1].toInt()
                            val index = GiftPrices.INSTANCE.findTierIndex(heart)
                            // A negative index means no gift tier matched the amount. Then the
                            // comment and gift image are left unset.
                            if(index >= 0) {
                                // The formatted heart amount is wrapped in a colour font tag. The
                                // result goes into the message_26 template and is parsed by
                                // Html.fromHtml, so the amount renders in that colour.
                                val sHeart = "<font color='#F06855'>" + String.format(mContext.getString(R.string.format_heart), heart) + "</font>"
                                txtComment.setText(Html.fromHtml(String.format(mContext.getString(R.string.message_26), sHeart)), TextView.BufferType.SPANNABLE)
                                ivGift.setImageResource(GiftPrices.INSTANCE.tierImages.get(index))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                else if(noteItem.text == "_VIDEO_GIFT_"){
                    // Uses the same gift layout as point gifts, but with a fixed gift image and
                    // string, and without parsing an amount.
                    view = inflater.inflate(R.layout.item_message_me_gift, parent, false)
                    val ivGift = view.findViewById(R.id.iv_gift) as ImageView
                    val txtComment = view.findViewById(R.id.txt_comment) as TextView
                    val rlContainer = view.findViewById(R.id.rlContainer) as RelativeLayout
                    rlContainer.setBackgroundResource(if (MyInfo.sex === UserInfo.Gender.MALE) R.drawable.chatting_me_male_bg else  R.drawable.chatting_me_female_bg)
                    val txtRegDate = view.findViewById(R.id.chatting_me_regDate) as TextView
                    txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    ivGift.setImageResource(R.drawable.msg_gift)
                    txtComment.setText(mContext.getString(R.string.video_20))
                }
                else if(noteItem.text == "▶영상통화요청"){
                     // For a video-call request the timestamp is shown as a full date using the
                     // format_date pattern, not as a time of day.
                     view = inflater.inflate(R.layout.item_message_me_video, parent, false)
                    val txtDate = view.findViewById(R.id.chatting_me_regDate) as TextView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (MyInfo.sex === UserInfo.Gender.MALE) R.drawable.chatting_me_male_bg else  R.drawable.chatting_me_female_bg)
                    txtDate.setText(CommonUtil.formatDateWithPattern(CommonUtil.parseDateTime(noteItem.url),mContext.getString(R.string.format_date)))
                }
                else if(noteItem.text.startsWith("__!VIDEO_CHAT_FINISH!__")){
                    view = inflater.inflate(R.layout.item_message_me_video, parent, false)
                    val txtDate = view.findViewById(R.id.chatting_me_regDate) as TextView
                    val txtMsg = view.findViewById(R.id.txt_msg) as TextView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (MyInfo.sex === UserInfo.Gender.MALE) R.drawable.chatting_me_male_bg else  R.drawable.chatting_me_female_bg)
                    // The fixed end-of-call string replaces the message text.
                    txtMsg.text = mContext.getString(R.string.video_21)
                    val tokens = noteItem.text.split("###")
                    if (tokens.size == 2) {
                        try {
                            // The text after "###" replaces the date field as is. For example,
                            // "__!VIDEO_CHAT_FINISH!__###x" shows "x". An empty suffix keeps the
                            // layout's default.
                            val strDuration = tokens[1]
                            if(strDuration.isNotEmpty())
                                txtDate.text = strDuration
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else {
                    view = inflater.inflate(R.layout.item_message_me, parent, false)
                    val txtMsg = view.findViewById(R.id.chatting_me_msg) as TextView
                    val txtRegDate = view.findViewById(R.id.chatting_me_regDate) as TextView
                    val ivImage = view.findViewById(R.id.iv_chatting_me_msg_image) as ImageView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (MyInfo.sex === UserInfo.Gender.MALE) R.drawable.chatting_me_male_bg else R.drawable.chatting_me_female_bg)
                    // A message counts as an image only when count is 1 and the text starts with
                    // "http". The text itself is then the image URL.
                    if(noteItem.count == 1 && noteItem.text.startsWith("http")) {
                        txtMsg.visibility = View.GONE
                        // fit() needs the ImageView to have been measured, so Picasso defers the
                        // load until layout.
                        Picasso.with(mContext).load(noteItem.text).fit().centerCrop().into(ivImage)
                        // The click passes the same URL that was loaded, so the listener can open
                        // the full image.
                        ivImage.setOnClickListener {
                            mImgClickListener.onImageClick(noteItem.text)
                        }
                    }else{
                        // Text messages hide the image and show the time. In the image branch
                        // above, the time field is never filled.
                        ivImage.visibility = View.GONE
                        txtMsg.visibility = View.VISIBLE
                        txtMsg.text = noteItem.text
                        txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    }
                }
            }
            else{
                if(noteItem.text.startsWith("_POINT_GIFT_")) {
                    view = inflater.inflate(R.layout.item_message_target_gift, parent, false)
                    val ivGift = view.findViewById(R.id.iv_gift) as ImageView
                    val txtComment = view.findViewById(R.id.txt_comment) as TextView
                    val avatar = view.findViewById(R.id.chatting_target_avatar) as ImageView
                    val rlContainer = view.findViewById(R.id.rlContainer) as RelativeLayout
                    // Incoming bubbles use the partner's gender from mNoteInfo, not the current
                    // user's.
                    rlContainer.setBackgroundResource(if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.chatting_target_male_bg else R.drawable.chatting_target_female_bg)
                    // A null or empty small-image URL falls back to a gender-specific default
                    // avatar. Both paths apply the shared circular transformation.
                    if(mNoteInfo.user.imgSmall == null || mNoteInfo.user.imgSmall.isEmpty()){
                        Picasso.with(mContext).load(if(mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else  R.drawable.avatar_w).centerCrop().fit().transform(mTransformation).into(avatar)
                    }else {
                        Picasso.with(mContext).load(mNoteInfo.user.imgSmall).centerCrop().fit().transform(mTransformation).into(avatar)
                    }

                    val txtRegDate = view.findViewById(R.id.chatting_target_regDate) as TextView
                    txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    // Incoming point gifts follow the same ### parsing and tier lookup as outgoing
                    // ones. A missing tier or a bad number leaves the defaults.
                    val tokens = noteItem.text.split("###")
                    if (tokens.size == 2) {
                        try {
                            val heart = tokens[1].toInt()
                            val index = GiftPrices.INSTANCE.findTierIndex(heart)
                            if (index >= 0) {
                                val sHeart = "<font color='#F06855'>" + String.format(mContext.getString(R.string.format_heart), heart) + "</font>"
                                txtComment.setText(Html.fromHtml(String.format(mContext.getString(R.string.message_26), sHeart)), TextView.BufferType.SPANNABLE)
                                ivGift.setImageResource(GiftPrices.INSTANCE.tierImages.get(index))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else if(noteItem.text == "_VIDEO_GIFT_"){
                    // Same content as the outgoing video gift, plus the partner avatar.
                    view = inflater.inflate(R.layout.item_message_target_gift, parent, false)
                    val ivGift = view.findViewById(R.id.iv_gift) as ImageView
                    val txtComment = view.findViewById(R.id.txt_comment) as TextView
                    val rlContainer = view.findViewById(R.id.rlContainer) as RelativeLayout
                    val avatar = view.findViewById(R.id.chatting_target_avatar) as ImageView

                    if(mNoteInfo.user.imgSmall == null || mNoteInfo.user.imgSmall.isEmpty()){
                        Picasso.with(mContext).load(if(mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else  R.drawable.avatar_w).centerCrop().fit().transform(mTransformation).into(avatar)
                    }else {
                        Picasso.with(mContext).load(mNoteInfo.user.imgSmall).centerCrop().fit().transform(mTransformation).into(avatar)
                    }
                    rlContainer.setBackgroundResource(if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.chatting_target_male_bg else R.drawable.chatting_target_female_bg)

                    val txtRegDate = view.findViewById(R.id.chatting_target_regDate) as TextView
                    txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    ivGift.setImageResource(R.drawable.msg_gift)
                    txtComment.setText(mContext.getString(R.string.video_20))
                    // Only the incoming video-gift row overrides the comment text colour. The
                    // outgoing version keeps the layout colour.
                    txtComment.setTextColor(mContext.resources.getColor(R.color.MainTextColor))
                }
                else if(noteItem.text == "▶영상통화요청"){
                    // The incoming video-call request shows the partner avatar, a gender-based
                    // background and the full date.
                    view = inflater.inflate(R.layout.item_message_target_video, parent, false)
                    val avatar = view.findViewById(R.id.chatting_target_avatar) as ImageView
                    val txtDate = view.findViewById(R.id.chatting_target_regDate) as TextView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.chatting_target_male_bg else R.drawable.chatting_target_female_bg)
                    if(mNoteInfo.user.imgSmall == null || mNoteInfo.user.imgSmall.isEmpty()){
                        Picasso.with(mContext).load(if(mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else  R.drawable.avatar_w).centerCrop().fit().transform(mTransformation).into(avatar)
                    }else {
                        Picasso.with(mContext).load(mNoteInfo.user.imgSmall).centerCrop().fit().transform(mTransformation).into(avatar)
                    }
                    txtDate.setText(CommonUtil.formatDateWithPattern(CommonUtil.parseDateTime(noteItem.url),mContext.getString(R.string.format_date)))
                }
                else if(noteItem.text.startsWith("__!VIDEO_CHAT_FINISH!__")){
                    // The incoming end-of-call row sets no avatar. The text after "###" replaces
                    // the date field, as in the outgoing case.
                    view = inflater.inflate(R.layout.item_message_target_video, parent, false)
                    val txtDate = view.findViewById(R.id.chatting_target_regDate) as TextView
                    val txtMsg = view.findViewById(R.id.txt_msg) as TextView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.chatting_target_male_bg else R.drawable.chatting_target_female_bg)
                    txtMsg.text = mContext.getString(R.string.video_21)
                    val tokens = noteItem.text.split("###")
                    if (tokens.size == 2) {
                        try {
                            val strDuration = tokens[1]
                            if(strDuration.isNotEmpty())
                                txtDate.text = strDuration
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                else {

                    view = inflater.inflate(R.layout.item_message_target, parent, false)
                    val ivAvatar = view.findViewById(R.id.chatting_target_avatar) as ImageView
                    val txtMsg = view.findViewById(R.id.chatting_target_msg) as TextView
                    val txtRegDate = view.findViewById(R.id.chatting_target_regDate) as TextView
                    val ivImage = view.findViewById(R.id.iv_chatting_target_msg_image) as ImageView
                    val flContainer = view.findViewById(R.id.flContainer) as FrameLayout
                    flContainer.setBackgroundResource(if (mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.chatting_target_male_bg else R.drawable.chatting_target_female_bg)
                    if(mNoteInfo.user.imgSmall == null || mNoteInfo.user.imgSmall.isEmpty()){
                        Picasso.with(mContext).load(if(mNoteInfo.user.sex == UserInfo.Gender.MALE) R.drawable.avatar_m else  R.drawable.avatar_w).centerCrop().fit().transform(mTransformation).into(ivAvatar)
                    }else {
                        Picasso.with(mContext).load(mNoteInfo.user.imgSmall).centerCrop().fit().transform(mTransformation).into(ivAvatar)
                    }
                    // User id 0 shows the app icon as avatar
                    if(mNoteInfo.user.userId == 0) {
                        // This second load targets the same ImageView. Picasso cancels the earlier
                        // request for that view, so the launcher icon wins.
                        Picasso.with(mContext).load(R.drawable.ic_launcher).centerCrop().fit().transform(mTransformation).into(ivAvatar)
                    }

                    // Same image test as for own messages: count 1 plus an "http" prefix.
                    if(noteItem.count == 1 && noteItem.text.startsWith("http")) {
                        txtMsg.visibility = View.GONE
                        ivImage.visibility = View.VISIBLE
                        // Incoming images are resized to a fixed 100 by 100 pixels. Outgoing ones
                        // are fitted to the view with a centre crop.
                        Picasso.with(mContext).load(noteItem.text).resize(100, 100).into(ivImage)
                        // Tapping an incoming image reports its URL, the same as for own images.
                        ivImage.setOnClickListener {
                            mImgClickListener.onImageClick(noteItem.text)
                        }
                    }else{
                        txtMsg.visibility = View.VISIBLE
                        ivImage.visibility = View.GONE
                        txtMsg.text = noteItem.text
                        txtRegDate.text = CommonUtil.formatTimeOfDay(CommonUtil.parseDateTime(noteItem.url))
                    }
                }
            }
        }else{
            // Any item whose Type is not 0 is drawn as a date separator.
            view = inflater.inflate(R.layout.item_message_date, parent, false)
            var txtDate = view.findViewById(R.id.txt_date) as TextView
            // DateObj must be non-null for such items, or the !! throws.
            txtDate.text = CommonUtil.formatDateWithWeekday(messageItem.DateObj!!)
        }

        return view
    }
    /**
     * Implemented by the caller to react when a chat image is tapped. It receives the image URL
     * taken from the message text.
     */
    public interface ImageClickListener{
        public fun onImageClick(url: String)
    }
}
