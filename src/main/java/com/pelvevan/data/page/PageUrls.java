package com.pelvevan.data.page;

import android.content.Context;

import com.pelvevan.task.HomePageUtils;

/**
 * Tells the browser's own pages (the blank page, the home page, pages bundled with the app) from web pages.
 */
public class PageUrls {

    public static boolean isInternalUrl(Context context, String url) {
        return url == null || url.isEmpty() || url.startsWith("about:") || url.startsWith("file:///android_asset/")
                || HomePageUtils.isHomepage(context, url);
    }
}
