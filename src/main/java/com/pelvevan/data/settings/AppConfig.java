/*
 * Stores the app's preferences as typed getters and setters over one private SharedPreferences
 * file. Each read passes its own default, and each write commits through apply().
 * getInstance(Context) keeps one instance per application context, and the no-argument getInstance
 * returns the last one made, which is null before any. Service URLs come from an ApiUrls set
 * chosen by the sync option, and the login and sync URLs can be rehosted by a stored server
 * address. Night mode combines a stored choice with a system flag that lives only in memory.
 */
package com.pelvevan.data.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.design.model.LogoDesignInfo;
import com.pelvevan.design.model.SearchBarDesignInfo;
import com.pelvevan.design.model.ShapeDesignInfo;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.m.endpoints.ApiUrls;
import com.pelvevan.m.endpoints.ProdApiUrls;
import com.pelvevan.m.endpoints.UsApiUrls;
import com.pelvevan.vrm.R;

/**
 * The app's preferences: one SharedPreferences file, one key per preference. The night theme
 * follows the system until the user picks one with setNightMode.
 */
public class AppConfig {

    /**
     * Index 0 in both arrays is the custom engine, left null here. Indexes 1 to 3 are the built-in
     * engines, and the two arrays must stay the same length and order, because search_engine
     * values index them.
     */
    private static final String[] ENGINE_NAMES = {null, "Google", "Bing", "DuckDuckGo"};
    private static final String[] ENGINE_URLS = {null, "https://www.google.com/search?q=%s",
            "https://www.bing.com/search?q=%s", "https://duckduckgo.com/?q=%s"};

    private static AppConfig instance;
    // The application the instance belongs to: a new one (a new start of the app in the same
    // process, as under Robolectric) gets a new instance.
    private static Context owner;

    /**
     * Every getter reads through this object, so a value written by apply() is visible to the next
     * read at once.
     */
    private final SharedPreferences prefs;
    /**
     * Not persisted. It is false in each new instance until setSystemNightMode or
     * shouldNightModeChange sets it.
     */
    private boolean systemNight;

    private AppConfig(Context context) {
        prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static synchronized AppConfig getInstance(Context context) {
        // Compares application contexts by identity. Any other Context of the same application
        // reuses the instance, and a different application replaces it and its in-memory
        // systemNight.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new AppConfig(owner);
        }
        return instance;
    }

    /**
     * The instance made by getInstance(Context), which BrowserApp calls first.
     */
    public static AppConfig getInstance() {
        // Returns null if getInstance(Context) has not yet run in this process.
        return instance;
    }

    /**
     * Index 0 is the custom engine (getCustomSearchUrl).
     */
    public static String[] getSearchEngineNames(Context context) {
        // Cloned so the shared static array keeps its null slot. The result has four names with
        // the localized custom label first.
        String[] names = ENGINE_NAMES.clone();
        names[0] = context.getString(R.string.cg);
        return names;
    }

