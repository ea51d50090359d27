package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.SearchHost;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

/**
 * Every createService call makes a new SearchPresenter, and all of them share the one SearchHost
 * given at construction.
 */
public class ServiceModule {

    private final SearchHost dependency;

    public ServiceModule(SearchHost dependency) {
        this.dependency = dependency;
    }

    SearchPresenter createService(SiteManager httpClient, AdBlocker pageCache, ScriptPointerManager repository) {
        return new SearchPresenter(dependency, httpClient, pageCache, repository);
    }
}
