/*
 * Supplies BrowserViewModel instances for dependency injection: each get() pulls a database and a
 * config from their providers and hands them to createViewModel, which builds a new view model
 * every time.
 */
package com.pelvevan.bookmark2;

import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;

import javax.inject.Provider;

public final class BrowserViewModelFactory implements Provider<BrowserViewModel> {
    private final Provider<AppConfig> preferencesProvider;
    private final Provider<BookmarkDatabase> repositoryProvider;

    /**
     * Arguments come repository first, then preferences, the same order as create and
     * createViewModel.
     */
    public BrowserViewModelFactory(Provider<BookmarkDatabase> repositoryProvider, Provider<AppConfig> preferencesProvider) {
        this.repositoryProvider = repositoryProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public BrowserViewModel get() {
        return createViewModel(this.repositoryProvider.get(), this.preferencesProvider.get());
    }

    public static BrowserViewModelFactory create(Provider<BookmarkDatabase> repository, Provider<AppConfig> preferences) {
        return new BrowserViewModelFactory(repository, preferences);
    }

    public static BrowserViewModel createViewModel(BookmarkDatabase repository, AppConfig preferences) {
        return new BrowserViewModel(repository, preferences);
    }
}
