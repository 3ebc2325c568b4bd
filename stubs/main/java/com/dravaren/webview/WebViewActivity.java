/*
 * Stand-in for the platform library's web view activity (com.dravaren.webview), which cannot be
 * had: it shows the page that its "START_URL" extra names in a WebView.
 */
package com.dravaren.webview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class WebViewActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        setContentView(view);
        view.loadUrl(getIntent().getStringExtra("START_URL"));
    }
}
