/*
 * Adapts ServiceModule.createPresenter to Provider<SearchPresenter>. get() pulls a SiteManager, an
 * AdBlocker and a ScriptPointerManager from their providers when it is called. It then hands them,
 * with the module, to providePresenter, which calls the module and throws a NullPointerException
 * if the module returns null.
 */
package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Builds a SearchPresenter from three providers. Arguments are evaluated left to right, so the
 * SiteManager, then adBlocker, then scriptPointerManager providers run in that order.
 */
public final class PresenterProvider implements Provider<SearchPresenter> {
  /**
   * createPresenter is an instance method, so the module object itself is kept and passed to the
   * static providePresenter.
   */
  private final ServiceModule module;

  private final Provider<SiteManager> siteManagerProvider;

  private final Provider<AdBlocker> adBlockerProvider;

  private final Provider<ScriptPointerManager> scriptPointerManagerProvider;

  /**
   * Only stores the providers; none of them is asked for a value until get() runs.
   */
  public PresenterProvider(ServiceModule module, Provider<SiteManager> siteManagerProvider,
      Provider<AdBlocker> adBlockerProvider, Provider<ScriptPointerManager> scriptPointerManagerProvider) {
    this.module = module;
    this.siteManagerProvider = siteManagerProvider;
    this.adBlockerProvider = adBlockerProvider;
    this.scriptPointerManagerProvider = scriptPointerManagerProvider;
  }

  @Override
  public SearchPresenter get() {
    // Returns a new presenter per call. InjectorComponent wraps this provider in DoubleCheck.provider before
    // use.
    return providePresenter(module, siteManagerProvider.get(), adBlockerProvider.get(), scriptPointerManagerProvider.get());
  }

  /**
   * Same result as the constructor, offered as a static factory for graph wiring code.
   */
  public static PresenterProvider create(ServiceModule module,
      Provider<SiteManager> siteManagerProvider, Provider<AdBlocker> adBlockerProvider,
      Provider<ScriptPointerManager> scriptPointerManagerProvider) {
    return new PresenterProvider(module, siteManagerProvider, adBlockerProvider, scriptPointerManagerProvider);
  }

  /**
   * Static, so a caller that already holds the three dependencies can build a presenter without
   * providers. The null check turns a null from the module into a NullPointerException at this
   * point rather than later in the presenter's users.
   */
  public static SearchPresenter providePresenter(ServiceModule instance, SiteManager siteManager,
      AdBlocker adBlocker, ScriptPointerManager scriptPointerManager) {
    SearchPresenter presenter = instance.createPresenter(siteManager, adBlocker, scriptPointerManager);
    Preconditions.checkNotNull(presenter, "Cannot return null from a non-@Nullable @Provides method");
    return presenter;
  }
}
