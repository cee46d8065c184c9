/*
 * Configures Glide for the app: GlideUrl requests are loaded as InputStreams through an
 * OkHttp-backed loader, and defaults are set for bitmap format and cache sizes. The @GlideModule
 * annotation lets Glide's annotation processor pick up this class. Manifest parsing is off, so
 * Glide does not look for modules declared in the manifest.
 */
package com.velrelix

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import java.io.InputStream

@GlideModule
class MyAppGlideModule : AppGlideModule() {

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.append(GlideUrl::class.java, InputStream::class.java,
                OkHttpUrlLoader.Factory())
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        builder
                .setDefaultRequestOptions(RequestOptions().format(DecodeFormat.PREFER_RGB_565))
                .setMemoryCache(LruResourceCache(20 * 1024 * 1024.toLong()))
                .setDiskCache(InternalCacheDiskCacheFactory(context, 500 * 1024 * 1024.toLong()))
    }

    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

}
