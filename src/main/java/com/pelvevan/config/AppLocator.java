/*
 * Static shortcuts to the settings and view-model factory held by BrowserApp, usable where no
 * component has been injected.
 */
package com.pelvevan.config;

import com.pelvevan.BrowserApp;
import com.pelvevan.data.settings.AppConfig;

public class AppLocator {

    public static AppConfig getSettings() {
        return BrowserApp.getSettings();
    }

    public static ViewModelFactory getViewModelFactory() {
        return BrowserApp.getAppComponent().getViewModelFactory();
    }
}