    /**
     * getBoolean, getInt and getString throw ClassCastException if the key already holds a value
     * of another type.
     */
    private boolean get(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    private int get(String key, int def) {
        return prefs.getInt(key, def);
    }

    private String get(String key, String def) {
        return prefs.getString(key, def);
    }

    private void put(String key, boolean value) {
        // apply() updates memory at once and writes the file in the background. A sequence of puts
        // is therefore several separate edits, not one transaction.
        prefs.edit().putBoolean(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    // Server addresses: the sync option picks the host set.

    private ApiUrls urls() {
        // Sync option 1 picks UsApiUrls, and every other value, including the default 0, picks
        // ProdApiUrls. A new object is built on each call.
        return getSyncOption() == 1 ? new UsApiUrls() : new ProdApiUrls();
    }

    // The account service's address ("scheme://host[:port]"), which replaces the host of the
    // login and sync URLs; the default "" keeps the hosts of the ApiUrls set.
    private String withSyncServer(String url) {
        String server = get("sync_server", "");
        return server.isEmpty() ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public void setSyncServer(String address) {
        // Stored as given, with "" restoring the ApiUrls hosts. Since the kept path starts with
        // '/', an address ending in '/' yields a double slash.
        put("sync_server", address);
    }

    public String getLoginUrl() {
        return withSyncServer(urls().userUrl());
    }

    public String getSyncUrl() {
        return withSyncServer(urls().syncUrl());
    }

    public String getPostUrl() {
        String url = getSyncUrl();
        return url.substring(0, url.length() - 1);
    }

    public String getTermsUrl() {
        // Unlike login and sync, these three URLs are never rehosted by sync_server.
        return urls().termsUrl();
    }

    public String getPrivacyUrl() {
        return urls().privacyUrl();
    }

    public String getAddonsUrl() {
        return urls().addonsUrl();
    }

    // The update server's address ("scheme://host[:port]"), under which the update check reads
    // /v1/latest_play.json or /v1/latest_cn.json.
    public String getUpdateServer() {
        // This default applies until setUpdateServer stores an address.
        return get("update_server", "https://res.updates.example");
    }

    public void setUpdateServer(String address) {
        put("update_server", address);
    }

    // Sync account. The password is kept as its MD5 hex.

    public String getUserName() {
        return get("user_name", "");
    }

    public void setUserName(String name) {
        put("user_name", name);
    }

    public String getPassword() {
        return get("password", "");
    }

    public void setPassword(String md5) {
        // Stores the string as passed. No hashing happens here, so callers must pass the MD5 hex
        // already computed.
        put("password", md5);
    }

    public boolean isLoggedIn() {
        return get("logged_in", false);
    }

    public void setLoggedIn(boolean loggedIn) {
        put("logged_in", loggedIn);
    }

    public int getSyncOption() {
        // The default 0 selects the production host set in urls().
        return get("sync_option", 0);
    }

    public void setSyncOption(int option) {
        put("sync_option", option);
    }

    // Privacy

    public boolean isLocationEnabled() {
        return get("location", false);
    }

    public void setLocationEnabled(boolean enabled) {
        put("location", enabled);
    }

    public boolean isCookiesEnabled() {
        return get("cookies", true);
    }

    public void setCookiesEnabled(boolean enabled) {
        put("cookies", enabled);
    }

    public boolean isSavePassword() {
        return get("save_password", false);
    }

    public void setSavePassword(boolean save) {
        put("save_password", save);
    }

    public boolean isBlockThirdPartyCookies() {
        return get("block_third_party_cookies", false);
    }

    public void setBlockThirdPartyCookies(boolean block) {
        put("block_third_party_cookies", block);
    }

    // Advanced

    public boolean isOptionZeroEnabled() {
        return get("option_0", false);
    }

    public void setOptionZeroEnabled(boolean enabled) {
        put("option_0", enabled);
    }

    public boolean isOptionOneEnabled() {
        return get("option_1", false);
    }

    public void setOptionOneEnabled(boolean enabled) {
        put("option_1", enabled);
    }

    public boolean isOptionTwoEnabled() {
        return get("option_2", false);
    }

    public void setOptionTwoEnabled(boolean enabled) {
        put("option_2", enabled);
    }

    public boolean isOptionFourEnabled() {
        return get("option_4", false);
    }

    public void setOptionFourEnabled(boolean enabled) {
        put("option_4", enabled);
    }

    public boolean isOptionSixEnabled() {
        return get("option_6", false);
    }

    public void setOptionSixEnabled(boolean enabled) {
        put("option_6", enabled);
    }

    public boolean isJavaScriptEnabled() {
        return get("javascript", true);
    }

    public void setJavaScriptEnabled(boolean enabled) {
        put("javascript", enabled);
    }

    public boolean isDebugging() {
        return get("debugging", false);
    }

    public void setDebugging(boolean debugging) {
        put("debugging", debugging);
    }

    // Web pages (read by BrowserConfig)

    public boolean isSmartImageMode() {
        return get("smart_images", false);
    }

    public void setSmartImageMode(boolean smart) {
        put("smart_images", smart);
    }

    public boolean isBlockImages() {
        return get("block_images", false);
    }

    public void setBlockImages(boolean block) {
        put("block_images", block);
    }

    /**
     * 1..5, 3 is 100%.
     */
    public int getTextZoomLevel() {
        // The level is not clamped on read or write, so callers must keep it within 1 to 5.
        return get("text_zoom", 3);
    }

    public void setTextZoomLevel(int level) {
        put("text_zoom", level);
    }

    public boolean isDoNotTrack() {
        return get("do_not_track", false);
    }

    public void setDoNotTrack(boolean doNotTrack) {
        put("do_not_track", doNotTrack);
    }

    public boolean isPrivateBrowsing() {
        return get("private", false);
    }

    public void setPrivateBrowsing(boolean enabled) {
        put("private", enabled);
    }

    public boolean isSaveData() {
        return get("save_data", false);
    }

    public void setSaveData(boolean saveData) {
        put("save_data", saveData);
    }

    public boolean isZoomControls() {
        return get("zoom_controls", false);
    }

    public boolean isPinned() {
        return get("pinned", false);
    }

    public boolean isDesktopMode() {
        // Desktop mode lives under the key "legacy", so the key must not be renamed without losing
        // saved values.
        return get("legacy", false);
    }

    public void setDesktopMode(boolean desktop) {
        put("legacy", desktop);
    }

    public boolean isFlingMode() {
        return get("fling", false);
    }

    /**
     * The user-agent choice: 1-based index into R.array.o, 1 = default, 6 = getCustomUserAgent.
     */
    public int getUserAgentChoice() {
        return get("user_agent", 1);
    }

    public void setUserAgentChoice(int choice) {
        put("user_agent", choice);
    }

    public String getCustomUserAgent(String def) {
        // def is returned only while no custom value has been stored.
        return get("custom_user_agent", def);
    }

    public void setCustomUserAgent(String userAgent) {
        put("custom_user_agent", userAgent);
    }

    public boolean isDarkModeActive(boolean def) {
        // The caller's def applies only until a value is stored. After that the stored value wins.
        return get("dark_pages", def);
    }

    public void setDarkModeActive(boolean active) {
        put("dark_pages", active);
    }

    public boolean isDarkPageForced() {
        return get("dark_page_forced", false);
    }

    /**
     * Dark web pages at night: the night-mode screen's choice (isDarkModeActive), which then
     * defaults to what the web view supports.
     */
    public boolean isDarkPageAuto() {
        // With dark_pages unset, this yields true only if BrowserConfig.darkModeActive is true and
        // dark pages are not forced.
        return isDarkModeActive(BrowserConfig.darkModeActive && !isDarkPageForced());
    }

    /**
     * The menu's dark web pages: always, at night, or off when both are false.
     */
    public void setDarkPage(boolean forced, boolean auto) {
        // Written as two separate apply() edits, forced first.
        put("dark_page_forced", forced);
        setDarkModeActive(auto);
    }

    // Night mode

    public boolean isNightMode() {
        // Once "night" has been stored, the system flag is ignored, and no method in this class
        // removes the key. For example, with no stored key and systemNight true, this returns
        // true.
        return prefs.contains("night") ? get("night", false) : systemNight;
    }

    public void setNightMode(boolean night) {
        put("night", night);
    }

    public void setSystemNightMode(boolean night) {
        // Only the in-memory flag changes. The next getInstance after an application change starts
        // again from false.
        systemNight = night;
    }

    /**
     * Records the system state and tells whether the theme to show changed with it.
     */
    public boolean shouldNightModeChange(boolean night) {
        // Compares the effective theme before and after. For example, with no stored choice and
        // the system going from day to night, before is false and after is true, so this returns
        // true. With "night" stored, it always returns false.
        boolean before = isNightMode();
        systemNight = night;
        return isNightMode() != before;
    }

    public int getOpacity() {
        return get("opacity", 0);
    }

    public void setOpacity(int opacity) {
        put("opacity", opacity);
    }

    // Menu and toolbar

    public boolean isFullscreenEnabled() {
        return get("fullscreen", false);
    }

    public void setFullscreenEnabled(boolean enabled) {
        put("fullscreen", enabled);
    }

    public boolean isHideToolbar() {
        return get("hide_toolbar", false);
    }

    public void setHideToolbar(boolean hide) {
        put("hide_toolbar", hide);
    }

    /**
     * The toolbar buttons back, forward, home, exit and menu hold R.array.h positions 0 to 4.
     */
    public int getActionSlot0() {
        // The five slots default to 0 through 4, one per button.
        return get("action_0", 0);
    }

    public void setActionSlot0(int action) {
        put("action_0", action);
    }

    public int getActionSlot1() {
        return get("action_1", 1);
    }

    public void setActionSlot1(int action) {
        put("action_1", action);
    }

    public int getActionSlot2() {
        return get("action_2", 2);
    }

    public void setActionSlot2(int action) {
        put("action_2", action);
    }

    public int getActionSlot3() {
        return get("action_3", 3);
    }

    public void setActionSlot3(int action) {
        put("action_3", action);
    }

    public int getActionSlot4() {
        return get("action_4", 4);
    }

    public void setActionSlot4(int action) {
        put("action_4", action);
    }

    public int getDragUpAction() {
        return get("drag_up", 0);
    }

    public void setDragUpAction(int action) {
        put("drag_up", action);
    }

    public int getDragDownAction() {
        return get("drag_down", 0);
    }

    public void setDragDownAction(int action) {
        put("drag_down", action);
    }

    // Ad block

    public boolean isAdblockEnabled() {
        return get("adblock", true);
    }

    public void setAdblockEnabled(boolean enabled) {
        put("adblock", enabled);
    }

    public boolean isElementHidingEnabled() {
        return get("adblock_feature", true);
    }

    public void setElementHidingEnabled(boolean enabled) {
        put("adblock_feature", enabled);
    }

    public int getAdblockRuleCount() {
        return get("adblock_rule_count", 0);
    }

    public long getAdblockUpdateTime() {
        // Uses prefs directly because the helpers have no long overloads.
        return prefs.getLong("adblock_update_time", 0L);
    }

    public void setAdblockRuleCount(int count) {
        put("adblock_rule_count", count);
    }

    public void setAdblockUpdateTime(long time) {
        // Stored as a long under its own key, paired with the rule count by the caller.
        prefs.edit().putLong("adblock_update_time", time).apply();
    }

    // Search

    public int getSearchEngine() {
        // The default 1 is the first built-in engine in the arrays above.
        return get("search_engine", 1);
    }

    public void setSearchEngine(int engine) {
        put("search_engine", engine);
    }

    public String getCustomSearchUrl() {
        return get("custom_search_url", "");
    }

    public void setCustomSearchUrl(String url) {
        put("custom_search_url", url);
    }

    /**
     * The current engine's template, "%s" standing for the query.
     */
    public String getSearchUrl() {
        return getSearchUrl(getSearchEngine());
    }

    /** The search template of that engine: a built-in one, else the custom one. */
    public String getSearchUrl(int engine) {
        // Engine 0, a negative value or one past the last built-in all fall back to the custom
        // template, which is "" until set.
        return engine > 0 && engine < ENGINE_URLS.length ? ENGINE_URLS[engine] : getCustomSearchUrl();
    }

    // Home page design

    public int getBarColor() {
        // -1 is stored while no color has been chosen.
        return get("bar_color", -1);
    }

    public void setBarColor(int color) {
        put("bar_color", color);
    }

    public boolean isBarColorLocked() {
        return get("bar_color_locked", false);
    }

    public String getTabs() {
        return get("tabs", "");
    }

    public void saveCheckedKeys(String keys) {
        put("checked_keys", keys);
    }

    public String getCheckedKeys() {
        return get("checked_keys", "");
    }

    public String getHintText() {
        return get("hint_text", "");
    }

    public void setHintText(String text) {
        put("hint_text", text);
    }

    public String getTitleText() {
        return get("title_text", "");
    }

    public void setTitleText(String text) {
        put("title_text", text);
    }

    public int getLogoType() {
        return get("logo_type", 0);
    }

    public void setLogoType(int type) {
        put("logo_type", type);
    }

    public String getLogoHtml() {
        return get("logo_html", "");
    }

    public void setLogoHtml(String html) {
        put("logo_html", html);
    }

    public FavoritesDesignInfo getFavoriteDesign() {
        // Each design object is built from one packed int, and its setter stores getFlags() back.
        // Get and set round-trip through that int, with the literal as the initial value.
        return new FavoritesDesignInfo(get("favorite_design", 2080814));
    }

    public void setFavoriteDesign(FavoritesDesignInfo info) {
        put("favorite_design", info.getFlags());
    }

    public LogoDesignInfo getLogoDesign() {
        return new LogoDesignInfo(get("logo_design", 192947200));
    }

    public void setLogoDesign(LogoDesignInfo info) {
        put("logo_design", info.getFlags());
    }

    public ShapeDesignInfo getSearchBarDesign() {
        return new ShapeDesignInfo(get("search_bar_design", 2605183));
    }

    public void setSearchBarDesign(ShapeDesignInfo info) {
        put("search_bar_design", info.getFlags());
    }

    public SearchBarDesignInfo getCustomDesign() {
        // Starts from 0 flags while nothing is stored.
        return new SearchBarDesignInfo(get("custom_design", 0));
    }

    public void setCustomDesign(SearchBarDesignInfo info) {
        put("custom_design", info.getFlags());
    }

    /**
     * When on, the favorites grid keeps no spare column.
     */
    public boolean isGridOptionEnabled() {
        return get("grid_option", false);
    }

    public String getBackgroundImage() {
        return get("background_image", "");
    }

    public void setBackgroundImage(String path) {
        put("background_image", path);
    }

    public int getBackgroundColor() {
        return get("background_color", -1);
    }

    public void setBackgroundColor(int color) {
        put("background_color", color);
    }

    public String getFontName() {
        return get("font_name", "");
    }

    public void setFontName(String name) {
        put("font_name", name);
    }

    // Other

    /**
     * A language tag, "" for the system language.
     */
    public String getLanguage() {
        // Stored as given, with no check that the tag is valid.
        return get("language", "");
    }

    public void setLanguage(String tag) {
        put("language", tag);
    }

    public boolean isFragmentRemovalEnabled() {
        return get("fragment_removal", false);
    }

    public void setFragmentRemovalEnabled(boolean enabled) {
        put("fragment_removal", enabled);
    }

    public int getSortMode() {
        return get("sort_mode", 0);
    }

    public void setSortMode(int mode) {
        put("sort_mode", mode);
    }

    public String getSavedTaskIds() {
        // Stored as one opaque string, which callers format and parse.
        return get("task_ids", "");
    }

    public void setSavedTaskIds(String ids) {
        put("task_ids", ids);
    }

    /**
     * Disabled user-script ids, stored comma-separated.
     */
    public int[] getDisabledIds() {
        // For example, "3,7" gives [3, 7] and "" gives an empty array. A non-numeric or empty
        // part, as in "1,,2", makes Integer.parseInt throw NumberFormatException.
        String text = get("disabled_scripts", "");
        if (text.isEmpty()) {
            return new int[0];
        }
        String[] parts = text.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i]);
        }
        return ids;
    }

    public void setDisabledIds(int[] ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // A comma goes before every id but the first, so [3, 7] stores "3,7". An empty array
            // stores "", which getDisabledIds reads back as no ids.
            text.append(text.length() == 0 ? "" : ",").append(id);
        }
        put("disabled_scripts", text.toString());
    }
}
