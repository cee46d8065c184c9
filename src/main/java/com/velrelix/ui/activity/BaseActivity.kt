/*
 * Gives each subclassing activity an injected HttpService by building an activity subcomponent
 * around this activity during onCreate.
 */
package com.velrelix.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.velrelix.MyApplication
import com.velrelix.data.http.HttpService
import com.velrelix.di.activity.MainActivityModule
import javax.inject.Inject

/**
 * Activity 들이 상속 받아야 할 기본 클래스
 */
open abstract class BaseActivity : AppCompatActivity() {
	
	/**
	 * Assigned only in onCreate after super.onCreate, so subclasses must call super.onCreate
	 * before reading it, or the lateinit access throws.
	 */
	@Inject
	lateinit var Http: HttpService
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Http Service injection
		MyApplication.graph.createActivitySubcomponent(MainActivityModule(this)).inject(this)
	}
}
