package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.model.config.AppConfig;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Each get() fetches the context and settings, then calls AppModule.providePageCache again, which
 * hands g to ThreadHelper again. Any reuse is up to whatever wraps this provider.
 */
public final class PageCacheProvider implements Provider<e.c.a.a> {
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
  public e.c.a.a get() {
    return providePageCache(module, contextProvider.get(), settingsProvider.get());
  }

  public static PageCacheProvider create(AppModule module, Provider<Context> contextProvider,
      Provider<AppConfig> settingsProvider) {
    return new PageCacheProvider(module, contextProvider, settingsProvider);
  }

  public static e.c.a.a providePageCache(AppModule instance, Context context,
      AppConfig settings) {
    // The module's return type must stay assignable to e.c.a.a.
    e.c.a.a pageCache = instance.providePageCache(context, settings);
    Preconditions.checkNotNull(pageCache, "Cannot return null from a non-@Nullable @Provides method");
    return pageCache;
  }
}
