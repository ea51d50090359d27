package com.pelvevan.config;

import android.content.Context;

public class AppInitializer {

    public static void initialize(Context context) {
    }
}
