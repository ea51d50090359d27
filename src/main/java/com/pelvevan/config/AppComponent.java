/*
 * Declares the shared objects the injectors draw on: site manager, view-model factory, ad blocker,
 * settings, bookmark database and script pointer manager. DaggerAppComponent implements it.
 */
package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

public interface AppComponent {

    SiteManager getSiteManager();

    ViewModelFactory getViewModelFactory();

    AdBlocker getAdBlocker();

    AppConfig getSettings();

    BookmarkDatabase getDatabase();

    ScriptPointerManager getScriptPointerManager();

}
