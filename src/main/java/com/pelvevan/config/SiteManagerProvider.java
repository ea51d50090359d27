/*
 * Supplies a SiteManager through the javax.inject Provider interface: get() takes a Context from
 * the held provider and hands it, with the AppModule, to the static provideSiteManager, which asks
 * the module for the instance and refuses a null one.
 */
package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.m.browser.SiteManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SiteManagerProvider implements Provider<SiteManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public SiteManagerProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SiteManager get() {
    // The Context is fetched afresh on every get() call, not held.
    return provideSiteManager(module, contextProvider.get());
  }

  public static SiteManagerProvider create(AppModule module, Provider<Context> contextProvider) {
    return new SiteManagerProvider(module, contextProvider);
  }

  public static SiteManager provideSiteManager(AppModule instance, Context context) {
    SiteManager siteManager = instance.provideSiteManager(context);
    // A null from the module throws here with this message rather than reaching callers.
    Preconditions.checkNotNull(siteManager, "Cannot return null from a non-@Nullable @Provides method");
    return siteManager;
  }
}
