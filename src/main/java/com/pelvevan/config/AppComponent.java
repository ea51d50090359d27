package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.model.config.AppConfig;
import com.pelvevan.model.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.a;

/**
 * Implemented by DaggerAppComponent. InjectorComponent and ViewInjectorComponent pull their
 * objects through these getters.
 */
public interface AppComponent {

    SiteManager getHttpClient();

    ViewModelFactory getViewModelFactory();

    a getPageCache();

    AppConfig getSettings();

    BookmarkDatabase getDatabase();

    ScriptPointerManager getRepository();

}
