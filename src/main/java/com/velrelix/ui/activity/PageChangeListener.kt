package com.velrelix.ui.activity

import android.support.v4.h.u

import com.velrelix.data.model.MyInfo

/**
 * Sets the current mask from the page shown; page 0 is mask 1.
 */
class PageChangeListener : u.f {
  override fun a(arg0: Int, arg1: Float, arg2: Int) {
    MyInfo.instance.mask = arg0 + 1
  }

  override fun a(arg0: Int) {
    MyInfo.instance.mask = arg0 + 1
  }

  override fun b(page: Int) {
  }
}
