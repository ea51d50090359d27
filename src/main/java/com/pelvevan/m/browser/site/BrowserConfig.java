/*
 * Holds process-wide browser settings as static fields, together with the shared map of per-domain
 * settings. applyPreferences reads the user preferences, the network type and the WebView package
 * version into those fields. SiteManager then reads the fields when it configures WebViews. Views
 * pick up a preference change only after applyPreferences runs again, because each call also
 * renames SiteManager.defaultTag.
 */
package com.pelvevan.m.browser.site;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.pelvevan.BrowserApp;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.common.util.UserAgentHelper;
import com.pelvevan.file.WebViewHelper;

import app.ui.support.device.DeviceUtils;

import java.util.HashMap;

public class BrowserConfig {


  public static boolean locationEnabled;
  public static boolean desktopMode;
  public static boolean blockImages;
  public static boolean savePassword;
  public static boolean doNotTrack;
  public static boolean saveData;
  public static boolean pinned;
  public static int textZoom;
  public static boolean javaScriptEnabled;
  public static boolean privateBrowsing;
  public static boolean multipleWindows;
  public static boolean zoomControls;
  public static boolean debugging;
  public static boolean blockThirdPartyCookies;
  public static boolean darkEnabled;
  public static boolean darkModeActive;
  public static boolean adblockEnabled;
  public static String channel;
  public static int applyCount;
  public static String userAgentString;
  public static int userAgentChoice;

  private static boolean legacyWebView = false;

  public static void applyPreferences(Context context) {
    applyCount++;
    // Each call makes a new tag ("g1", "g2" and so on), so every view still tagged with an earlier
    // value re-applies the global settings.
    SiteManager.defaultTag = "g" + String.valueOf(applyCount);
    AppConfig prefs = AppConfig.getInstance(context);
    channel = BrowserApp.getChannelName();
    int apiLevel = Build.VERSION.SDK_INT;

    // On O and later this is always on; earlier it depends on the device check.
    multipleWindows = apiLevel >= Build.VERSION_CODES.O ? true
        : !DeviceUtils.isMultiWindowUnsupported();
    locationEnabled = prefs.isLocationEnabled();
    savePassword = prefs.isSavePassword();
    javaScriptEnabled = prefs.isJavaScriptEnabled();
    int netMode = IntentUtils.getNetworkType(context);
    // In smart mode, images are blocked only when the network type is 2; otherwise the plain block
    // preference decides.
    blockImages =
        (prefs.isSmartImageMode() && netMode == 2) ||
            (!prefs.isSmartImageMode() && prefs.isBlockImages());
    // zoom level 1..5 picks the text zoom percentage
    textZoom = new int[]{130, 115, 100, 85, 70}[prefs.getTextZoomLevel() - 1];
    // Private browsing also turns on Do Not Track.
    doNotTrack = prefs.isDoNotTrack() || prefs.isPrivateBrowsing();
    saveData = prefs.isSaveData();
    zoomControls = prefs.isZoomControls();
    pinned = prefs.isPinned();
    desktopMode = prefs.isDesktopMode();
    prefs.isFlingMode();
    debugging = prefs.isDebugging();
    blockThirdPartyCookies = prefs.isBlockThirdPartyCookies();
    userAgentChoice = prefs.getUserAgentChoice();
    darkEnabled = prefs.isNightMode() || prefs.isDarkPageForced();
    userAgentString = UserAgentHelper.buildUserAgent(
        userAgentChoice,
        prefs.getCustomUserAgent(null),
        desktopMode);
    adblockEnabled = prefs.isAdblockEnabled();
    privateBrowsing = prefs.isPrivateBrowsing();
    legacyWebView = false;
    // On Q and later, legacyWebView becomes true for a WebView major version of 80 or more, or
    // from 10 to 29. For example, "85.0" gives true, "79.0" gives false and "20.1" gives true. A
    // missing dot or a non-numeric major version leaves it false.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PackageInfo pInfo = WebViewHelper.getWebViewPackageInfo(context);
      if (pInfo != null) {
        String version = pInfo.versionName;
        int dotPos = version.indexOf('.');
        if (dotPos > 0) {
          try {
            int major = Integer.parseInt(version.substring(0, dotPos));
            legacyWebView = !(major < 80 && (major >= 30 || major < 10));
          }
          catch (NumberFormatException ex) {
          }
        }
      }
    }
    darkModeActive = prefs.isDarkModeActive(legacyWebView) || prefs.isDarkPageForced();
  }

  /**
   * Maps each domain to its per-site settings; SiteManager fills and changes it, and its static
   * siteKey reads it directly.
   */
  public static HashMap<String,DomainSettings> sites = new HashMap<>();

}
