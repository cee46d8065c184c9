package com.velrelix.di.activity

import android.content.Context
import android.location.LocationManager
import android.support.v4.app.FragmentActivity
import com.velrelix.di.BaseActivityModule
import dagger.Module
import dagger.Provides

/**
 * Exposes the main activity's base context and the system LocationManager to its graph.
 */
@Module
class LocationModule(activity: FragmentActivity) : BaseActivityModule(activity) {

    @Provides
    fun provideLocationManager(context: Context): LocationManager {
        // The Context comes from the graph. If getSystemService returns null, the non-null cast
        // throws.
        return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }
}
