package com.pelvevan.config;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.pelvevan.bookmark2.BrowserViewModel;
import com.pelvevan.bookmark2.BrowserViewModelFactory;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.model.config.AppConfig;
import com.pelvevan.model.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import h.a.a;

import java.util.Map;

/**
 * Builds every provider once, in initialize, from a single AppModule. The getters only delegate to
 * those providers.
 */
public final class DaggerAppComponent implements AppComponent {
  private a<Context> contextProvider;

  private a<AppConfig> settingsProvider;

  private a<e.c.a.a> pageCacheProvider;

  private a<BookmarkDatabase> databaseProvider;

  private a<ScriptPointerManager> repositoryProvider;

  private a<SiteManager> httpClientProvider;

  private a<BrowserViewModel> viewModelEntryProvider;

  private a<Map<Class<? extends ViewModel>, a<ViewModel>>> viewModelMap;

  private a<ViewModelFactory> viewModelFactoryProvider;

  private DaggerAppComponent(AppModule appModuleParam) {

    initialize(appModuleParam);

  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  /**
   * Order matters because each create call captures the provider fields already set.
   * settingsProvider must precede pageCacheProvider, and databaseProvider must precede
   * repositoryProvider, or null providers are passed in.
   */
  private void initialize(final AppModule appModuleParam) {
    this.contextProvider = f.a.c.a(ContextProvider.create(appModuleParam));
    this.settingsProvider = f.a.c.a(SettingsProvider.create(appModuleParam, contextProvider));
    this.pageCacheProvider = f.a.c.a(PageCacheProvider.create(appModuleParam, contextProvider, settingsProvider));
    this.databaseProvider = f.a.c.a(DatabaseProvider.create(appModuleParam, contextProvider));
    this.repositoryProvider = f.a.c.a(RepositoryProvider.create(appModuleParam, databaseProvider, settingsProvider));
    this.httpClientProvider = f.a.c.a(HttpClientProvider.create(appModuleParam, contextProvider));
    // Not passed through f.a.c.a, unlike the providers above.
    this.viewModelEntryProvider = BrowserViewModelFactory.create(databaseProvider, settingsProvider);
    // Sized 1, matching the single c call below keyed by BrowserViewModel.class.
    f.a.d_2.b mapBuilder = f.a.d_2.b(1);
    mapBuilder.c(BrowserViewModel.class, viewModelEntryProvider);
    this.viewModelMap = mapBuilder.b();
    this.viewModelFactoryProvider = f.a.c.a(ViewModelFactoryProvider.create(viewModelMap));
  }

  @Override
  public SiteManager getHttpClient() {
    return httpClientProvider.get();
  }

  @Override
  public ViewModelFactory getViewModelFactory() {
    return viewModelFactoryProvider.get();
  }

  @Override
  public e.c.a.a getPageCache() {
    return pageCacheProvider.get();
  }

  @Override
  public AppConfig getSettings() {
    return settingsProvider.get();
  }

  @Override
  public BookmarkDatabase getDatabase() {
    return databaseProvider.get();
  }

  @Override
  public ScriptPointerManager getRepository() {
    return repositoryProvider.get();
  }

  public static final class AppComponentBuilder {
    private AppModule appModule;

    private AppComponentBuilder() {
    }

    public AppComponentBuilder setAppModule(AppModule appModule) {
      f.a.e_2.b(appModule);
      this.appModule = appModule;
      return this;
    }

    /**
     * setAppModule must run first, because initialize builds every provider straight from the
     * stored module.
     */
    public AppComponent build() {
      f.a.e_2.a(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
