package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Builds a SearchPresenter from three providers. Arguments are evaluated left to right, so the
 * SiteManager, then pageCache, then repository providers run in that order.
 */
public final class ServiceProvider implements Provider<SearchPresenter> {
  private final ServiceModule module;

  private final Provider<SiteManager> httpClientProvider;

  private final Provider<app.adblock.AdBlocker> pageCacheProvider;

  private final Provider<ScriptPointerManager> repositoryProvider;

  public ServiceProvider(ServiceModule module, Provider<SiteManager> httpClientProvider,
      Provider<app.adblock.AdBlocker> pageCacheProvider, Provider<ScriptPointerManager> repositoryProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
    this.pageCacheProvider = pageCacheProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public SearchPresenter get() {
    // Returns a new presenter per call. InjectorComponent wraps this provider in DoubleCheck.provider before
    // use.
    return provideService(module, httpClientProvider.get(), pageCacheProvider.get(), repositoryProvider.get());
  }

  public static ServiceProvider create(ServiceModule module,
      Provider<SiteManager> httpClientProvider, Provider<app.adblock.AdBlocker> pageCacheProvider,
      Provider<ScriptPointerManager> repositoryProvider) {
    return new ServiceProvider(module, httpClientProvider, pageCacheProvider, repositoryProvider);
  }

  public static SearchPresenter provideService(ServiceModule instance, SiteManager httpClient,
      app.adblock.AdBlocker pageCache, ScriptPointerManager repository) {
    SearchPresenter service = instance.createService(httpClient, pageCache, repository);
    Preconditions.checkNotNull(service, "Cannot return null from a non-@Nullable @Provides method");
    return service;
  }
}
