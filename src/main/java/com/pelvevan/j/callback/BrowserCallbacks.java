/*
 * Declares what a browser host supplies to web view code. Through it the host hears of page
 * starts, progress and status, new or closed windows, downloads, file choosers, custom views,
 * pausing and resuming, and touches. It also answers questions such as whether a URL is blocked,
 * whether back navigation is possible, or whether private mode is on. The host further provides
 * its Activity, a video poster, fullscreen and progress control, and optional responses for
 * intercepted requests.
 */
package com.pelvevan.j.callback;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface BrowserCallbacks {
    boolean canGoBack(WebView webView);
    boolean isBlockedUrl(String url);
    void onCloseWindow();
    void onCreateWindow(WebView webView, boolean isDialog, Message msg);
    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
    void onExternalOpen(String url);
    void onLoadUrl(String url, String title);
    void onPageStarted(WebView webView, String url);
    void onPauseView(WebView webView);
    void onProgressChanged(int progress);
    void onResumeView(WebView webView);
    void onSaveUrl(String url, String title);
    void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback);
    void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams);
    void onStatusChanged(int status);
    boolean onTouch(View view, MotionEvent motionEvent);
    void openFileChooser(ValueCallback<Uri> callback);
    Object getVideoPoster();
    void setFullscreen(boolean enabled);
    Activity getActivity();
    void setProgress(int progress);
    boolean isPrivateMode();
    WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, String scheme, String url);
}
