/*
 * Each page is a bare ImageView that also serves as the page's key object, so isViewFromObject
 * compares identity and destroyItem removes that same view.
 */
package com.velrelix.ui.adapter

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velrelix.AppConfig

/**
 * Pages of mask overlays for the local preview; page 0 shows mask 1, as in MaskAdapter.
 */
class MaskPagerAdapter(private val mContext: Context) : PagerAdapter() {

    override fun getCount(): Int {
        // Entry 0 of the mask drawables means "no mask" and gets no page, so four entries give
        // three pages.
        return AppConfig.getAssetMaskResIds().size - 1
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = ImageView(mContext)
        // Page p shows entry p + 1, so page 0 shows mask 1.
        view.setImageResource(AppConfig.getAssetMaskResIds()[position + 1])
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
