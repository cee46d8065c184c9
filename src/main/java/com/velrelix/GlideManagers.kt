package com.velrelix

import android.app.Activity
import android.content.Context
import com.bumptech.glide.Glide

/**
 * Entry to Glide with this app's request types, in place of the generated GlideApp.
 */
object GlideManagers {
    fun glideManager(context: Context): Glide = Glide.get(context)

    fun glideManagerFor(activity: Activity): AppRequestManager = Glide.with(activity) as AppRequestManager

    fun glideRequests(context: Context): AppRequestManager = Glide.with(context) as AppRequestManager
}
