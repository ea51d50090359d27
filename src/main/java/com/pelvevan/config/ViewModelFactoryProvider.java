/*
 * Turns a provider of the view-model creator map into a provider of ViewModelFactory, passing the
 * map it reads straight to the factory's constructor.
 */
package com.pelvevan.config;

import androidx.lifecycle.ViewModel;

import javax.inject.Provider;

import java.util.Map;

/**
 * Each get() reads the map from creatorsProvider and builds a new ViewModelFactory.
 * DaggerAppComponent wraps this provider in DoubleCheck.provider.
 */
public final class ViewModelFactoryProvider implements Provider<ViewModelFactory> {
  private final Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider;

  public ViewModelFactoryProvider(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public ViewModelFactory get() {
    return newViewModelFactory(creatorsProvider.get());
  }

  public static ViewModelFactoryProvider create(
      Provider<Map<Class<? extends ViewModel>, Provider<ViewModel>>> creatorsProvider) {
    return new ViewModelFactoryProvider(creatorsProvider);
  }

  /**
   * Static form that needs no provider instance; get delegates to it, so both paths build the
   * factory the same way.
   */
  public static ViewModelFactory newViewModelFactory(
      Map<Class<? extends ViewModel>, Provider<ViewModel>> creators) {
    return new ViewModelFactory(creators);
  }
}
