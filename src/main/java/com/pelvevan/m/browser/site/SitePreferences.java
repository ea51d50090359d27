/*
 * Keeps each site's DomainSettings as one JSON string under its tag in the private
 * SharedPreferences file "sites". toJson writes a site for add and replace, which commit
 * synchronously; getAll decodes every stored entry through fromJson, and remove deletes one tag.
 */
package com.pelvevan.m.browser.site;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The SiteStore of the app: one SharedPreferences entry per domain, its settings as JSON.
 */
public class SitePreferences implements SiteStore {

    private final SharedPreferences prefs;

    public SitePreferences(Context context) {
        prefs = context.getSharedPreferences("sites", Context.MODE_PRIVATE);
    }

    private static String toJson(DomainSettings site) {
        try {
            // "all" and "ua" are always written, but putOpt drops null values, so an unset switch
            // leaves no key at all; for example, a null desktopMode writes no "legacy".
            return new JSONObject().put("all", site.allEnabled).put("ua", site.userAgentChoice)
                    .putOpt("customUa", site.customUserAgent).putOpt("legacy", site.desktopMode)
                    .putOpt("images", site.blockImages).putOpt("adblock", site.adblockEnabled)
                    .putOpt("js", site.javaScriptEnabled).putOpt("private", site.privateBrowsing).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Boolean opt(JSONObject json, String key) {
        // Checking has() first keeps a missing key null (unset) instead of turning it into false,
        // which would override the caller's default.
        return json.has(key) ? json.optBoolean(key) : null;
    }

    private static DomainSettings fromJson(String text) {
        DomainSettings site = new DomainSettings();
        try {
            JSONObject json = new JSONObject(text);
            site.allEnabled = json.optBoolean("all");
            site.userAgentChoice = json.optInt("ua");
            site.customUserAgent = json.has("customUa") ? json.optString("customUa") : null;
            site.desktopMode = opt(json, "legacy");
            site.blockImages = opt(json, "images");
            site.adblockEnabled = opt(json, "adblock");
            site.javaScriptEnabled = opt(json, "js");
            site.privateBrowsing = opt(json, "private");
        } catch (JSONException e) {
            // a damaged entry reads as defaults
        }
        return site;
    }

    @Override
    public long add(String tag, DomainSettings site) {
        // commit reports whether the write reached storage, and that becomes 1 on success and -1
        // on failure.
        return prefs.edit().putString(tag, toJson(site)).commit() ? 1 : -1;
    }

    @Override
    public void replace(String tag, DomainSettings site) {
        prefs.edit().putString(tag, toJson(site)).commit();
    }

    @Override
    public HashMap<String, DomainSettings> getAll() {
        HashMap<String, DomainSettings> sites = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            // String.valueOf turns any stored value into text, so an entry that is not JSON
            // decodes to a default DomainSettings rather than failing the whole map.
            sites.put(entry.getKey(), fromJson(String.valueOf(entry.getValue())));
        }
        return sites;
    }

    @Override
    public void remove(String tag) {
        prefs.edit().remove(tag).commit();
    }
}
