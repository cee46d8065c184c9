/*
 * Concrete Dagger module for a BaseActivity, inheriting the base module's Context binding.
 */
package com.velrelix.di.activity

import com.velrelix.di.BaseActivityModule
import com.velrelix.ui.activity.BaseActivity
import dagger.Module

@Module
class MainActivityModule(activity: BaseActivity) : BaseActivityModule(activity)
