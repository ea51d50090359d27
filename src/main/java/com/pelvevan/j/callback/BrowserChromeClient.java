package com.pelvevan.j.callback;

import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes one web view's progress and window requests to the host's BrowserCallbacks.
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
}
