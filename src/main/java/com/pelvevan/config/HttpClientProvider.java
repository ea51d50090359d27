package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.m.browser.SiteManager;

import h.a.a;

/**
 * Each get() fetches the context and builds a new SiteManager over a new SiteStore. Reusing one
 * instance is left to whatever wraps this provider.
 */
public final class HttpClientProvider implements a<SiteManager> {
  private final AppModule module;

  private final a<Context> contextProvider;

  public HttpClientProvider(AppModule module, a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public SiteManager get() {
    return provideHttpClient(module, contextProvider.get());
  }

  public static HttpClientProvider create(AppModule module, a<Context> contextProvider) {
    return new HttpClientProvider(module, contextProvider);
  }

  public static SiteManager provideHttpClient(AppModule instance, Context context) {
    SiteManager httpClient = instance.provideHttpClient(context);
    f.a.e_2.c(httpClient, "Cannot return null from a non-@Nullable @Provides method");
    return httpClient;
  }
}
