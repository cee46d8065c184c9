/*
 * Abstract Dagger base for activity modules. It supplies the activity's base context, not the
 * activity itself, as Context. The binding is unscoped, so the method runs on each request.
 */
package com.velrelix.di

import android.content.Context
import android.support.v4.app.FragmentActivity
import dagger.Module
import dagger.Provides

@Module
abstract class BaseActivityModule(private val activity: FragmentActivity) {

    @Provides
    fun provideContext(): Context {
        return activity.baseContext
    }

}
