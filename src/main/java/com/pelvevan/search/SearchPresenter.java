package com.pelvevan.search;

import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.m.browser.site.DomainSettings;
import com.pelvevan.userscript.ScriptPointerManager;

import org.json.JSONObject;

import app.adblock.AdBlocker;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * The browser's page logic behind BrowserFragment's BrowserCallbacks: site settings, ad blocking,
 * element hiding, user scripts and history.
 */
public class SearchPresenter {
    private final SearchHost host;
    private final SiteManager siteManager;
    private final AdBlocker adBlocker;
    private final ScriptPointerManager scriptManager;

    public SearchPresenter(SearchHost host, SiteManager siteManager, AdBlocker adBlocker, ScriptPointerManager scriptManager) {
        this.host = host;
        this.siteManager = siteManager;
        this.adBlocker = adBlocker;
        this.scriptManager = scriptManager;
    }

    /**
     * Gives a web view the browser's settings; the page's own site settings follow on each page
     * start.
     */
    public void applySettings(WebView view) {
        siteManager.applySettings(view);
        siteManager.applySiteSettings(view, view.getUrl());
    }

    public void setupWebView(WebView view) {
        siteManager.configureWebView(view);
        siteManager.applySettings(view);
    }

    public void onPageStarted(WebView view, String url) {
        siteManager.applySiteSettings(view, url);
    }

    /**
     * Runs on the web view's network thread. pageUrl is the page that makes the request.
     */
    public WebResourceResponse interceptRequest(WebResourceRequest request, String scheme, String pageUrl) {
        if (!("http".equals(scheme) || "https".equals(scheme)) || !isAdblockEnabled(pageUrl)) {
            return null;
        }
        return adBlocker.shouldBlock(request, pageUrl) ? AdBlocker.EMPTY_RESPONSE : null;
    }

    /**
     * The settings of the page's site (DomainSettingsFragment), when they are switched on: its ad
     * blocking and private browsing then stand in for the global ones.
     */
    private static DomainSettings siteOf(String url) {
        DomainSettings site = BrowserConfig.sites.get(SiteManager.siteKey(url));
        return site != null && site.isAllEnabled() ? site : null;
    }

    private static boolean isAdblockEnabled(String pageUrl) {
        DomainSettings site = siteOf(pageUrl);
        boolean enabled = AppLocator.getSettings().isAdblockEnabled();
        return site == null ? enabled : site.getAdblockEnabled(enabled);
    }

    public boolean isBlockedUrl(String url) {
        return AppLocator.getSettings().isAdblockEnabled() && adBlocker.shouldBlockUrl(url, null);
    }

    /**
     * Adds the ad blocker's element-hiding style and runs the user scripts that match the page.
     */
    public void onPageFinished(WebView view, String url) {
        if (isAdblockEnabled(url)) {
            String css = adBlocker.getDisplayNoneCss(url);
            if (css != null && !css.isEmpty()) {
                WebViewHelper.runScript(view, "(function(){var s=document.createElement('style');s.textContent="
                        + JSONObject.quote(css) + ";(document.head||document.documentElement).appendChild(s);})();");
            }
        }
        WebViewHelper.runScript(view, scriptManager.findScriptsForUrl(url));
    }

    public void saveHistory(String url, String title) {
        DomainSettings site = siteOf(url);
        if (URLUtil.isNetworkUrl(url) && (site == null || !site.getPrivateBrowsing(false))) {
            BookmarkDatabase database = BookmarkDatabase.getInstance(host.getHostContext());
            Schedulers.io().scheduleDirect(() -> database.recordVisit(url, title));
        }
    }
}
