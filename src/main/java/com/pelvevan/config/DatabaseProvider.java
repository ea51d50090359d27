package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.model.db.BookmarkDatabase;

import h.a.a;

/**
 * Each get() fetches the context and calls BookmarkDatabase.getInstance through the module. As the
 * message to f.a.e_2.c states, that result must not be null.
 */
public final class DatabaseProvider implements a<BookmarkDatabase> {
  private final AppModule module;

  private final a<Context> contextProvider;

  public DatabaseProvider(AppModule module, a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BookmarkDatabase get() {
    return provideDatabase(module, contextProvider.get());
  }

  public static DatabaseProvider create(AppModule module, a<Context> contextProvider) {
    return new DatabaseProvider(module, contextProvider);
  }

  public static BookmarkDatabase provideDatabase(AppModule instance, Context context) {
    BookmarkDatabase database = instance.provideDatabase(context);
    f.a.e_2.c(database, "Cannot return null from a non-@Nullable @Provides method");
    return database;
  }
}
