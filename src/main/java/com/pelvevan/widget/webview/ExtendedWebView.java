/*
 * Keeps a map of extra request headers that the two setters add to or remove from, and sends
 * loadUrl(String) through loadUrl(url, headers) whenever that map holds an entry; the colour field
 * is only stored for callers to read back.
 */
package com.pelvevan.widget.webview;

import android.content.Context;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The browser's web view: remembers the page colour and sends the Do Not Track and Save-Data
 * headers with the pages it loads.
 */
public class ExtendedWebView extends WebView {
    /**
     * Holds at most the DNT and Save-Data entries, since those are the only names the setters
     * pass.
     */
    private final Map<String, String> headers = new HashMap<>();
    private int webColor;

    public ExtendedWebView(Context context) {
        super(context);
    }

    public int getWebColor() {
        return webColor;
    }

    public void setWebColor(int color) {
        this.webColor = color;
    }

    public void setDoNotTrack(boolean enabled) {
        setHeader("DNT", enabled ? "1" : null);
    }

    public void setSaveData(boolean enabled) {
        setHeader("Save-Data", enabled ? "on" : null);
    }

    /**
     * A null value removes the header, so a disabled setting sends no header at all rather than an
     * empty or zero value.
     */
    private void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    @Override
    public void loadUrl(String url) {
        // With no headers set, the plain single-argument load is used.
        if (headers.isEmpty()) {
            super.loadUrl(url);
        } else {
            super.loadUrl(url, headers);
        }
    }
}
