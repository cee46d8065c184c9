/*
 * Hides the soft keyboard using the focused view's window token, or the decor view's when nothing
 * has focus; null is ignored.
 */
package com.velrelix.helper

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

object KeyboardHelper {
	fun hideKeyboard(activity: Activity?) {
		if (activity == null) return
		val view = activity.currentFocus ?: activity.window.decorView
		val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		imm.hideSoftInputFromWindow(view.windowToken, 0)
	}
}
