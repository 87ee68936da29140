/*
 * Opens the page given by the intent's "url" extra in a WebView, under a toolbar titled by the
 * "title" extra and showing a back-arrow icon.
 */
package com.pribevel.wechatrestore.ui.activities;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pribevel.wechatrestore.ui.BaseActivity;
import com.pribevel.wechatrestore.ui.R;

public class WebViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        super.initView();
        setToolbarTitle(getIntent().getStringExtra("title"))
                .setToolbarLeftIcon(R.drawable.ic_arrow_back_white);
        WebView webView = findViewById(R.id.webView);
        // A plain WebViewClient makes this WebView load the links tapped inside it, instead of
        // passing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
