/*
 * OkHttp interceptor that stamps each outgoing request with app-identifying headers: package,
 * class number, version code and name, an authorization value, and a language tag. All values are
 * captured at construction, so they stay fixed for the interceptor's lifetime.
 */
package com.velrelix.data.http

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val appClass: Int,
                        private val packageName: String,
                        private val versionCode: String,
                        private val versionName: String,
                        private val authorData: String,
                        private val korean: Boolean)
    : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val request = chain.request()

        // Rebuilds the URL without changing it, so the request still goes to the original address.
        val url = request.url().newBuilder().build()

        val newRequest = request.newBuilder()
            .url(url)
            .addHeader("App-package", packageName)
            .addHeader("App-class", appClass.toString())
            .addHeader("App-version-code", versionCode)
            .addHeader("App-version-name", versionName)
            .addHeader("App-x-authorization", authorData)
            .addHeader("App-lang-name", if (korean) "ko" else "en")
            .build()
        // addHeader appends, so a header of the same name already on the request is kept alongside
        // the new one.
        return chain.proceed(newRequest)
    }

}
