package com.pelvevan.j.callback;

import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes one web view's progress, window and full-screen video requests to the host's
 * BrowserCallbacks.
 */
public class BrowserChromeClient extends WebChromeClient {
    private final BrowserCallbacks callbacks;

    public BrowserChromeClient(BrowserCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        callbacks.onProgressChanged(newProgress);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        callbacks.onCreateWindow(view, isDialog, resultMsg);
        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {
        callbacks.onCloseWindow();
    }

    /**
     * A full-screen video shows in landscape; a null view tells the host it has ended.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        callbacks.onShowCustomView(view, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, callback);
    }

    @Override
    public void onHideCustomView() {
        callbacks.onShowCustomView(null, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, null);
    }
}
