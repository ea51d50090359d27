package com.pelvevan.config;

import android.content.Context;

import h.a.a;

/**
 * get() returns the module's context on every call. The message passed to f.a.e_2.c requires it to
 * be non-null.
 */
public final class ContextProvider implements a<Context> {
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
    f.a.e_2.c(context, "Cannot return null from a non-@Nullable @Provides method");
    return context;
  }
}
