/*
 * Wires AppModule's factory methods into one lazily made instance per object for this component.
 * The builder takes the module, and the constructor calls initialize to chain the providers. Each
 * getter calls get on its provider, which builds the object the first time and returns that same
 * object afterwards. The view-model factory receives a one-entry map whose BrowserViewModel
 * creator is not cached this way.
 */
package com.pelvevan.config;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import com.pelvevan.bookmark2.BrowserViewModel;
import com.pelvevan.bookmark2.BrowserViewModelFactory;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

import dagger.internal.DoubleCheck;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import java.util.Map;

public final class DaggerAppComponent implements AppComponent {
  private Provider<Context> contextProvider;

  private Provider<AppConfig> settingsProvider;

  private Provider<AdBlocker> adBlockerProvider;

  private Provider<BookmarkDatabase> databaseProvider;

  private Provider<ScriptPointerManager> scriptPointerManagerProvider;

  private Provider<SiteManager> siteManagerProvider;

  private Provider<BrowserViewModel> viewModelEntryProvider;

  /**
   * Map provider holding the BrowserViewModel creator; ViewModelFactoryProvider reads it when the
   * factory is first built.
   */
  private Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> viewModelMap;

  private Provider<ViewModelFactory> viewModelFactoryProvider;

  /**
   * Private, so instances come only from AppComponentBuilder.build.
   */
  private DaggerAppComponent(AppModule appModuleParam) {

    initialize(appModuleParam);

  }

  public static AppComponentBuilder builder() {
    return new AppComponentBuilder();
  }

  /**
   * Order matters because each create call captures the provider fields already set.
   * settingsProvider must precede adBlockerProvider, and databaseProvider must precede
   * scriptPointerManagerProvider, or null providers are passed in.
   */
  private void initialize(final AppModule appModuleParam) {
    // Context is wrapped first because the settings, ad blocker, database and site manager
    // providers all take it.
    this.contextProvider = DoubleCheck.provider(ContextProvider.create(appModuleParam));
    this.settingsProvider = DoubleCheck.provider(SettingsProvider.create(appModuleParam, contextProvider));
    // No AdBlocker is made here; the first get calls AppModule.provideAdBlocker, and later gets
    // return that same object.
    this.adBlockerProvider = DoubleCheck.provider(AdBlockerProvider.create(appModuleParam, contextProvider, settingsProvider));
    this.databaseProvider = DoubleCheck.provider(DatabaseProvider.create(appModuleParam, contextProvider));
    this.scriptPointerManagerProvider = DoubleCheck.provider(ScriptPointerManagerProvider.create(appModuleParam, databaseProvider, settingsProvider));
    this.siteManagerProvider = DoubleCheck.provider(SiteManagerProvider.create(appModuleParam, contextProvider));
    // Not passed through DoubleCheck.provider, unlike the providers above.
    this.viewModelEntryProvider = BrowserViewModelFactory.create(databaseProvider, settingsProvider);
    // Sized 1, matching the single put call below keyed by BrowserViewModel.class.
    MapProviderFactory.Builder mapBuilder = MapProviderFactory.builder(1);
    mapBuilder.put(BrowserViewModel.class, viewModelEntryProvider);
    this.viewModelMap = mapBuilder.build();
    this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactoryProvider.create(viewModelMap));
  }

  @Override
  public SiteManager getSiteManager() {
    // Each getter hands out one shared object per component: DoubleCheck builds it on the first
    // call and returns the same one on later calls.
    return siteManagerProvider.get();
  }

  @Override
  public ViewModelFactory getViewModelFactory() {
    return viewModelFactoryProvider.get();
  }

  @Override
  public AdBlocker getAdBlocker() {
    return adBlockerProvider.get();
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
  public ScriptPointerManager getScriptPointerManager() {
    return scriptPointerManagerProvider.get();
  }

  public static final class AppComponentBuilder {
    private AppModule appModule;

    private AppComponentBuilder() {
    }

    public AppComponentBuilder setAppModule(AppModule appModule) {
      // A null module is rejected at once with NullPointerException, before build is reached.
      Preconditions.checkNotNull(appModule);
      this.appModule = appModule;
      return this;
    }

    public AppComponent build() {
      // Throws IllegalStateException if setAppModule was never called.
      Preconditions.checkBuilderRequirement(appModule, AppModule.class);
      return new DaggerAppComponent(appModule);
    }
  }
}
