package com.pelvevan.settings;

import app.adblock.AdBlocker;

public final class ListFragmentInjector {
    public static void injectOptionsStore(OptionsListFragment injectable, AdBlocker optionsStore) {
        injectable.optionsStore = optionsStore;
    }

}
