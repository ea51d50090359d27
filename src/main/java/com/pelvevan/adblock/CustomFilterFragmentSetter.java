package com.pelvevan.adblock;

import app.adblock.AdBlocker;

/**
 * Lets code outside the fragment set its package-private presenter field.
 */
public final class CustomFilterFragmentSetter {

    public static void setPresenter(CustomFilterFragment fragment, AdBlocker presenter) {
        fragment.presenter = presenter;
    }
}
