package com.velrelix.ui.activity

import android.support.v4.view.ViewPager

import com.velrelix.data.model.MyInfo

/**
 * Sets the current mask from the page shown; page 0 is mask 1.
 */
class PageChangeListener : ViewPager.OnPageChangeListener {
  override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {
    MyInfo.mask = arg0 + 1
  }

  override fun onPageSelected(arg0: Int) {
    MyInfo.mask = arg0 + 1
  }

  override fun onPageScrollStateChanged(page: Int) {
  }
}
