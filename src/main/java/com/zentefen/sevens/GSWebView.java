package com.zentefen.sevens;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

/**
 * The store's web view. While it swallows keys, key presses stop here and do not reach the game.
 */
public class GSWebView extends WebView {

    private boolean mSwallowKey = true;

    public GSWebView(Context context) {
        super(context);
    }

    public void setSwallowKey(boolean swallowKey) {
        mSwallowKey = swallowKey;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return mSwallowKey || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mSwallowKey || super.onKeyUp(keyCode, event);
    }
}
