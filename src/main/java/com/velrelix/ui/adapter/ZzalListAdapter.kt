/*
 * Shows a list of image posts in a RecyclerView, with an optional highlighted "best" post pinned
 * above them. When bestInfo is set, it takes adapter position 0 and every regular item shifts down
 * one position. getItemCount, getItemViewType and onBindViewHolder all apply that same shift, and
 * onCreateViewHolder picks the layout from the view type. Binding splits the post's image field,
 * loads its first image with Glide, sets badge and event views, and routes row clicks to
 * ZzalClickListener.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransitionOptions
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.mntwon.viewting.R
import com.velrelix.GlideManagers
import com.velrelix.data.model.UserInfo
import com.velrelix.data.model.ZzalInfo
import com.velrelix.helper.CommonUtil
import java.util.Date

/**
 * The items list is owned by the caller and changed in place by clear and addItems. Changing
 * bestInfo changes both the item count and the index shift, so the adapter must be notified
 * afterwards.
 */
class ZzalListAdapter (
    private val context: Context,
    private val recyclerView: RecyclerView,
    private val items: MutableList<ZzalInfo>,
    var bestInfo: ZzalInfo?,
    private val listener: ZzalClickListener
): RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnTouchListener {
    /**
     * View type for regular rows; onCreateViewHolder treats any type other than bestViewType as
     * regular.
     */
    private var normalViewType = 0
    /**
     * View type returned only for position 0 while bestInfo is non-null.
     */
    private val bestViewType = 2

    /**
     * Receives the ZzalInfo bound to a row when that row's root view is clicked, for both regular
     * and best rows.
     */
    interface ZzalClickListener {
        fun onZzalClick(info: ZzalInfo)
    }

    /**
     * Neither this nor addItems calls a notify method, so the caller must notify the adapter after
     * changing the list.
     */
    fun clear(){
        items.clear()
    }

    /**
     * Appends after the existing items, so earlier positions stay the same; duplicates are not
     * filtered.
     */
    fun addItems(infos: List<ZzalInfo>){
        items.addAll(infos)
    }

    /**
     * One extra slot for the best post; for example, 3 items plus a non-null bestInfo gives a
     * count of 4.
     */
    override fun getItemCount(): Int {
        var count = items.size
        if (bestInfo != null) {
            count += 1
        }
        return count
    }

    /**
     * Only position 0 can be the best row, and only while bestInfo is set; with no best post every
     * position is a regular row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (bestInfo != null && position == 0) {
            bestViewType
        } else {
            normalViewType
        }
    }

    /**
     * Holders are recycled, so every visibility, image and text is set on each bind, in both
     * branches, so that nothing stays from a previous post.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (viewHolder is ZzalViewHolder){
            // Removes the best row's offset; with bestInfo set, position 2 reads items[1], and
            // position 0 never reaches here because it uses BestZzalViewHolder.
            viewHolder.info = items[(position - if(bestInfo != null) { 1 } else {0})]
            viewHolder.info?.let {info ->
                viewHolder.picImage.setImageResource(R.drawable.empty)
                // With a null or empty image field, the picture and all badge and event views are
                // hidden, and only the text fields below are filled.
                if (info.image == null || info.image!!.isEmpty()) {
                    viewHolder.picImage.visibility = View.GONE
                    viewHolder.eventLayout.visibility = View.GONE
                    viewHolder.eventPointView.visibility = View.GONE
                    viewHolder.eventCategoryImage.visibility = View.GONE
                    viewHolder.categoryImage.visibility = View.GONE
                } else {
                    var isGif = false
                    if(info.image?.indexOf("") ?: -1 > 0){
                        isGif = true
                    }

                    // Image paths are joined with "###"; only the first one is displayed, and the
                    // number of parts decides the "more" badge.
                    val images = info.image?.split("###")

                    var image = ""
                    // split always returns at least one element, so index 0 exists even when the
                    // field contains no "###".
                    val imgName = images!![0]
                    val splitNames = imgName.split("/")

                    // Rebuild the first image's path, prefixing its file name
                    for(i in splitNames.indices){
                        image += if (splitNames.size - 1 > i) {
                            splitNames[i] + "/"
                        }else{
                            if (info.profileVideo == 0){
                                ""
                            }else{
                                ""
                            } + splitNames[i]
                        }
                    }
                    // The rebuilt path decides the Glide request: animated GIF decoding or a plain
                    // drawable, both cached on disk with the empty drawable as placeholder.
                    if (CommonUtil.isGifUrl(image)){
                        GlideManagers.glideRequests(context)
                                .asGif()
                                .loadString(image)
                                .placeholder(R.drawable.empty)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(viewHolder.picImage)
                    }else {
                        GlideManagers.glideRequests(context)
                                .asDrawable().loadString(image)
                                .placeholder(R.drawable.empty)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(viewHolder.picImage)
                    }
                    viewHolder.picImage.visibility = View.VISIBLE

                    // Shows a badge only for GIFs or multi-image posts, for example a field with
                    // two "###"-separated paths gives the ic_photo_more icon; otherwise both badge
                    // views are hidden.
                    if (isGif || images?.size ?: 0 > 1) {
                        // Event posts show their badge in eventCategoryImage and hide
                        // categoryImage, so only one badge view is visible at a time.
                        if (info.event == 1) {
                            viewHolder.eventCategoryImage.visibility = View.VISIBLE
                            viewHolder.categoryImage.visibility = View.GONE
                            if (isGif) {
                                viewHolder.eventCategoryImage.setImageResource(R.drawable.ic_photo_gif)
                            } else if (images?.size ?: 0 > 1) {
                                viewHolder.eventCategoryImage.setImageResource(R.drawable.ic_photo_more)
                            }
                        } else {
                            viewHolder.eventCategoryImage.visibility = View.GONE
                            viewHolder.categoryImage.visibility = View.VISIBLE
                            if (isGif) {
                                viewHolder.categoryImage.setImageResource(R.drawable.ic_photo_gif)
                            } else if (images?.size ?: 0 > 1) {
                                viewHolder.categoryImage.setImageResource(R.drawable.ic_photo_more)
                            }
                        }
                    } else {
                        viewHolder.eventCategoryImage.visibility = View.GONE
                        viewHolder.categoryImage.visibility = View.GONE
                    }
                    // event == 1 marks an event post; any other value hides the event layout.
                    if (info.event == 1){
                        viewHolder.eventLayout.visibility = View.VISIBLE
                        viewHolder.eventPointView.visibility = View.VISIBLE
                        // The format string resource is filled with the post's eventPoint.
                        viewHolder.eventPointView.text = context.getString(R.string.format_zzal_event_point).format(info.eventPoint)
                    }else{
                        viewHolder.eventLayout.visibility = View.GONE
                    }
                }

                // regTime must be non-null for every bound post, or the !! throws while binding;
                // elapsed time is measured against the current clock.
                val time = CommonUtil.formatElapsed(context, info.regTime!!, Date())

                // Inside run, comments, hits, recommends and user resolve to the bound ZzalInfo's
                // own properties.
                viewHolder.info?.run {
                    // Every bound post must carry a user; a null user throws here.
                    val user = user!!
                    viewHolder.nicknameView.text = user.nickname
                    // Any sex other than MALE gets the female color and icon.
                    viewHolder.nicknameView.setTextColor(context.resources.getColor(if (user.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))
                    viewHolder.genderImage.setImageResource(if (user.sex == UserInfo.Gender.MALE) R.drawable.ic_male else R.drawable.ic_female)
                    viewHolder.profileView.text = context.getString(R.string.format_age).format(user.age)
                    viewHolder.commentsView.text = "".format(comments)
                    viewHolder.hitsView.text = hits.toString()
                    viewHolder.recommendsView.text = recommends.toString()
                    viewHolder.timeView.text = time
                }

                // The listener is replaced on each bind and reads viewHolder.info when clicked, so
                // it reports the post currently bound to the recycled view.
                viewHolder.rootView.setOnClickListener {
                    listener.onZzalClick(viewHolder.info!!)
                }
            }
        } else if (viewHolder is ZzalListAdapter.BestZzalViewHolder){
            // The best row always shows bestInfo, whatever the position argument; if bestInfo is
            // null, nothing is bound.
            viewHolder.info = bestInfo
            viewHolder.info?.let { info ->
                viewHolder.picImage.setImageResource(R.drawable.empty)
                // The best layout has no event views, so only the picture and the single badge are
                // toggled.
                if (info.image == null || info.image!!.isEmpty()) {
                    viewHolder.picImage.visibility = View.GONE
                    viewHolder.categoryImage.visibility = View.GONE
                } else {
                    var isGif = false
                    if(info.image?.indexOf("") ?: -1 > 0){
                        isGif = true
                    }

                    val images = info.image?.split("###")

                    var image = ""
                    val imgName = images!![0]
                    val splitNames = imgName.split("/")

                    // Rebuild the first image's path, prefixing its file name
                    for(i in splitNames.indices){
                        image += if (splitNames.size - 1 > i) {
                            splitNames[i] + "/"
                        }else{
                            if (info.profileVideo == 0){
                                ""
                            }else{
                                ""
                            } + splitNames[i]
                        }
                    }
                    if (CommonUtil.isGifUrl(image)){
                        GlideManagers.glideRequests(context)
                                .asGif()
                                .loadString(image)
                                .fitCenter()
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .into(viewHolder.picImage)
                    }else {
                        // The bitmap request needs BitmapTransitionOptions, because Glide
                        // transitions must match the requested resource type; unlike regular rows,
                        // no placeholder or disk cache strategy is set here.
                        GlideManagers.glideRequests(context)
                                .asBitmap()
                                .loadString(image)
                                .fitCenter()
                                .transition(BitmapTransitionOptions.withCrossFade())
                                .into(viewHolder.picImage)
                    }
                    viewHolder.picImage.visibility = View.VISIBLE

                    // Same badge rule as regular rows, but always shown in categoryImage, since
                    // this layout has no event badge view.
                    if (isGif || images?.size ?: 0 > 1) {
                            viewHolder.categoryImage.visibility = View.VISIBLE
                            if (isGif) {
                                viewHolder.categoryImage.setImageResource(R.drawable.ic_photo_gif)
                            } else if (images?.size ?: 0 > 1) {
                                viewHolder.categoryImage.setImageResource(R.drawable.ic_photo_more)
                            }

                    } else {
                        viewHolder.categoryImage.visibility = View.GONE
                    }
                }

                val time = CommonUtil.formatElapsed(context, info.regTime!!, Date())

                viewHolder.info?.run {
                    val user = user!!
                    viewHolder.nicknameView.text = user.nickname
                    viewHolder.nicknameView.setTextColor(context.resources.getColor(if (user.sex == UserInfo.Gender.MALE) R.color.male_color else R.color.female_color))
                    viewHolder.genderImage.setImageResource(if (user.sex == UserInfo.Gender.MALE) R.drawable.ic_male else R.drawable.ic_female)
                    viewHolder.profileView.text = context.getString(R.string.format_age).format(user.age)
                    viewHolder.commentsView.text = "".format(comments)
                    viewHolder.hitsView.text = hits.toString()
                    viewHolder.recommendsView.text = recommends.toString()
                    viewHolder.timeView.text = time
                    // Best rows show the post's eventPoint through their own format string instead
                    // of an event layout.
                    viewHolder.bestPointView.text = context.getString(R.string.format_zzal_best_point).format(eventPoint)
                }

                viewHolder.rootView.setOnClickListener {
                    listener.onZzalClick(viewHolder.info!!)
                }
            }
        }
    }

    /**
     * Maps bestViewType to the best layout and every other type to the regular staggered layout,
     * inflated without attaching to the parent as RecyclerView requires.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when {
            viewType == bestViewType -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.item_zzal_staggered_lastest_best, parent, false)
                BestZzalViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.item_zzal_staggered, parent, false)
                ZzalViewHolder(itemView)
            }
        }
    }

    /**
     * Returning false leaves every touch event unconsumed, so normal click handling still runs.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return false;
    }

    /**
     * Looks up the row's child views once, when the holder is created, so each bind reuses the
     * same view references.
     */
    inner class ZzalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = itemView

        val categoryImage = itemView.findViewById<ImageView>(R.id.ivZzalCategory)
        val eventCategoryImage = itemView.findViewById<ImageView>(R.id.ivEventZzalCategory)
        val picImage = itemView.findViewById<ImageView>(R.id.iv_pic)
        val eventLayout = itemView.findViewById<RelativeLayout>(R.id.rl_zzal_event)
        val eventPointView = itemView.findViewById<TextView>(R.id.txt_event_point)
        val nicknameView = itemView.findViewById<TextView>(R.id.txt_nickname)
        val genderImage = itemView.findViewById<ImageView>(R.id.iv_gender)
        val profileView = itemView.findViewById<TextView>(R.id.txt_profile)
        val hitsView = itemView.findViewById<TextView>(R.id.txt_hits)
        val recommendsView = itemView.findViewById<TextView>(R.id.txt_recommends)
        val timeView = itemView.findViewById<TextView>(R.id.txt_time)
        val commentsView = itemView.findViewById<TextView>(R.id.txt_comments)
        /**
         * The post last bound to this holder; the click listener reads it.
         */
        var info: ZzalInfo? = null
    }

    /**
     * Holds the same row views as ZzalViewHolder except the event views, plus the best-point text.
     */
    inner class BestZzalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = itemView
        val categoryImage = itemView.findViewById<ImageView>(R.id.ivZzalCategory)
        val picImage = itemView.findViewById<ImageView>(R.id.iv_pic)
        val nicknameView = itemView.findViewById<TextView>(R.id.txt_nickname)
        val genderImage = itemView.findViewById<ImageView>(R.id.iv_gender)
        val profileView = itemView.findViewById<TextView>(R.id.txt_profile)
        val hitsView = itemView.findViewById<TextView>(R.id.txt_hits)
        val recommendsView = itemView.findViewById<TextView>(R.id.txt_recommends)
        val timeView = itemView.findViewById<TextView>(R.id.txt_time)
        val commentsView = itemView.findViewById<TextView>(R.id.txt_comments)
        val bestPointView = itemView.findViewById<TextView>(R.id.txt_best_point)
        /**
         * Set from bestInfo on each bind and read by the click listener.
         */
        var info: ZzalInfo? = null
    }
}
