package com.pelvevan.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;

import app.adblock.AdBlocker;

/**
 * The settings screen that ViewInjector.injectFourth gives the AdBlocker. Nothing opens it yet,
 * and the code does not say what it shows.
 */
public class OptionsFragment extends Fragment {
    AdBlocker optionsStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.builder().setAppComponent(BrowserApp.getAppComponent()).build().injectFourth(this);
    }
}
