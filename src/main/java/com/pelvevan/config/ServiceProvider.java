package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import h.a.a;

/**
 * Builds a SearchPresenter from three providers. Arguments are evaluated left to right, so the
 * SiteManager, then pageCache, then repository providers run in that order.
 */
public final class ServiceProvider implements a<SearchPresenter> {
  private final ServiceModule module;

  private final a<SiteManager> httpClientProvider;

  private final a<e.c.a.a> pageCacheProvider;

  private final a<ScriptPointerManager> repositoryProvider;

  public ServiceProvider(ServiceModule module, a<SiteManager> httpClientProvider,
      a<e.c.a.a> pageCacheProvider, a<ScriptPointerManager> repositoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.pageCacheProvider = pageCacheProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SearchPresenter get() {
    // Returns a new presenter per call. InjectorComponent wraps this provider in f.a.c.a before
    // use.
    return provideService(module, httpClientProvider.get(), pageCacheProvider.get(), repositoryProvider.get());
  }

  public static ServiceProvider create(ServiceModule module,
      a<SiteManager> httpClientProvider, a<e.c.a.a> pageCacheProvider,
      a<ScriptPointerManager> repositoryProvider) {
    return new ServiceProvider(module, httpClientProvider, pageCacheProvider, repositoryProvider);
  }

  public static SearchPresenter provideService(ServiceModule instance, SiteManager httpClient,
      e.c.a.a pageCache, ScriptPointerManager repository) {
    SearchPresenter service = instance.createService(httpClient, pageCache, repository);
    f.a.e_2.c(service, "Cannot return null from a non-@Nullable @Provides method");
    return service;
  }
}
