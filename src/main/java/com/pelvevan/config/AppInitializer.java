/*
 * Startup hook that applies stored browser preferences through BrowserConfig, using the given
 * Context.
 */
package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.m.browser.site.BrowserConfig;

public class AppInitializer {

    public static void initialize(Context context) {
        BrowserConfig.applyPreferences(context);
    }
}
