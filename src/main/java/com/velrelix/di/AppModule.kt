/*
 * Dagger module bound to the application instance. It supplies that instance as the app-wide
 * Context and builds an XmppManager from AppConfig's chat host, chat port and conference host.
 * Both bindings are @Singleton, so the component hands out the same objects each time.
 */
package com.velrelix.di

import android.content.Context
import com.velrelix.AppConfig
import com.velrelix.MyApplication
import com.velrelix.xmpp.XmppManager
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule(private val app: MyApplication) {

    @Provides
    @Singleton
    fun provideContext(): Context {
        return app
    }

    @Provides
    @Singleton
    fun provideXmppClient(context: Context): XmppManager {
        return XmppManager(context, AppConfig.instance.chatHost
                , AppConfig.instance.chatPort, AppConfig.instance.conferenceHost)
    }

}
