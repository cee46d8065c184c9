/*
 * Ends the app by killing the current process when run.
 */
package com.velrelix.ui.activity

object ForceQuitRunnable : Runnable {
  override fun run() {
    android.os.Process.killProcess(android.os.Process.myPid())
  }
}
