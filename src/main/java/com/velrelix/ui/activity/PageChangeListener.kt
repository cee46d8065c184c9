/*
 * Writes the mask number, one more than the pager position, into MyInfo on both scroll and
 * selection; position 0 gives mask 1.
 */
package com.velrelix.ui.activity

import android.support.v4.view.ViewPager

import com.velrelix.data.model.MyInfo

class PageChangeListener : ViewPager.OnPageChangeListener {
  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    MyInfo.mask = position + 1
  }

  override fun onPageSelected(position: Int) {
    MyInfo.mask = position + 1
  }

  override fun onPageScrollStateChanged(state: Int) {
  }
}
