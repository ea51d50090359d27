package com.pelvevan.adblock;

import app.adblock.AdBlocker;

public final class PageListInjector {

    /**
     * Assigns the package-private adBlocker field directly. This must run before the fragment builds
     * its list.
     */
    public static void setAdBlocker(PageListFragment fragment, AdBlocker adBlocker) {
        fragment.adBlocker = adBlocker;
    }

}
