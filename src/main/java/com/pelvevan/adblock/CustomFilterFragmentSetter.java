package com.pelvevan.adblock;

import app.adblock.AdBlocker;

/**
 * Lets code outside the fragment set its package-private adBlocker field.
 */
public final class CustomFilterFragmentSetter {

    public static void setAdBlocker(CustomFilterFragment fragment, AdBlocker adBlocker) {
        fragment.adBlocker = adBlocker;
    }
}
