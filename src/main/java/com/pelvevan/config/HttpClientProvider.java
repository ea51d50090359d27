package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.m.browser.SiteManager;

import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Each get() fetches the context and builds a new SiteManager over a new SiteStore. Reusing one
 * instance is left to whatever wraps this provider.
 */
public final class HttpClientProvider implements Provider<SiteManager> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public HttpClientProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SiteManager get() {
    return provideHttpClient(module, contextProvider.get());
  }

  public static HttpClientProvider create(AppModule module, Provider<Context> contextProvider) {
    return new HttpClientProvider(module, contextProvider);
  }

  public static SiteManager provideHttpClient(AppModule instance, Context context) {
    SiteManager httpClient = instance.provideHttpClient(context);
    Preconditions.checkNotNull(httpClient, "Cannot return null from a non-@Nullable @Provides method");
    return httpClient;
  }
}
