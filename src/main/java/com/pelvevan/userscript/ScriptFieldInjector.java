/*
 * Sets ScriptListFragment's package-private repository, settings and pointer-manager fields, one
 * static setter per field; each stores its argument as given, null included, replacing any earlier
 * value.
 */
package com.pelvevan.userscript;

import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;

public final class ScriptFieldInjector {

    public static void injectRepository(ScriptListFragment instance, BookmarkDatabase repository) {
        instance.repository = repository;
    }

    public static void injectSettings(ScriptListFragment instance, AppConfig settings) {
        instance.settings = settings;
    }

    public static void injectPointerManager(ScriptListFragment instance, ScriptPointerManager pointerManager) {
        instance.pointerManager = pointerManager;
    }
}
