/*
 * Turns language tags into names written in their own language, lists the app's fixed language
 * choices and the device's languages, and builds a Context whose resources use a chosen locale
 * list. wrapContextWithLocale creates a new configuration context on API 17 and above; on older
 * versions it calls updateLocale, which changes the given context's Resources in place.
 */
package com.pelvevan.file;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.pelvevan.vrm.R;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Handy helper runs getting locale information of app user.
 */
public class LocaleHelper {

    public static String getLanguageDisplayName(Context context, String tag) {
        if (TextUtils.isEmpty(tag)) return context.getString(R.string.ea);
        // Only the exact tag "zh-TW" maps to the traditional name; any other "zh-" tag, such as
        // "zh-HK", falls to the simplified one.
        if (tag.startsWith("zh-")) {
            return tag.equals("zh-TW") ? "中文(繁體)" : "中文(简体)";
        }
        LocaleListCompat locales = LocaleListCompat.forLanguageTags(tag);
        Locale locale = locales.get(0);
        // The locale is displayed in itself, so "en-US" traced through here gives "English(United
        // States)", while "uk" has no country and stays "українська".
        String language = locale.getDisplayLanguage(locale);
        String country = locale.getDisplayCountry(locale);
        if (!country.isEmpty()) {
            language += "(" + country + ")";
        }
        return language;
    }

    public static Map<String, String> getSupportedLanguages() {
        // A HashMap gives no fixed iteration order, so callers that show these entries must sort
        // them.
        Map<String, String> languages = new HashMap<>();
        languages.put("en", "English");
        languages.put("ru", "русский");
        languages.put("uk", "українська");

        return languages;
    }

    public static List<String> getSystemLanguages() {
        List<String> languages = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList list = Resources.getSystem().getConfiguration().getLocales();
            for (int i = 0; i < list.size(); i++) {
                Locale locale = list.get(i);
                // Only the language code is kept, so "en-US" and "en-GB" both add "en" and the
                // duplicate stays in the list.
                languages.add(locale.getLanguage());
            }
        } else {
            languages.add(Resources.getSystem().getConfiguration().locale.getLanguage());
        }

        return languages;
    }

    @SuppressWarnings("deprecation")
    private static void updateLocale(Context ctx, Locale locale) {
        Resources resources = ctx.getResources();
        // If requested locale is same as current APP locale, return
        if (resources.getConfiguration().locale.equals(locale)) return;

        DisplayMetrics dm = resources.getDisplayMetrics();
        // This is the live configuration of these resources, so setting its locale changes it
        // before updateConfiguration applies it.
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Returns a context that uses the given locales.
     * On API levels below 17 the context's resources are updated in place instead.
     * @param ctx Context to be adapted
     * @param locales LocaleWrapper to be applied
     * @return the adapted context
     */
    public static Context wrapContextWithLocale(Context ctx, LocaleListCompat locales) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Copying first leaves the source context's configuration untouched.
            Configuration config = new Configuration(ctx.getResources().getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From API 24 the whole preference list is applied; before that only its first
                // locale is used.
                config.setLocales((LocaleList) locales.unwrap());
            } else {
                config.setLocale(locales.get(0));
            }
            return ctx.createConfigurationContext(config);
        } else {
            updateLocale(ctx, locales.get(0));
            return ctx;
        }
    }
}
