/*
 * Sets up the process: crash reporting first, then the Dagger graph, then activity tracking and
 * the Facebook SDK. setUpDependencies builds the AppComponent, injects the three fields, and
 * copies the service and client into companion properties so code without injection access can
 * reach them. Those companion lateinit properties throw if they are read before onCreate has run
 * setUpDependencies. Crashlytics starts before the graph is built, so it is already active while
 * injection runs.
 */
package com.velrelix

import android.app.Application
import android.content.Context
import android.support.multidex.MultiDex
import com.crashlytics.android.Crashlytics
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.velrelix.data.http.HttpService
import com.velrelix.di.AppModule
import com.velrelix.di.component.AppComponent
import com.velrelix.di.component.AppComponentImpl
import com.velrelix.helper.ActivityLifecycleTracker
import com.velrelix.xmpp.XmppManager
import io.fabric.sdk.android.Fabric
import javax.inject.Inject
import okhttp3.OkHttpClient

class MyApplication : Application() {

    @Inject
    lateinit var service: HttpService
    @Inject
    lateinit
    var okhttpClient: OkHttpClient
    @Inject
    lateinit
    var xmpp: XmppManager

    companion object {
        lateinit var graph: AppComponent
        lateinit var HttpService: HttpService
        lateinit var HttpClient: OkHttpClient
    }

    private fun setUpDependencies() {
        graph = AppComponentImpl
                .builder()
                .appModule(AppModule(this))
                .build()
        graph.inject(this)
        HttpService = service
        HttpClient = okhttpClient
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load on
        // devices without native multidex support.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()

        Fabric.with(Fabric.Builder(this)
                .kits(Crashlytics())
                .build())

        setUpDependencies()

        registerActivityLifecycleCallbacks(ActivityLifecycleTracker())

        FacebookSdk.sdkInitialize(applicationContext, null)
        AppEventsLogger.activateApp(this)
    }

}
