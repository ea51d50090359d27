package com.pelvevan.search;

public final class PresenterBinder {
    /**
     * Writes the fragment's field directly; a later call replaces the earlier presenter.
     */
    public static void bindPresenter(BrowserFragment fragment, SearchPresenter presenter) {
        fragment.presenter = presenter;
    }
}
