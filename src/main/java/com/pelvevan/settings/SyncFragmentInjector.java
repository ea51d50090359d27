/*
 * Assigns the given AdBlocker to a SyncFragment's package-private adBlocker field.
 */
package com.pelvevan.settings;

import app.adblock.AdBlocker;

public final class SyncFragmentInjector {
    public static void injectAdBlocker(SyncFragment injectable, AdBlocker adBlocker) {
        injectable.adBlocker = adBlocker;
    }

}
