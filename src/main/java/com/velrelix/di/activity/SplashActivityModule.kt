/*
 * Concrete activity module for SplashActivity, inheriting the base module's Context binding
 * unchanged.
 */
package com.velrelix.di.activity

import com.velrelix.di.BaseActivityModule
import com.velrelix.ui.activity.SplashActivity
import dagger.Module

@Module
class SplashActivityModule(activity: SplashActivity) : BaseActivityModule(activity)
