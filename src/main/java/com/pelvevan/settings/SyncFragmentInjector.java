package com.pelvevan.settings;

import app.adblock.AdBlocker;

public final class SyncFragmentInjector {
    public static void injectBookmarkRepo(SyncFragment injectable, AdBlocker bookmarkRepo) {
        injectable.bookmarkRepo = bookmarkRepo;
    }

}
