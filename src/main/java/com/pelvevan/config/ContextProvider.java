package com.pelvevan.config;

import android.content.Context;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * get() returns the module's context on every call. The message passed to Preconditions.checkNotNull requires it to
 * be non-null.
 */
public final class ContextProvider implements Provider<Context> {
  private final AppModule module;

  public ContextProvider(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ContextProvider create(AppModule module) {
    return new ContextProvider(module);
  }

  public static Context provideContext(AppModule instance) {
    Context context = instance.getContext();
    Preconditions.checkNotNull(context, "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }
}
