package com.pelvevan.search;

public final class ListenerBinder {
    /**
     * Writes the fragment's field directly; a later call replaces the earlier presenter.
     */
    public static void bindListener(BrowserFragment fragment, SearchPresenter presenter) {
        fragment.presenter = presenter;
    }
}
