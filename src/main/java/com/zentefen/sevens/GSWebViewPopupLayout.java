/*
 * Builds a full-size, JavaScript-enabled web view with a close button pinned to the top-right
 * corner. Callers either load a URL into it or hand it to a page's new-window request, and in both
 * cases they supply the close handler.
 */
package com.zentefen.sevens;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zentefen.sevens.android.R;

/**
 * A popup over the store page: a web view with a close button.
 */
public class GSWebViewPopupLayout extends RelativeLayout {

    private WebView mWebView;

    private Button mCloseButton;

    public GSWebViewPopupLayout(Context context) {
        super(context);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The default WebViewClient makes links load inside this web view instead of being passed
        // to another app.
        mWebView.setWebViewClient(new WebViewClient());
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the web view, so it is drawn above it.
        mCloseButton = new Button(context);
        mCloseButton.setText(R.string.zentefen_popup_close);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_TOP);
        params.addRule(ALIGN_PARENT_RIGHT);
        addView(mCloseButton, params);
    }

    public void setWebViewURL(String url, OnClickListener onClose) {
        // Each call replaces the previous close listener, so the button runs only the latest
        // handler.
        mCloseButton.setOnClickListener(onClose);
        mWebView.loadUrl(url);
    }

    // Hands this popup's web view to the page's new window.
    public void setWebViewTransport(WebView.WebViewTransport transport, OnClickListener onClose) {
        mCloseButton.setOnClickListener(onClose);
        transport.setWebView(mWebView);
    }
}
