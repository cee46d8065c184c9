/*
 * Gives any Context the shared AppDatabaseHelper, looked up through the application context.
 */
package com.velrelix.data.cache

import android.content.Context

fun Context.getCache(): AppDatabaseHelper {
    return AppDatabaseHelper.getInstance(applicationContext)
}
