/*
 * Keeps per-domain site settings in the shared BrowserConfig.sites map, filled from a SiteStore
 * when constructed, and pushes global and per-site options into WebViews. Edits take two calls:
 * getSite sets currentSite, then saveSite updates the map at once and mirrors the change to the
 * store on a cached background thread. applySettings sets view-wide options from BrowserConfig.
 * applySiteSettings picks settings for each page and tags the view with the set it holds, so
 * further loads within one site skip re-applying them.
 */
package com.pelvevan.m.browser;

import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvevan.event.config.AppConstants;
import com.pelvevan.event.config.BuildInfo;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.common.util.UserAgentHelper;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.widget.webview.ExtendedWebView;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.m.browser.site.DomainSettings;
import com.pelvevan.m.browser.site.SiteStore;
import com.pelvevan.vrm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SiteManager {

  /**
   * Marks views that hold the global settings; BrowserConfig.applyPreferences renames it on each
   * call, so older tags stop matching.
   */
  public static String defaultTag = "g";

  private final SiteStore store;
  /**
   * Set by getSite and written by saveSite, so saveSite stores whatever object the last getSite
   * returned.
   */
  private DomainSettings currentSite;

  /**
   * The load runs on the calling thread, so the map holds the stored domains once this returns.
   */
  public SiteManager(SiteStore store) {
    this.store = store;
    startLoad();
  }

  /**
   * Runs on a background thread with flags computed by saveSite: deleting wins, otherwise an
   * existing domain is replaced and a new one is added.
   */
  private void syncStore(boolean deleting, String domain, boolean update, DomainSettings site) {
    if (deleting) {
      store.remove(domain);
      return;
    }
    if (update) {
      store.replace(domain, site);
    }
    else {
      store.add(domain, site);
    }
  }

  /**
   * Replaces the whole map, so entries added only in memory are dropped.
   */
  private void loadSites() {
    BrowserConfig.sites.clear();
    BrowserConfig.sites.putAll(store.getAll());
  }

  private void removeFromStore(String domain) {
    store.remove(domain);
  }

  private void startLoad() {
    loadSites();
  }

  /**
   * The key of a page's site settings: its host without "www.", or with it for a site that was
   * added so, as a bare host is kept as typed.
   */
  public static String siteKey(String url) {
    String host = IntentUtils.getHost(url, false);
    return BrowserConfig.sites.containsKey(host) ? host : IntentUtils.getHost(url, true);
  }

  public boolean containsSite(String domain) {
    return BrowserConfig.sites.containsKey(domain);
  }

  public void configureWebView(WebView view) {
    WebViewHelper.configureWebView(view);
  }

  public void applySettings(WebView view) {
    int apiLevel = Build.VERSION.SDK_INT;
    if (view == null) {
      return;
    }
    WebSettings settings = view.getSettings();
    // Forced dark is set explicitly off unless both dark flags are on and the build is not pre-Q.
    if (apiLevel >= Build.VERSION_CODES.Q) {
      boolean forceDark = false;
      if (BrowserConfig.darkEnabled && BrowserConfig.darkModeActive && !BuildInfo.IS_PRE_Q) {
        forceDark = true;
      }
      settings.setForceDark(forceDark ? WebSettings.FORCE_DARK_ON : WebSettings.FORCE_DARK_OFF);
    }
    settings.setSupportMultipleWindows(BrowserConfig.multipleWindows);
    settings.setGeolocationEnabled(BrowserConfig.locationEnabled);
    if (AppConstants.SDK_VERSION <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      settings.setSavePassword(BrowserConfig.savePassword);
    }
    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    // A plain WebView throws ClassCastException here, which is caught below, so these two options
    // are set only on an ExtendedWebView.
    try {
      ((ExtendedWebView) view).setDoNotTrack(BrowserConfig.doNotTrack);
      ((ExtendedWebView) view).setSaveData(BrowserConfig.saveData);
    }
    catch (Exception e) {
      // not an ExtendedWebView
    }
    if (apiLevel >= Build.VERSION_CODES.LOLLIPOP) {
      CookieManager.getInstance().setAcceptThirdPartyCookies(view, !BrowserConfig.blockThirdPartyCookies);
    }
    // This is a static switch, so it covers every WebView in the process.
    if (apiLevel >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(BrowserConfig.debugging);
    }
  }

  /**
   * The R.string.ip tag records which set was applied: "f" for file URLs, the site key, or
   * defaultTag. When the tag already matches, the method returns at once.
   */
  public void applySiteSettings(WebView view, String url) {
    if (view == null) {
      return;
    }
    String tag = (String) view.getTag(R.string.ip);
    WebSettings settings = view.getSettings();
    String domain;
    // Local files get a transparent background, images and JavaScript on, the default user agent
    // and 100% text zoom.
    if (url != null && URLUtil.isFileUrl(url)) {
      if ("f".equals(tag)) {
        return;
      }
      view.setBackgroundColor(Color.TRANSPARENT);
      settings.setLoadsImagesAutomatically(true);
      settings.setBlockNetworkImage(false);
      settings.setJavaScriptEnabled(true);
      settings.setUserAgentString(null);
      settings.setTextZoom(100);
      view.setTag(R.string.ip, "f");
      return;
    }
    else {
      String key = siteKey(url);
      DomainSettings site;
      // Per-site values apply only for a stored site whose isAllEnabled() is true; anything else
      // takes the global branch.
      if (key != null && key.length() > 0 && (site = BrowserConfig.sites.get(key)) != null && site.isAllEnabled()) {
        if (key.equals(tag)) {
          return;
        }
        // Each getter falls back to the global value, and a user-agent override of -1 means the
        // global choice.
        boolean desktop = site.getDesktopMode(BrowserConfig.desktopMode);
        settings.setUserAgentString(
            UserAgentHelper.buildUserAgent(
                site.getUserAgentOverride() == -1 ?
                    BrowserConfig.userAgentChoice :
                    site.getUserAgentOverride(),
                site.getCustomUserAgent(null),
                desktop));
        settings.setJavaScriptEnabled(site.getJavaScriptEnabled(BrowserConfig.javaScriptEnabled));
        boolean blockImages = site.getBlockImages(BrowserConfig.blockImages);
        settings.setLoadsImagesAutomatically(!blockImages);
        settings.setBlockNetworkImage(blockImages);
        settings.setTextZoom(BrowserConfig.textZoom);
        domain = key;
      }
      else {
        if (defaultTag.equals(tag)) {
          return;
        }
        settings.setUserAgentString(BrowserConfig.userAgentString);
        settings.setJavaScriptEnabled(BrowserConfig.javaScriptEnabled);
        settings.setLoadsImagesAutomatically(!BrowserConfig.blockImages);
        settings.setBlockNetworkImage(BrowserConfig.blockImages);
        settings.setTextZoom(BrowserConfig.textZoom);
        domain = defaultTag;
      }
    }
    view.setTag(R.string.ip, domain);
    boolean dark = BrowserConfig.darkEnabled && BrowserConfig.darkModeActive;
    view.setBackgroundColor(dark ? Color.TRANSPARENT : Color.WHITE);
  }


  /**
   * Must follow getSite for the same domain. A currentSite still at its defaults means removal,
   * and for a domain that was never stored nothing is written.
   */
  public void saveSite(final String domain) {
    if (domain != null && domain.length() != 0 && currentSite != null) {
      boolean deleting = currentSite.isDefault();
      // Read before the put below, so it decides between replace and add.
      boolean update = BrowserConfig.sites.containsKey(domain);
      if (deleting) {
        BrowserConfig.sites.remove(domain);
        if (!update) {
          return;
        }
      }
      else {
        BrowserConfig.sites.put(domain, currentSite);
      }
      // The local copy keeps the background write on this object even if getSite changes
      // currentSite first.
      DomainSettings site = currentSite;
      ThreadHelper.executeOnCachedThread(() -> syncStore(deleting, domain, update, site));
    }
  }

  /**
   * Memory only; a later load from the store drops the entry.
   */
  public void putSite(String domain, DomainSettings settings) {
    if (domain == null || domain.length() == 0 || settings == null) {
      return;
    }
    BrowserConfig.sites.put(domain, settings);
  }

  public List<String> getSiteNames() {
    Set<String> set = BrowserConfig.sites.keySet();
    ArrayList<String> names = new ArrayList<>(set);
    Collections.sort(names);
    return names;
  }

  /**
   * Returns the map's own object, so edits change the map at once; a null, empty or unknown domain
   * gets a fresh DomainSettings.
   */
  public DomainSettings getSite(String domain) {
    if (domain == null || domain.isEmpty() || (currentSite = BrowserConfig.sites.get(domain)) == null) {
      currentSite = new DomainSettings();
    }
    return currentSite;
  }

  /**
   * Removes the domain from memory at once and from the store on a cached thread; an unknown
   * domain does nothing.
   */
  public void removeSite(final String domain) {
    if (TextUtils.isEmpty(domain)) {
      return;
    }
    if (BrowserConfig.sites.containsKey(domain)) {
      BrowserConfig.sites.remove(domain);
    }
    else {
      return;
    }
    ThreadHelper.executeOnCachedThread(() -> removeFromStore(domain));
  }

  /**
   * Memory only; the store keeps the entry, so a later load restores it.
   */
  public void forgetSite(String domain) {
    if (domain == null || domain.isEmpty()) {
      return;
    }
    BrowserConfig.sites.remove(domain);
  }

}
