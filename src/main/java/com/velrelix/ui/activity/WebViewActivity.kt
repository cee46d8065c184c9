/*
 * Shows one web page inside this activity. onCreate reads a URL from the launching intent's
 * "GIFURL" extra, URL-decodes it, sets the WebView up for zoom, JavaScript and no caching, then
 * loads it. Links followed afterwards are routed back into the same view by UrlWebViewClient, and
 * onDestroy clears the view's cache.
 */
package com.velrelix.ui.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.mntwon.viewting.R
import java.net.URLDecoder

class WebViewActivity : AppCompatActivity() {
    lateinit var mWebview: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // FLAG_SECURE blocks screenshots and hides the window contents in the recent-apps preview.
        this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        var url: String? = intent.getStringExtra("GIFURL")
        // If decoding throws, the error is only printed and url keeps its raw value, so loading
        // still goes ahead; for example "a%2Fb" decodes to "a/b".
        try {
            url = URLDecoder.decode(url,"utf-8")
        }catch (e:Exception){
            e.printStackTrace()
        }

        mWebview = findViewById(R.id.webview)
        mWebview.setWebChromeClient(ChromeClient())
        mWebview.getSettings().setBuiltInZoomControls(true)
        mWebview.setVerticalScrollbarOverlay(true)
        mWebview.setWebViewClient(UrlWebViewClient())

        val settings: WebSettings = mWebview.getSettings()
        // Overview mode with a wide viewport zooms the page out to fit the screen width when it
        // first loads.
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setJavaScriptEnabled(true)
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND)
        settings.setSupportZoom(true)
        settings.setBuiltInZoomControls(true)
        settings.setDisplayZoomControls(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setSupportMultipleWindows(false)
        settings.setLoadsImagesAutomatically(true)
        settings.setUseWideViewPort(true)

        // LOAD_NO_CACHE makes every request go to the network instead of reading cached copies.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        mWebview.loadUrl(url)

        Toast.makeText(this, R.string.moment_image_click, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        mWebview.clearCache(true)
        mWebview.freeMemory()
    }

    /**
     * Adds nothing, so the default WebChromeClient behaviour applies.
     */
    class ChromeClient : WebChromeClient()

    inner class UrlWebViewClient(): WebViewClient() {
        // Keep every navigation inside this WebView
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            // Returning true tells the WebView the host has handled the URL, so only the loadUrl
            // above loads it.
            return true
        }
    }
}
