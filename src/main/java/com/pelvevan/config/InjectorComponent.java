package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.ListenerBinder;
import com.pelvevan.search.SearchPanel;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import h.a.a;

/**
 * Injector for SearchPanel. It reads shared objects from an AppComponent through the adapter
 * classes below and builds the SearchPresenter itself.
 */
public final class InjectorComponent implements ComponentInjector {
  private a<SiteManager> httpClientProvider;

  private a<e.c.a.a> pageCacheProvider;

  private a<ScriptPointerManager> repositoryProvider;

  private a<SearchPresenter> serviceProvider;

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
    this.serviceProvider = f.a.c.a(ServiceProvider.create(serviceModuleParam, httpClientProvider, pageCacheProvider, repositoryProvider));
  }

  /**
   * Each injection calls serviceProvider.get() once and binds the result to the panel through
   * ListenerBinder.
   */
  private SearchPanel injectSearchPanel(SearchPanel instance) {
    ListenerBinder.bindListener(instance, serviceProvider.get());
    return instance;
  }

  @Override
  public void inject(SearchPanel searchPanel) {
    injectSearchPanel(searchPanel);
  }

  public static final class InjectorComponentBuilder {
    private ServiceModule module;

    private AppComponent appComponent;

    private InjectorComponentBuilder() {
    }

    public InjectorComponentBuilder setAppComponent(AppComponent appComponent) {
      f.a.e_2.b(appComponent);
      this.appComponent = appComponent;
      return this;
    }

    public InjectorComponentBuilder setModule(ServiceModule module) {
      f.a.e_2.b(module);
      this.module = module;
      return this;
    }

    /**
     * Both setModule and setAppComponent must be called first. Each one is passed to f.a.e_2.a
     * with its class before construction.
     */
    public ComponentInjector build() {
      f.a.e_2.a(module, ServiceModule.class);
      f.a.e_2.a(appComponent, AppComponent.class);
      return new InjectorComponent(module, appComponent);
    }
  }

  private static class RepositoryFromComponent implements a<ScriptPointerManager> {
    private final AppComponent appComponent;

    RepositoryFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ScriptPointerManager get() {
      ScriptPointerManager repository = appComponent.getRepository();
      f.a.e_2.c(repository, "Cannot return null from a non-@Nullable component method");
      return repository;
    }
  }

  private static class PageCacheFromComponent implements a<e.c.a.a> {
    private final AppComponent appComponent;

    PageCacheFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public e.c.a.a get() {
      e.c.a.a pageCache = appComponent.getPageCache();
      f.a.e_2.c(pageCache, "Cannot return null from a non-@Nullable component method");
      return pageCache;
    }
  }

  private static class HttpClientFromComponent implements a<SiteManager> {
    private final AppComponent appComponent;

    HttpClientFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public SiteManager get() {
      SiteManager httpClient = appComponent.getHttpClient();
      f.a.e_2.c(httpClient, "Cannot return null from a non-@Nullable component method");
      return httpClient;
    }
  }
}
