package com.pelvevan.config;

import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.search.SearchHost;
import com.pelvevan.search.SearchPresenter;
import com.pelvevan.userscript.ScriptPointerManager;

import app.adblock.AdBlocker;

/**
 * Every createPresenter call makes a new SearchPresenter, and all of them share the one SearchHost
 * given at construction.
 */
public class ServiceModule {

    private final SearchHost host;

    public ServiceModule(SearchHost host) {
        this.host = host;
    }

    SearchPresenter createPresenter(SiteManager siteManager, AdBlocker adBlocker, ScriptPointerManager scriptPointerManager) {
        return new SearchPresenter(host, siteManager, adBlocker, scriptPointerManager);
    }
}
