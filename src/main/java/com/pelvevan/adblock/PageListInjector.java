package com.pelvevan.adblock;

import app.adblock.AdBlocker;

public final class PageListInjector {

    /**
     * Assigns the package-private store field directly. This must run before the fragment builds
     * its list.
     */
    public static void setStore(PageListFragment view, AdBlocker store) {
        view.store = store;
    }

}
