/*
 * Adapts AppModule.provideScriptPointerManager to a Provider. Each get pulls the database and then
 * the settings from their providers, passes both to the module, and rejects a null result with
 * NullPointerException. It caches nothing itself; DaggerAppComponent wraps it in DoubleCheck, so
 * the module method and its reloadPointers run only once per component.
 */
package com.pelvevan.config;

import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import javax.inject.Provider;

import dagger.internal.Preconditions;

public final class ScriptPointerManagerProvider implements Provider<ScriptPointerManager> {
  private final AppModule module;

  private final Provider<BookmarkDatabase> databaseProvider;

  private final Provider<AppConfig> settingsProvider;

  public ScriptPointerManagerProvider(AppModule module, Provider<BookmarkDatabase> databaseProvider,
      Provider<AppConfig> settingsProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ScriptPointerManager get() {
    return provideScriptPointerManager(module, databaseProvider.get(), settingsProvider.get());
  }

  public static ScriptPointerManagerProvider create(AppModule module,
      Provider<BookmarkDatabase> databaseProvider, Provider<AppConfig> settingsProvider) {
    return new ScriptPointerManagerProvider(module, databaseProvider, settingsProvider);
  }

  /**
   * Static form that needs no provider instance and applies the same null check to objects the
   * caller already holds.
   */
  public static ScriptPointerManager provideScriptPointerManager(AppModule instance, BookmarkDatabase database,
      AppConfig settings) {
    ScriptPointerManager scriptPointerManager = instance.provideScriptPointerManager(database, settings);
    Preconditions.checkNotNull(scriptPointerManager, "Cannot return null from a non-@Nullable @Provides method");
    return scriptPointerManager;
  }
}
