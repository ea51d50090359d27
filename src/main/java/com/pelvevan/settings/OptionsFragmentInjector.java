/*
 * Stores the given AdBlocker in the fragment's package-visible adBlocker field, unchecked.
 */
package com.pelvevan.settings;

import app.adblock.AdBlocker;

public final class OptionsFragmentInjector {
    public static void injectAdBlocker(OptionsFragment injectable, AdBlocker adBlocker) {
        injectable.adBlocker = adBlocker;
    }

}
