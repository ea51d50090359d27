package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.PresenterBinder;
import com.pelvevan.search.BrowserFragment;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

/**
 * Injector for SearchPanel. It reads shared objects from an AppComponent through the adapter
 * classes below and builds the SearchPresenter itself.
 */
public final class InjectorComponent implements ComponentInjector {
  private Provider<SiteManager> httpClientProvider;

  private Provider<app.adblock.AdBlocker> pageCacheProvider;

  private Provider<ScriptPointerManager> repositoryProvider;

  private Provider<SearchPresenter> serviceProvider;

  private InjectorComponent(ServiceModule serviceModuleParam,
      AppComponent appComponentParam) {

    initialize(serviceModuleParam, appComponentParam);

  }

  public static InjectorComponentBuilder builder() {
    return new InjectorComponentBuilder();
  }

  private void initialize(final ServiceModule serviceModuleParam,
      final AppComponent appComponentParam) {
    // These adapters ask appComponent on every get(), so instance sharing follows AppComponent's
    // own providers.
    this.httpClientProvider = new HttpClientFromComponent(appComponentParam);
    this.pageCacheProvider = new PageCacheFromComponent(appComponentParam);
    this.repositoryProvider = new RepositoryFromComponent(appComponentParam);
    // Must come after the three adapters it captures, or it receives null fields.
    this.serviceProvider = DoubleCheck.provider(ServiceProvider.create(serviceModuleParam, httpClientProvider, pageCacheProvider, repositoryProvider));
  }

  /**
   * Each injection calls serviceProvider.get() once and binds the result to the panel through
   * PresenterBinder.
   */
  private BrowserFragment injectSearchPanel(BrowserFragment instance) {
    PresenterBinder.bindPresenter(instance, serviceProvider.get());
    return instance;
  }

  @Override
  public void inject(BrowserFragment searchPanel) {
    injectSearchPanel(searchPanel);
  }

  public static final class InjectorComponentBuilder {
    private ServiceModule module;

    private AppComponent appComponent;

    private InjectorComponentBuilder() {
    }

    public InjectorComponentBuilder setAppComponent(AppComponent appComponent) {
      Preconditions.checkNotNull(appComponent);
      this.appComponent = appComponent;
      return this;
    }

    public InjectorComponentBuilder setModule(ServiceModule module) {
      Preconditions.checkNotNull(module);
      this.module = module;
      return this;
    }

    /**
     * Both setModule and setAppComponent must be called first. Each one is passed to Preconditions.checkBuilderRequirement
     * with its class before construction.
     */
    public ComponentInjector build() {
      Preconditions.checkBuilderRequirement(module, ServiceModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new InjectorComponent(module, appComponent);
    }
  }

  private static class RepositoryFromComponent implements Provider<ScriptPointerManager> {
    private final AppComponent appComponent;

    RepositoryFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ScriptPointerManager get() {
      ScriptPointerManager repository = appComponent.getRepository();
      Preconditions.checkNotNull(repository, "Cannot return null from a non-@Nullable component method");
      return repository;
    }
  }

  private static class PageCacheFromComponent implements Provider<app.adblock.AdBlocker> {
    private final AppComponent appComponent;

    PageCacheFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public app.adblock.AdBlocker get() {
      app.adblock.AdBlocker pageCache = appComponent.getPageCache();
      Preconditions.checkNotNull(pageCache, "Cannot return null from a non-@Nullable component method");
      return pageCache;
    }
  }

  private static class HttpClientFromComponent implements Provider<SiteManager> {
    private final AppComponent appComponent;

    HttpClientFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public SiteManager get() {
      SiteManager httpClient = appComponent.getHttpClient();
      Preconditions.checkNotNull(httpClient, "Cannot return null from a non-@Nullable component method");
      return httpClient;
    }
  }
}
