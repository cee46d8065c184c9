package com.velrelix

import android.content.Context
import com.bumptech.glide.Glide

/**
 * Entry to Glide with this app's request types, in place of the generated GlideApp.
 */
object GlideManagers {
    /**
     * The cast holds only while GeneratedAppGlideModuleImpl's factory builds AppRequestManager.
     * Otherwise it throws ClassCastException.
     */
    fun glideRequests(context: Context): AppRequestManager = Glide.with(context) as AppRequestManager
}
