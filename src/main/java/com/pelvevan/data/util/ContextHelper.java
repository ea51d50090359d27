package com.pelvevan.data.util;

import android.content.Context;

/**
 * Where About's translation row leads: the page of the translation into the language the app
 * shows.
 */
public class ContextHelper {

    public static String getLinkUrl(Context context) {
        String language = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "https://translate.example/browser/" + language;
    }
}
