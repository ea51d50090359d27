/*
 * Wraps a saved tab state bundle, reading its "URL" and "TITLE" strings once at construction (null
 * when a key is absent) and keeping the bundle for restoring the tab.
 */
package com.pelvevan.j.tabstate;

import android.os.Bundle;

public class BundleTabInfo implements HasUrl {
    private final String url;
    private final String title;
    private final Bundle bundle;

    public BundleTabInfo(Bundle bundle) {
        this.bundle = bundle;
        this.url = this.bundle.getString("URL", null);
        this.title = this.bundle.getString("TITLE", null);
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    public Bundle getBundle() {
        return this.bundle;
    }

    public String getTitle() {
        return this.title;
    }
}
