package com.pelvevan.search;

public final class ListenerBinder {
    /**
     * Writes the adapter's field directly; a later call replaces the earlier listener.
     */
    public static void bindListener(BrowserFragment adapter, SearchPresenter onFindQueryListener) {
        adapter.findQueryListener = onFindQueryListener;
    }
}
