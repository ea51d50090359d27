package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.data.settings.AppConfig;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Each get() fetches the context and settings, then calls AppModule.providePageCache again, which
 * hands g to ThreadHelper again. Any reuse is up to whatever wraps this provider.
 */
public final class PageCacheProvider implements Provider<app.adblock.AdBlocker> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AppConfig> settingsProvider;

  public PageCacheProvider(AppModule module, Provider<Context> contextProvider,
      Provider<AppConfig> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public app.adblock.AdBlocker get() {
    return providePageCache(module, contextProvider.get(), settingsProvider.get());
  }

  public static PageCacheProvider create(AppModule module, Provider<Context> contextProvider,
      Provider<AppConfig> settingsProvider) {
    return new PageCacheProvider(module, contextProvider, settingsProvider);
  }

  public static app.adblock.AdBlocker providePageCache(AppModule instance, Context context,
      AppConfig settings) {
    // The module's return type must stay assignable to e.c.a.a.
    app.adblock.AdBlocker pageCache = instance.providePageCache(context, settings);
    Preconditions.checkNotNull(pageCache, "Cannot return null from a non-@Nullable @Provides method");
    return pageCache;
  }
}
