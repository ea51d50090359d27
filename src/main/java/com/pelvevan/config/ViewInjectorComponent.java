/*
 * Fills fragments with objects taken from an AppComponent through small per-fragment setter
 * classes. The builder stores the component. Each inject overload calls a private helper, which
 * asks the component for the needed object at that moment, null-checks it and passes it to the
 * fragment's setter. Nothing is cached here, so fragments get whatever the component returns; for
 * DaggerAppComponent that is one shared instance per object.
 */
package com.pelvevan.config;

import com.pelvevan.adblock.AdblockFragmentSetter;
import com.pelvevan.adblock.AdblockListFragment;
import com.pelvevan.adblock.CustomFilterFragment;
import com.pelvevan.adblock.CustomFilterFragmentSetter;
import com.pelvevan.adblock.PageListFragment;
import com.pelvevan.adblock.PageListInjector;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.settings.DomainListFragment;
import com.pelvevan.settings.DomainListFragmentBinder;
import com.pelvevan.settings.DomainSettingsFragment;
import com.pelvevan.settings.DomainSettingsFragmentBinder;
import com.pelvevan.settings.OptionsFragmentInjector;
import com.pelvevan.settings.OptionsFragment;
import com.pelvevan.settings.SyncFragment;
import com.pelvevan.settings.SyncFragmentInjector;
import com.pelvevan.userscript.ScriptFieldInjector;
import com.pelvevan.userscript.ScriptListFragment;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

import dagger.internal.Preconditions;

public final class ViewInjectorComponent implements ViewInjector {
  /**
   * The only state; set once by the builder and read on every injection, so one instance can
   * inject any number of fragments.
   */
  private final AppComponent appComponent;

  private ViewInjectorComponent(AppComponent appComponent) {
    this.appComponent = appComponent;
  }

  public static ViewInjectorComponentBuilder builder() {
    return new ViewInjectorComponentBuilder();
  }

  /**
   * The sync, ad-block list, custom filter, options and page list fragments all receive the
   * getAdBlocker result, which is one shared object when the component caches it.
   */
  private SyncFragment injectSyncFragment(SyncFragment instance) {
    // Every helper fetches its object here rather than at construction, and the message to
    // Preconditions.checkNotNull requires a non-null value.
    AdBlocker adBlocker = appComponent.getAdBlocker();
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
    SyncFragmentInjector.injectAdBlocker(instance, adBlocker);
    return instance;
  }

  private AdblockListFragment injectAdblockListFragment(AdblockListFragment instance) {
    AdBlocker adBlocker = appComponent.getAdBlocker();
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
    AdblockFragmentSetter.setAdBlocker(instance, adBlocker);
    return instance;
  }

  private CustomFilterFragment injectCustomFilterFragment(CustomFilterFragment instance) {
    AdBlocker adBlocker = appComponent.getAdBlocker();
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
    CustomFilterFragmentSetter.setAdBlocker(instance, adBlocker);
    return instance;
  }

  private OptionsFragment injectOptionsFragment(OptionsFragment instance) {
    AdBlocker adBlocker = appComponent.getAdBlocker();
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
    OptionsFragmentInjector.injectAdBlocker(instance, adBlocker);
    return instance;
  }

  /**
   * Three fields are set in order: database, then pointerManager, then settings. Each value is fetched
   * right before its setter runs.
   */
  private ScriptListFragment injectScriptListFragment(ScriptListFragment instance) {
    BookmarkDatabase database = appComponent.getDatabase();
    Preconditions.checkNotNull(database, "Cannot return null from a non-@Nullable component method");
    ScriptFieldInjector.injectRepository(instance, database);
    // If this getter returns null, the NullPointerException comes after the database has already
    // been set, leaving the fragment partly filled.
    ScriptPointerManager scriptPointerManager = appComponent.getScriptPointerManager();
    Preconditions.checkNotNull(scriptPointerManager, "Cannot return null from a non-@Nullable component method");
    ScriptFieldInjector.injectPointerManager(instance, scriptPointerManager);
    // A null settings value likewise throws after both database and pointer manager are already
    // set.
    AppConfig settings = appComponent.getSettings();
    Preconditions.checkNotNull(settings, "Cannot return null from a non-@Nullable component method");
    ScriptFieldInjector.injectSettings(instance, settings);
    return instance;
  }

  /**
   * The domain settings and domain list fragments both receive the SiteManager returned by
   * getSiteManager.
   */
  private DomainSettingsFragment injectDomainSettingsFragment(DomainSettingsFragment instance) {
    SiteManager siteManager = appComponent.getSiteManager();
    Preconditions.checkNotNull(siteManager, "Cannot return null from a non-@Nullable component method");
    DomainSettingsFragmentBinder.setStore(instance, siteManager);
    return instance;
  }

  private DomainListFragment injectDomainListFragment(DomainListFragment instance) {
    SiteManager siteManager = appComponent.getSiteManager();
    Preconditions.checkNotNull(siteManager, "Cannot return null from a non-@Nullable component method");
    DomainListFragmentBinder.setStore(instance, siteManager);
    return instance;
  }

  private PageListFragment injectPageListFragment(PageListFragment instance) {
    AdBlocker adBlocker = appComponent.getAdBlocker();
    Preconditions.checkNotNull(adBlocker, "Cannot return null from a non-@Nullable component method");
    PageListInjector.setAdBlocker(instance, adBlocker);
    return instance;
  }

  @Override
  public void inject(SyncFragment syncFragment) {
    // Each helper returns the instance, but inject drops it because the fragment is changed in
    // place.
    injectSyncFragment(syncFragment);
  }

  @Override
  public void inject(AdblockListFragment adblockListFragment) {
    injectAdblockListFragment(adblockListFragment);
  }

  @Override
  public void inject(CustomFilterFragment customFilterFragment) {
    injectCustomFilterFragment(customFilterFragment);
  }

  @Override
  public void inject(OptionsFragment optionsFragment) {
    injectOptionsFragment(optionsFragment);
  }

  /**
   * Fills a ScriptListFragment with database, pointer manager and settings, while each other method
   * sets a single object.
   */
  @Override
  public void inject(ScriptListFragment scriptListFragment) {
    injectScriptListFragment(scriptListFragment);
  }

  @Override
  public void inject(DomainSettingsFragment domainSettingsFragment) {
    injectDomainSettingsFragment(domainSettingsFragment);
  }

  @Override
  public void inject(DomainListFragment domainListFragment) {
    injectDomainListFragment(domainListFragment);
  }

  @Override
  public void inject(PageListFragment pageListFragment) {
    injectPageListFragment(pageListFragment);
  }

  public static final class ViewInjectorComponentBuilder {
    private AppComponent appComponent;

    private ViewInjectorComponentBuilder() {
    }

    public ViewInjectorComponentBuilder setAppComponent(AppComponent appComponent) {
      // A null component is rejected at once with NullPointerException.
      Preconditions.checkNotNull(appComponent);
      this.appComponent = appComponent;
      return this;
    }

    /**
     * Throws IllegalStateException if setAppComponent was never called. Unlike the other builders,
     * it returns the concrete ViewInjectorComponent type.
     */
    public ViewInjectorComponent build() {
      Preconditions.checkBuilderRequirement(appComponent, AppComponent.class);
      return new ViewInjectorComponent(appComponent);
    }
  }
}
