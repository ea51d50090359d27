package com.pelvevan.config;

import androidx.lifecycle.ViewModel;

import h.a.a;

import java.util.Map;

/**
 * Each get() reads the map from creatorsProvider and builds a new ViewModelFactory.
 * DaggerAppComponent wraps this provider in f.a.c.a.
 */
public final class ViewModelFactoryProvider implements a<ViewModelFactory> {
  private final a<Map<Class<? extends ViewModel>, a<ViewModel>>> creatorsProvider;

  public ViewModelFactoryProvider(
      a<Map<Class<? extends ViewModel>, a<ViewModel>>> creatorsProvider) {
    this.creatorsProvider = creatorsProvider;
  }

  @Override
  public ViewModelFactory get() {
    return newViewModelFactory(creatorsProvider.get());
  }

  public static ViewModelFactoryProvider create(
      a<Map<Class<? extends ViewModel>, a<ViewModel>>> creatorsProvider) {
    return new ViewModelFactoryProvider(creatorsProvider);
  }

  public static ViewModelFactory newViewModelFactory(
      Map<Class<? extends ViewModel>, a<ViewModel>> creators) {
    return new ViewModelFactory(creators);
  }
}
