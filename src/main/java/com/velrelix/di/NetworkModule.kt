/*
 * Builds the HTTP stack as singletons in dependency order. The app class number and Context feed
 * the HeaderInterceptor, which goes into the OkHttpClient, which backs the Retrofit instance that
 * creates HttpService. Context is not provided here, so another module in the same component, such
 * as AppModule, must supply it.
 */
package com.velrelix.di

import android.content.Context
import com.velrelix.data.http.HeaderInterceptor
import com.velrelix.data.http.HttpService
import com.velrelix.helper.CommonUtil
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
class NetworkModule {

    @Provides
    @Singleton
    fun provideAppClass(): Int {
        return 0
    }

    @Provides
    @Singleton
    fun provideHttpService(retrofit: Retrofit): HttpService {
        return retrofit.create(HttpService::class.java)
    }

    @Provides
    @Singleton
    fun provideHeaderInterceptor(context: Context, appClass: Int): HeaderInterceptor {
        // These values are read once, when the singleton interceptor is created. A later change to
        // the locale or app version is picked up only when the graph is rebuilt.
        val packageName = context.packageName
        val code = CommonUtil.getAppVersionCode(context)
        val name = CommonUtil.getAppVersionName(context)
        val authorData = CommonUtil.getDeviceHash(context)
        val isKorean = CommonUtil.isKorean(context)
        return HeaderInterceptor(appClass, packageName, code, name, authorData, isKorean)
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(interceptor: HeaderInterceptor): OkHttpClient {
        // Connect, read and write each time out after 60 seconds. The header interceptor is added
        // first, so requests already carry the added headers when they reach the logging
        // interceptor.
        val client = OkHttpClient().newBuilder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(interceptor)
        // At Level.NONE the logging interceptor passes requests through without logging anything.
        // Raising the level would also log the added headers, including App-x-authorization.
        val logging = HttpLoggingInterceptor()
            .setLevel(HttpLoggingInterceptor.Level.NONE)
        return client.addInterceptor(logging).build()
    }

    @Provides
    @Singleton
    fun provideRetrofit(httpClient: OkHttpClient): Retrofit {
        // Retrofit rejects a base URL that does not end in "/". The Gson converter parses response
        // bodies into the model classes above.
        return Retrofit.Builder()
                .baseUrl(CommonUtil.getServerUrl())
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
    }

}
