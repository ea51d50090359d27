package com.pelvevan.j.callback;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Passes one web view's progress, window, file input and full-screen video requests to the host's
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

    /**
     * A new window to the address of the link under the touch opens, unless the filters block
     * that address.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView.HitTestResult hit = view.getHitTestResult();
        if (hit != null && hit.getExtra() != null && callbacks.isBlockedUrl(hit.getExtra())) {
            return false;
        }
        callbacks.onCreateWindow(view, isDialog, resultMsg);
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        callbacks.onShowFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    /**
     * What older web views call for a page's file input.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        callbacks.openFileChooser(uploadMsg);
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
