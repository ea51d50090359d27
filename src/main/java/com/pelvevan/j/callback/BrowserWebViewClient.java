package com.pelvevan.j.callback;

import android.graphics.Bitmap;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Passes one web view's page events to the host's BrowserCallbacks. Requests are checked against
 * the page that was started last, which is the initiator of the page's own requests.
 */
public class BrowserWebViewClient extends WebViewClient {
    private final BrowserCallbacks callbacks;
    private volatile String pageUrl;

    public BrowserWebViewClient(BrowserCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        pageUrl = url;
        callbacks.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String title = view.getTitle();
        callbacks.onLoadUrl(url, title);
        if (!callbacks.isPrivateMode()) {
            callbacks.onSaveUrl(url, title);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return callbacks.shouldInterceptRequest(view, request, request.getUrl().getScheme(), pageUrl);
    }

    /**
     * Links that no web view can show (mail, phone, app schemes) go to other apps.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isDataUrl(url) || URLUtil.isAboutUrl(url)) {
            return false;
        }
        callbacks.onExternalOpen(url);
        return true;
    }
}
