// Stand-in for the offerwall SDK's FreePangPang web screen (the ad service can't be had here): shows an ad's
// page, or the ad server's web list ("adWeb"), in a WebView whose "app_cmd>" links run through Utils.
package com.brabelor.lib;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brabelor.http.CSyncApi;

public class FreePangPang extends Activity {
    private Utils mUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        mUtils = new Utils(this, getPackageManager(), webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!mUtils.isAppCommand(url)) return false;
                mUtils.doAlert();
                return true;
            }
        });
        setContentView(webView);

        String url = getIntent().getStringExtra(BrabelorSession.ARG_LINK_URL);
        if (url == null) {
            Uri.Builder web = Uri.parse(getIntent().getBooleanExtra("com.brabelor.test", false) ? CSyncApi.API_HOST_DEV : CSyncApi.API_HOST)
                    .buildUpon().appendPath("adWeb")
                    .appendQueryParameter("blind", getIntent().getBooleanExtra("com.brabelor.blind", false) ? "1" : "0");
            String custId = getIntent().getStringExtra("com.brabelor.cust_id");
            try {
                if (custId != null) web.appendQueryParameter("ci", AES_Util.encrypt(custId));
            } catch (Exception e) {
                LogUtil.e("Encoding Exception : " + e.getMessage());
            }
            String market = getIntent().getStringExtra("com.brabelor.market");
            if (market != null) web.appendQueryParameter("market", market);
            url = web.build().toString();
        }
        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        mUtils.destroy();
        super.onDestroy();
    }
}
