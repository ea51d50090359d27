/*
 * Adapts AppModule.provideAdBlocker to Provider<AdBlocker>. get() fetches a Context and an
 * AppConfig at call time, not at construction, and passes them through the static
 * provideAdBlocker, which rejects a null result.
 */
package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.data.settings.AppConfig;

import app.adblock.AdBlocker;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Each get() fetches the context and settings, then calls AppModule.provideAdBlocker again, which
 * hands load to ThreadHelper again. Any reuse is up to whatever wraps this provider.
 */
public final class AdBlockerProvider implements Provider<AdBlocker> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<AppConfig> settingsProvider;

  public AdBlockerProvider(AppModule module, Provider<Context> contextProvider,
      Provider<AppConfig> settingsProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public AdBlocker get() {
    return provideAdBlocker(module, contextProvider.get(), settingsProvider.get());
  }

  public static AdBlockerProvider create(AppModule module, Provider<Context> contextProvider,
      Provider<AppConfig> settingsProvider) {
    return new AdBlockerProvider(module, contextProvider, settingsProvider);
  }

  /**
   * Static, so code that already holds a context and settings can build an AdBlocker without
   * providers. A null from the module makes Preconditions.checkNotNull throw a
   * NullPointerException with the message below.
   */
  public static AdBlocker provideAdBlocker(AppModule instance, Context context,
      AppConfig settings) {
    AdBlocker adBlocker = instance.provideAdBlocker(context, settings);
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable @Provides method");
    return adBlocker;
  }
}
