/*
 * Shows three guide images in a looping pager that scrolls by itself and has a circle indicator.
 * The user leaves for MainActivity either from the start button on the last page or with the back
 * key. The adapter inflates one page per position, adds it to the pager and returns that same view
 * as the page key. isViewFromObject checks that key by identity. Both exits start MainActivity and
 * finish this activity, so it does not stay on the back stack.
 */
package com.velrelix.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.mntwon.viewting.R
import com.viewpagerindicator.CirclePageIndicator
import com.velrelix.helper.looppager.LoopViewPager

class IntroActivity : AppCompatActivity() {
    /**
     * List order is page order, and getCount takes its size.
     */
    private val guideImages = listOf(
            R.drawable.guide1,
            R.drawable.guide2,
            R.drawable.guide3)


    /**
     * Created on first use; the application context is used only for the inflater.
     */
    private val mPagerAdapter: PagerAdapter by lazy {
        PagerAdapterImpl(this.applicationContext)
    }


    private inner class PagerAdapterImpl(context: Context) : PagerAdapter() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            return guideImages.size
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        /**
         * Removes the view that instantiateItem returned as the key for this page.
         */
        override fun destroyItem(pager: View, position: Int, view: Any) {
            (pager as ViewPager).removeView(view as View?)
        }

        override fun instantiateItem(pager: View, position: Int): Any {
            // Inflated without a parent because the view is added to the pager below.
            val v = inflater.inflate(R.layout.item_intro, null)
            v.findViewById<ImageView>(R.id.imageView).setImageResource(guideImages[position])

            v.findViewById<LinearLayout>(R.id.ll).run {

                v.findViewById<Button>(R.id.btnStart).setOnClickListener {
                    val intent = Intent(this@IntroActivity, MainActivity::class.java)
                    this@IntroActivity.startActivity(intent)

                    this@IntroActivity.finish()
                }

                // Index 2 is the last of the three guide images, so changing the list means
                // changing this number too.
                visibility = if (position == 2) View.VISIBLE else View.GONE
            }

            (pager as ViewPager).addView(v, 0)
            return v
        }

        override fun restoreState(state: Parcelable?, loader: ClassLoader?) {}

        override fun startUpdate(container: View) {}

        /**
         * Returning null saves no adapter state, and restoreState ignores what it receives.
         */
        override fun saveState(): Parcelable? {
            return null
        }

        override fun finishUpdate(container: View) {}

    }

    private fun setupPager() {
        findViewById<LoopViewPager>(R.id.pager).adapter = this.mPagerAdapter
        // The indicator follows the same pager instance that gets the adapter.
        findViewById<CirclePageIndicator>(R.id.viewflow_indicator).setViewPager(findViewById<LoopViewPager>(R.id.pager))
        findViewById<LoopViewPager>(R.id.pager).startAutoScrollAt(5000)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        setupPager()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back opens MainActivity instead of only closing the intro; every other key goes to the
        // default handling.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(this@IntroActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
            true
        } else super.onKeyDown(keyCode, event)

    }

}
