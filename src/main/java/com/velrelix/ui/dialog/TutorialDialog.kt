/*
 * Shows a full-screen dialog with a transparent background that pages through three guide images.
 * onViewCreated attaches an IntroPagerAdapter to the popup_intro pager and binds the page
 * indicator to that pager. The adapter is built lazily from the fragment's context. It creates one
 * item_intro view per page showing that position's image, and removes the view again when the
 * pager drops the page.
 */
package com.velrelix.ui.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.DialogFragment
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager

import com.mntwon.viewting.R
import kotlinx.android.synthetic.main.item_intro.view.*
import kotlinx.android.synthetic.main.popup_intro.*

class TutorialDialog : DialogFragment() {
    // Page order and page count both come from this list, so adding a drawable adds a page.
    private val pageImages = listOf(
            R.drawable.guide1,
            R.drawable.guide2,
            R.drawable.guide3)

    // Created on first use in setupPager, once the fragment has a context; a null context at that
    // point throws.
    private val mPagerAdapter: PagerAdapter by lazy { IntroPagerAdapter(context!!) }

    private fun setupPager() {
        pager.adapter = mPagerAdapter
        viewflow_indicator.setViewPager(pager)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        return View.inflate(activity, R.layout.popup_intro, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val params = dialog.window.attributes
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            // Unlike HistoryDialog, the window fills the screen in both directions.
            params.height = WindowManager.LayoutParams.MATCH_PARENT
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupPager()
    }

    private inner class IntroPagerAdapter(c: Context) : PagerAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(c)

        override fun getCount(): Int {
            return pageImages.size
        }

        override fun startUpdate(container: View) {

        }

        override fun finishUpdate(container: View) {

        }

        /**
         * Each page inflates a fresh item_intro, shows pageImages[i] and hides its ll container;
         * the returned view is the object the pager later hands to destroyItem.
         */
        override fun instantiateItem(pager: View, i: Int): Any {
            val view = inflater.inflate(R.layout.item_intro, null)!!
            view.imageView.setImageResource(pageImages.get(i))
            val layout = view.ll
            (pager as ViewPager).addView(view, 0)
            layout.visibility = View.GONE
            return view
        }

        override fun destroyItem(pager: View, i: Int, view: Any) {
            (pager as ViewPager).removeView(view as View)
        }

        override fun isViewFromObject(pager: View, obj: Any): Boolean {
            return pager === obj
        }

        override fun restoreState(parcelable: Parcelable?, loader: ClassLoader?) {

        }

        /**
         * No pager state is saved, and restoreState ignores whatever it is given.
         */
        override fun saveState(): Parcelable? {
            return null
        }
    }

    companion object {

        fun newInstance(): TutorialDialog {
            val dialog = TutorialDialog()
            return dialog
        }
    }
}
