package com.pelvevan.settings;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;

import app.adblock.AdBlocker;

/**
 * A settings screen that ViewInjector.inject gives the AdBlocker. No screen opens it, and it shows
 * nothing of its own.
 */
public class OptionsFragment extends Fragment {
    AdBlocker adBlocker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.builder().setAppComponent(BrowserApp.getAppComponent()).build().inject(this);
    }
}
