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
     * Taking an Application keeps one process-wide context rather than one tied to an Activity's
     * lifetime.
     */
    public AppModule(Application globalContext) {
        this.context = globalContext;
    }

    public Context getContext() {
        return context;
    }

    /**
     * l(false) is applied before g is handed to ThreadHelper.executeOnCachedThread. The two filter
     * paths are built from custom.txt and subscribed.txt.
     */
    public AdBlocker providePageCache(Context context, AppConfig settings) {
        AdBlocker pageCache = AdBlocker.create(context,
                FileUtils.getFiltersFilePath(context, "custom.txt"),
                FileUtils.getFiltersFilePath(context, "subscribed.txt"),
                settings.isAdblockFeatureEnabled());
        pageCache.setDebug(false);
        ThreadHelper.executeOnCachedThread(pageCache::load);
        return pageCache;
    }

    SiteManager provideHttpClient(Context context) {
        return new SiteManager(new SitePreferences(context));
    }

    BookmarkDatabase provideDatabase(Context context) {
        return BookmarkDatabase.getInstance(context);
    }

    public AppConfig provideSettings(Context context) {
        return AppConfig.getInstance(context);
    }

    /**
     * reloadPointers runs before the object is returned, so consumers receive it already loaded.
     */
    public ScriptPointerManager provideRepository(BookmarkDatabase database, AppConfig settings) {
        ScriptPointerManager repository = new ScriptPointerManager(database, settings);
        repository.reloadPointers();
        return repository;
    }

}
