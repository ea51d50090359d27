package com.pelvevan.adblock;

import app.adblock.AdBlocker;

/**
 * Lets code outside the fragment set its package-private presenter field.
 */
public final class AdblockFragmentSetter {

    public static void setPresenter(AdblockListFragment fragment, AdBlocker presenter) {
        fragment.presenter = presenter;
    }
}
