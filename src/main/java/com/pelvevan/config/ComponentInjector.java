package com.pelvevan.config;

import com.pelvevan.search.SearchPanel;

/**
 * Implemented by InjectorComponent. inject gives the SearchPanel a SearchPresenter through
 * ListenerBinder.
 */
public interface ComponentInjector {
    void inject(SearchPanel searchPanel);
}
