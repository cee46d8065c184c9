/*
 * Implements press-back-twice-to-exit: handleBackPress shows a toast and returns false on a press
 * more than 2000 ms after the last recorded one, and returns true, cancelling that toast, on a
 * press within that window.
 */
package com.velrelix.helper

import android.app.Activity
import android.widget.Toast

class BackExitToast(private val activity: Activity) {
    private var toast: Toast? = null
    private var lastPressTime: Long = 0

    private fun showToast() {
        toast = Toast.makeText(activity, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT)
        toast!!.show()
    }

    fun handleBackPress(): Boolean {
        var stopRequired = false
        if (System.currentTimeMillis() > lastPressTime + 2000) {
            // Only the press that shows the toast records a time, so the 2000 ms window is
            // measured from that press.
            lastPressTime = System.currentTimeMillis()
            showToast()
            stopRequired = false
        } else {
            if (System.currentTimeMillis() <= lastPressTime + 2000) {
                toast!!.cancel()
            }
            stopRequired = true
        }
        return stopRequired
    }
}
