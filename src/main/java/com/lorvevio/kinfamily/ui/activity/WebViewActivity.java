package com.lorvevio.kinfamily.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorvevio.kinfamily.R;
import com.lorvevio.kinfamily.utils.Constants;

/**
 * Shows the web page whose URL comes in the extra Constants.WEB_URL.
 */
public class WebViewActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setupBackToolbar();
        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(Constants.WEB_URL));
    }
}
