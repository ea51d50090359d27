package com.pelvevan.settings;

import app.adblock.AdBlocker;

public final class ListFragmentInjector {
    public static void injectOptionsStore(OptionsFragment injectable, AdBlocker optionsStore) {
        injectable.optionsStore = optionsStore;
    }

}
