package com.velrelix.helper

import android.support.v4.app.Fragment
import android.view.View

/**
 * The fragment's root view; support-fragment 28 has no requireView(), which the fragments call.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")
