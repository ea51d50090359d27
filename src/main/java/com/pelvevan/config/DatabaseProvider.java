package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.data.db.BookmarkDatabase;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Each get() fetches the context and calls BookmarkDatabase.getInstance through the module. As the
 * message to Preconditions.checkNotNull states, that result must not be null.
 */
public final class DatabaseProvider implements Provider<BookmarkDatabase> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public DatabaseProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BookmarkDatabase get() {
    return provideDatabase(module, contextProvider.get());
  }

  public static DatabaseProvider create(AppModule module, Provider<Context> contextProvider) {
    return new DatabaseProvider(module, contextProvider);
  }

  public static BookmarkDatabase provideDatabase(AppModule instance, Context context) {
    BookmarkDatabase database = instance.provideDatabase(context);
    Preconditions.checkNotNull(database, "Cannot return null from a non-@Nullable @Provides method");
    return database;
  }
}
