package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.model.config.AppConfig;

import h.a.a;

/**
 * Each get() fetches the context and calls AppConfig.getInstance through the module. A null result
 * breaks the rule stated in the message to f.a.e_2.c.
 */
public final class SettingsProvider implements a<AppConfig> {
  private final AppModule module;

  private final a<Context> contextProvider;

  public SettingsProvider(AppModule module, a<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppConfig get() {
    return provideSettings(module, contextProvider.get());
  }

  public static SettingsProvider create(AppModule module, a<Context> contextProvider) {
    return new SettingsProvider(module, contextProvider);
  }

  public static AppConfig provideSettings(AppModule instance, Context context) {
    AppConfig settings = instance.provideSettings(context);
    f.a.e_2.c(settings, "Cannot return null from a non-@Nullable @Provides method");
    return settings;
  }
}
