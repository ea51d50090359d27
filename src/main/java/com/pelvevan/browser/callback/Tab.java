package com.pelvevan.browser.callback;

import android.graphics.Bitmap;

/**
 * One browser tab as TabManager and TabListPanel see it. Only the selected tab is active.
 */
public interface Tab {
    int getId();

    void setId(int id);

    void activate();

    void deactivate();

    void destroy();

    boolean isSelected();

    String getTitle();

    String getUrl();

    Bitmap getIcon();
}
