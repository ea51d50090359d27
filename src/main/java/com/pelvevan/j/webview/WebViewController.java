/*
 * Owns at most one ExtendedWebView plus a Bundle of its saved state, so the view can be destroyed
 * and rebuilt later. attach creates the view, lets the listener configure it and, when state
 * exists, restores the colour and history or falls back to loading the saved URL. suspend saves
 * into the bundle and destroys the view, and getState saves first whenever a view is live.
 * setState swaps in another bundle and drops any live view, so the next attach rebuilds from that
 * bundle.
 */
package com.pelvevan.j.webview;

import android.content.Context;
import android.os.Bundle;

import com.pelvevan.file.WebViewHelper;
import com.pelvevan.widget.webview.ExtendedWebView;

public class WebViewController {
    private final Context context;
    private ExtendedWebView webView = null;
    /**
     * Holds "COLOR", "URL" and whatever WebView.saveState writes; while it is empty, attach
     * creates a blank view and restores nothing.
     */
    private Bundle state = new Bundle();
    private Listener listener;

    public WebViewController(Context context) {
        this.context = context;
    }

    private ExtendedWebView createWebView() {
        ExtendedWebView webView = new ExtendedWebView(this.context);
        if (listener != null) {
            listener.onCreateWebView(webView);
        }
        return webView;
    }

    private void destroyWebView() {
        if (this.webView != null) {
            WebViewHelper.clearWebView(this.webView);
            this.webView = null;
        }
    }

    private void restoreWebView(String url) {
        if (this.webView != null) {
            // Colour 0 is used when no colour was saved.
            this.webView.setWebColor(this.state.getInt("COLOR", 0));
            // Load the URL directly when there is no saved history to restore
            if (this.webView.restoreState(this.state) == null && url != null && !url.isEmpty()) {
                this.webView.loadUrl(url);
            }
        }
    }

    private void saveWebView() {
        if (this.webView != null) {
            this.state.putInt("COLOR", this.webView.getWebColor());
            this.state.putString("URL", this.webView.getUrl());
            // Writes the back/forward history into the same bundle that already holds the colour
            // and URL keys.
            this.webView.saveState(this.state);
        }
    }

    public void attach() {
        if (this.webView == null) {
            this.webView = createWebView();
            // With empty state, onAttach is not called and nothing is loaded.
            if (!this.state.isEmpty()) {
                String url = this.state.getString("URL", null);
                if (listener != null) {
                    listener.onAttach(this.webView, url);
                }
                restoreWebView(url);
            }
        }
    }

    public void release() {
        destroyWebView();
        // Dropping the listener means a later attach builds a view without onCreateWebView or
        // onAttach callbacks.
        listener = null;
    }

    public Bundle getState() {
        if (!isReleased()) {
            saveWebView();
        }
        return this.state;
    }

    public ExtendedWebView getWebView() {
        return this.webView;
    }

    public boolean isReleased() {
        // Also true after suspend or setState, whenever no view currently exists.
        return (webView == null);
    }

    public void suspend() {
        if (this.webView != null) {
            saveWebView();
            destroyWebView();
        }
    }

    public WebViewController setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void setState(Bundle state) {
        this.state = state;
        if (!isReleased()) {
            // The live view is destroyed without being saved, so the next attach restores from the
            // new bundle.
            destroyWebView();
        }
    }

    public interface Listener {
        void onAttach(ExtendedWebView webView, String url);
        void onCreateWebView(ExtendedWebView webView);
    }
}
