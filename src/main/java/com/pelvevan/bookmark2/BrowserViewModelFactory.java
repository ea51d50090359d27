package com.pelvevan.bookmark2;

import com.pelvevan.data.config.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;

import h.a.a;

/**
 * Each get() fetches the repository and config from the two held objects and builds a new
 * BrowserViewModel, so no instance is ever shared.
 */
public final class BrowserViewModelFactory implements a<BrowserViewModel> {
    private final a<AppConfig> preferencesProvider;
    private final a<BookmarkDatabase> repositoryProvider;

    public BrowserViewModelFactory(a<BookmarkDatabase> repositoryProvider, a<AppConfig> preferencesProvider) {
        this.repositoryProvider = repositoryProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public BrowserViewModel get() {
        return createViewModel(this.repositoryProvider.get(), this.preferencesProvider.get());
    }

    public static BrowserViewModelFactory create(a<BookmarkDatabase> repository, a<AppConfig> preferences) {
        return new BrowserViewModelFactory(repository, preferences);
    }

    /**
     * Builds directly from instances the caller already holds.
     */
    public static BrowserViewModel createViewModel(BookmarkDatabase repository, AppConfig preferences) {
        return new BrowserViewModel(repository, preferences);
    }
}
