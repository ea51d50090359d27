/*
 * Builds the app-wide objects from the Application context it keeps: settings, bookmark database,
 * site manager, ad blocker and script pointer manager. The provider classes call these methods
 * with the context and with objects from other providers. As a result, settings must exist before
 * the ad blocker, and the database and settings must exist before the script pointer manager.
 */
package com.pelvevan.config;

import android.app.Application;
import android.content.Context;

import com.pelvevan.file.FileUtils;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.m.browser.site.SitePreferences;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

public class AppModule {

    private final Context context;

    /**
     * The parameter type is Application, so the stored context is the process-wide one and never
     * an Activity.
     */
    public AppModule(Application globalContext) {
        this.context = globalContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * setDebug(false) is applied before load is handed to ThreadHelper.executeOnCachedThread. The two
     * filter paths are built from custom.txt and subscribed.txt.
     */
    public AdBlocker provideAdBlocker(Context context, AppConfig settings) {
        AdBlocker adBlocker = AdBlocker.create(context,
                FileUtils.getFiltersFilePath(context, "custom.txt"),
                FileUtils.getFiltersFilePath(context, "subscribed.txt"),
                settings.isElementHidingEnabled());
        adBlocker.setDebug(false);
        // Only a method reference to load is passed on; when it runs is up to ThreadHelper, not
        // this method.
        ThreadHelper.executeOnCachedThread(adBlocker::load);
        return adBlocker;
    }

    /**
     * Unlike settings and database, which come from getInstance, this makes a new SiteManager and
     * SitePreferences on every call; DaggerAppComponent keeps the first one.
     */
    SiteManager provideSiteManager(Context context) {
        return new SiteManager(new SitePreferences(context));
    }

    BookmarkDatabase provideDatabase(Context context) {
        return BookmarkDatabase.getInstance(context);
    }

    public AppConfig provideSettings(Context context) {
        return AppConfig.getInstance(context);
    }

    public ScriptPointerManager provideScriptPointerManager(BookmarkDatabase database, AppConfig settings) {
        ScriptPointerManager scriptPointerManager = new ScriptPointerManager(database, settings);
        // reloadPointers runs once here, before any caller receives the manager.
        scriptPointerManager.reloadPointers();
        return scriptPointerManager;
    }

}
