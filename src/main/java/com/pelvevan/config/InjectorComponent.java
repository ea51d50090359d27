/*
 * Binds a SearchPresenter into BrowserFragment instances. The builder needs both a ServiceModule
 * and an AppComponent. initialize wraps three component getters as providers and feeds them into a
 * presenter provider, and inject binds that presenter to the fragment. The presenter provider is
 * wrapped in DoubleCheck, so every fragment injected by one InjectorComponent receives the same
 * presenter. The adapters themselves call the AppComponent again on each get.
 */
package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.PresenterBinder;
import com.pelvevan.search.BrowserFragment;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

import javax.inject.Provider;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

/**
 * Injector for BrowserFragment. It reads shared objects from an AppComponent through the adapter
 * classes below and builds the SearchPresenter itself.
 */
public final class InjectorComponent implements ComponentInjector {
  /**
   * Adapters over the AppComponent; each get calls the matching component getter and null-checks
   * the result, with no caching of its own.
   */
  private Provider<SiteManager> siteManagerProvider;

  private Provider<AdBlocker> adBlockerProvider;

  private Provider<ScriptPointerManager> scriptPointerManagerProvider;

  /**
   * Cached with DoubleCheck: one SearchPresenter per InjectorComponent, however many fragments are
   * injected.
   */
  private Provider<SearchPresenter> presenterProvider;

  private InjectorComponent(ServiceModule serviceModuleParam,
      AppComponent appComponentParam) {

    initialize(serviceModuleParam, appComponentParam);

  }

  public static InjectorComponentBuilder builder() {
    return new InjectorComponentBuilder();
  }

  private void initialize(final ServiceModule serviceModuleParam,
      final AppComponent appComponentParam) {
    // The three adapters are created before the presenter provider because its create call takes
    // them as arguments.
    this.siteManagerProvider = new SiteManagerFromComponent(appComponentParam);
    this.adBlockerProvider = new AdBlockerFromComponent(appComponentParam);
    this.scriptPointerManagerProvider = new ScriptPointerManagerFromComponent(appComponentParam);
    this.presenterProvider = DoubleCheck.provider(PresenterProvider.create(serviceModuleParam, siteManagerProvider, adBlockerProvider, scriptPointerManagerProvider));
  }

  /**
   * Each injection calls presenterProvider.get() once and binds the result to the fragment through
   * PresenterBinder.
   */
  private BrowserFragment injectBrowserFragment(BrowserFragment instance) {
    PresenterBinder.bindPresenter(instance, presenterProvider.get());
    return instance;
  }

  @Override
  public void inject(BrowserFragment browserFragment) {
    injectBrowserFragment(browserFragment);
  }

  public static final class InjectorComponentBuilder {
    private ServiceModule module;

    private AppComponent appComponent;

    private InjectorComponentBuilder() {
    }

    public InjectorComponentBuilder setAppComponent(AppComponent appComponent) {
      // Null is rejected right away with NullPointerException, so build never sees a null set
      // through here.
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
      // The module is checked before the component, so if both are unset the IllegalStateException
      // names ServiceModule.
      Preconditions.checkBuilderRequirement(module, ServiceModule.class);
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new InjectorComponent(module, appComponent);
    }
  }

  /**
   * Adapter that turns AppComponent.getScriptPointerManager into a Provider, throwing
   * NullPointerException with the given message on a null result.
   */
  private static class ScriptPointerManagerFromComponent implements Provider<ScriptPointerManager> {
    private final AppComponent appComponent;

    ScriptPointerManagerFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public ScriptPointerManager get() {
      // When the AppComponent is a DaggerAppComponent, that component caches the manager, so
      // repeated gets here return the same object.
      ScriptPointerManager scriptPointerManager = appComponent.getScriptPointerManager();
      Preconditions.checkNotNull(scriptPointerManager, "Cannot return null from a non-@Nullable component method");
      return scriptPointerManager;
    }
  }

  private static class AdBlockerFromComponent implements Provider<AdBlocker> {
    private final AppComponent appComponent;

    AdBlockerFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public AdBlocker get() {
      AdBlocker adBlocker = appComponent.getAdBlocker();
      Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
      return adBlocker;
    }
  }

  private static class SiteManagerFromComponent implements Provider<SiteManager> {
    private final AppComponent appComponent;

    SiteManagerFromComponent(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public SiteManager get() {
      SiteManager siteManager = appComponent.getSiteManager();
      Preconditions.checkNotNull(siteManager, "Cannot return null from a non-@Nullable component method");
      return siteManager;
    }
  }
}
