package com.pelvevan.config;

import com.pelvevan.search.BrowserFragment;

/**
 * Implemented by InjectorComponent. inject gives the BrowserFragment a SearchPresenter through
 * PresenterBinder.
 */
public interface ComponentInjector {
    void inject(BrowserFragment browserFragment);
}
