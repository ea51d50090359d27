package com.pelvevan.config;

import android.content.Context;

import com.pelvevan.data.settings.AppConfig;

import javax.inject.Provider;

import dagger.internal.Preconditions;

/**
 * Each get() fetches the context and calls AppConfig.getInstance through the module. A null result
 * breaks the rule stated in the message to Preconditions.checkNotNull.
 */
public final class SettingsProvider implements Provider<AppConfig> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public SettingsProvider(AppModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public AppConfig get() {
    return provideSettings(module, contextProvider.get());
  }

  public static SettingsProvider create(AppModule module, Provider<Context> contextProvider) {
    return new SettingsProvider(module, contextProvider);
  }

  public static AppConfig provideSettings(AppModule instance, Context context) {
    AppConfig settings = instance.provideSettings(context);
    Preconditions.checkNotNull(settings, "Cannot return null from a non-@Nullable @Provides method");
    return settings;
  }
}
