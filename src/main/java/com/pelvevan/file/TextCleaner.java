package com.pelvevan.file;

import android.net.Uri;
import android.util.Patterns;

import com.pelvevan.config.AppLocator;

import java.util.regex.Pattern;

/**
 * Turns typed text into the URLs that bookmarks, filter lists and search engines store.
 */
public class TextCleaner {

    private static final Pattern SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final Pattern HOST_PORT = Pattern.compile("^[^/:]+:\\d+(/.*)?$");

    /** The text trimmed, without line breaks or other control characters; "" for null. */
    public static String clean(String text) {
        return text == null ? "" : text.replaceAll("\\p{Cntrl}", "").trim();
    }

    /** A web address, with or without its http(s) scheme. */
    public static boolean isValidUrl(String url) {
        String text = clean(url);
        return !text.isEmpty() && Patterns.WEB_URL.matcher(text).matches();
    }

    /** A filter-list address: trimmed, https:// added when it has no scheme. */
    public static String normalizeUrl(String url) {
        String text = clean(url);
        return text.isEmpty() || text.contains("://") ? text : "https://" + text;
    }

    /**
     * What the user typed, as a URL: "" when empty; kept when it has a scheme; http:// added when
     * it is an address; otherwise a search for it with the search engine. Callers pass the current
     * engine, whose template (with "%s" for the term) the settings give.
     */
    public static String cleanUrl(String input, int searchEngine) {
        String text = clean(input);
        if (text.isEmpty() || SCHEME.matcher(text).find() && !HOST_PORT.matcher(text).matches()) {
            return text;
        }
        if (text.indexOf(' ') < 0 && Patterns.WEB_URL.matcher(text).matches()) {
            return "http://" + text;
        }
        return AppLocator.getSettings().getSearchUrl(searchEngine).replace("%s", Uri.encode(text));
    }
}
