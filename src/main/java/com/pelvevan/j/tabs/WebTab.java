package com.pelvevan.j.tabs;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pelvevan.browser.callback.Tab;
import com.pelvevan.j.tabstate.BundleTabInfo;
import com.pelvevan.j.tabstate.HasUrl;
import com.pelvevan.j.webview.WebViewController;

/**
 * A tab over one WebViewController. Only the selected tab holds a live web view, shown in the
 * container; an unselected tab keeps its page in the controller's saved state.
 */
public class WebTab implements Tab {
    private final ViewGroup container;
    private final WebViewController controller;
    private int id;
    private boolean selected;
    private String url;
    private String title;

    public WebTab(ViewGroup container, HasUrl source, WebViewController.Listener listener) {
        this.container = container;
        this.controller = new WebViewController(container.getContext()).setListener(listener);
        this.url = source.getUrl();
        if (source instanceof BundleTabInfo) {
            controller.setState(((BundleTabInfo) source).getBundle());
            title = ((BundleTabInfo) source).getTitle();
        }
    }

    public WebView getWebView() {
        return controller.getWebView();
    }

    /**
     * The controller's state with the URL and title, which restore the tab even if it never
     * had a web view.
     */
    public Bundle getState() {
        Bundle state = new Bundle(controller.getState());
        state.putString("URL", getUrl());
        state.putString("TITLE", getTitle());
        return state;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public void activate() {
        selected = true;
        // A controller with nothing saved yields a blank view, so the tab's first page loads here.
        boolean fresh = controller.getState().isEmpty();
        controller.attach();
        WebView view = controller.getWebView();
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (fresh && url != null) {
            view.loadUrl(url);
        }
    }

    @Override
    public void deactivate() {
        selected = false;
        WebView view = controller.getWebView();
        if (view != null) {
            url = getUrl();
            title = getTitle();
            container.removeView(view);
        }
        controller.suspend();
    }

    @Override
    public void destroy() {
        selected = false;
        container.removeView(controller.getWebView());
        controller.release();
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public String getTitle() {
        WebView view = controller.getWebView();
        return view != null && view.getTitle() != null ? view.getTitle() : title;
    }

    @Override
    public String getUrl() {
        WebView view = controller.getWebView();
        return view != null && view.getUrl() != null ? view.getUrl() : url;
    }

    @Override
    public Bitmap getIcon() {
        WebView view = controller.getWebView();
        return view != null ? view.getFavicon() : null;
    }
}
