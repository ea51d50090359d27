package com.pelvevan.adblock;

import app.adblock.AdBlocker;

/**
 * Lets code outside the fragment set its package-private adBlocker field.
 */
public final class AdblockFragmentSetter {

    public static void setAdBlocker(AdblockListFragment fragment, AdBlocker adBlocker) {
        fragment.adBlocker = adBlocker;
    }
}
