/*
 * Static helpers to set up, drive and tear down an Android WebView, plus a lookup of the installed
 * WebView package. configureWebView applies view and WebSettings defaults chosen by API level and
 * takes cookie acceptance from AppConfig. clearWebView is the matching teardown and ends with
 * destroy. getWebViewPackageInfo picks a public API, a hidden reflective call, or a reflective
 * name lookup resolved through PackageManager, depending on the SDK level. The other methods wrap
 * single WebView calls behind null guards, and animateScroll animates scrollY by an offset derived
 * from the view and content heights.
 */
package com.pelvevan.file;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelvevan.data.settings.AppConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class WebViewHelper {

	/**
	 * Loading is stopped and the clients and tag are detached before history and cache are
	 * cleared, and destroy comes last because a destroyed WebView must not be touched again. Any
	 * exception is printed and swallowed, so callers get no failure signal.
	 */
	public static void clearWebView(WebView webView) {
		if (webView == null) return;
		try {
			webView.stopLoading();
			webView.getSettings().setJavaScriptEnabled(false);
			webView.setWebViewClient(new WebViewClient());
			webView.setWebChromeClient(null);
			webView.setTag(null);
			webView.clearHistory();
			// Passing false clears only the in-memory cache and leaves disk cache files in place.
			webView.clearCache(false);
			webView.onPause();
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
				//noinspection deprecation
				webView.freeMemory();
			}
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static PackageInfo getWebViewPackageInfo(Context context) {
		// Below Lollipop this returns null, so the reflective paths only ever run on SDK 21 to 25.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			return WebView.getCurrentWebViewPackage();
		}

		// For pre-Oreo versions:
		try {
			// If reflection throws, the method returns null without trying the fallback; only a
			// null result from a successful call reaches getPackageInfoFallback.
			PackageInfo webviewPackage = reflectLoadedPackageInfo();
			if (webviewPackage != null) return webviewPackage;
		} catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			return null;
		}
		// else fall back to another method

		return getPackageInfoFallback(context);
	}

	/**
	 * Reads the loaded WebView package through the hidden WebViewFactory API.
	 *
	 * @return null when package not found
	 */
	@SuppressLint("PrivateApi")
	private static PackageInfo reflectLoadedPackageInfo()
			throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> webViewFactory = Class.forName("android.webkit.WebViewFactory");
		@SuppressWarnings("ConstantConditions")
		Method getLoadedPackageInfo = webViewFactory.getMethod("getLoadedPackageInfo");
		return (PackageInfo) getLoadedPackageInfo.invoke(null);
	}

	/**
	 * Looks up the current WebView package name through hidden APIs (WebViewFactory on 21~23,
	 * WebViewUpdateService otherwise) and resolves it with the PackageManager.
	 * @return null for not found or various error or no matching package name
	 */
	@SuppressLint("PrivateApi")
	private static PackageInfo getPackageInfoFallback(Context context) {
		String currentWebViewPackageName;
		try {
			// The caller limits this to SDK 21 to 25, so the else branch covers only 24 and 25.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
					Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
				Class<?> webViewFactory;
				webViewFactory = Class.forName("android.webkit.WebViewFactory");
				//noinspection ConstantConditions
				Method getWebViewPackageName =
						webViewFactory.getMethod("getWebViewPackageName");
				currentWebViewPackageName = (String) getWebViewPackageName.invoke(null);
			} else {
				Class<?> webViewUpdateServiceClass =
						Class.forName("android.webkit.WebViewUpdateService");
				Method getCurrentWebViewPackageName = webViewUpdateServiceClass.getMethod("getCurrentWebViewPackageName");
				currentWebViewPackageName = (String) getCurrentWebViewPackageName.invoke(null);
			}
		} catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			return null;
		}
		// A null name from the hidden call ends the lookup with null rather than passing it to
		// PackageManager.
		if (currentWebViewPackageName == null) return null;

		PackageManager packageManager = context.getPackageManager();
		try {
			// Flags 0 request the basic PackageInfo; an uninstalled or unknown package yields
			// null.
			return packageManager.getPackageInfo(currentWebViewPackageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static void configureWebView(WebView webView) {
		if (webView == null) return;
		Context context = webView.getContext();

		// Wrapped so that any exception here does not stop the rest of the configuration.
		try {webView.setOverScrollMode(View.OVER_SCROLL_NEVER);} catch (Exception ignored) {}
		webView.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			webView.setAnimationCacheEnabled(false);
		}
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setScrollbarFadingEnabled(true);
		webView.setSaveEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			webView.setScrollBarSize(10);
		}
		WebSettings settings = webView.getSettings();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			//noinspection deprecation
			settings.setAppCacheMaxSize(Long.MAX_VALUE);
		}
		settings.setEnableSmoothTransition(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {settings.setMediaPlaybackRequiresUserGesture(true);} catch (Exception ignored) {}
		}

		// MISC
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			//noinspection deprecation
			settings.setDatabasePath(
					context.getCacheDir() + "/databases"
			);
		}
		settings.setDomStorageEnabled(true);
		settings.setAppCacheEnabled(true);
		// App cache files go to the app's cache directory, and geolocation data goes to its files
		// directory.
		settings.setAppCachePath(context.getCacheDir().toString());
		settings.setGeolocationDatabasePath(context.getFilesDir().toString());
		settings.setAllowFileAccess(true);
		settings.setDatabaseEnabled(true);
		settings.setSaveFormData(true);
		settings.setSupportZoom(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			//noinspection deprecation
			settings.setPluginState(WebSettings.PluginState.ON);
		}
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setAllowContentAccess(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// File URLs still load, but their scripts may not read other file URLs or content from
			// any origin.
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			//noinspection deprecation
			settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			} catch (Exception ignored) {}
		}
		// Cookie acceptance is reapplied from AppConfig each time a WebView is configured, so a
		// changed setting takes effect on the next call.
		CookieManager.getInstance().setAcceptCookie(AppConfig.getInstance(context).isCookiesEnabled());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Releases before Lollipop need a CookieSyncManager instance before cookies can be
			// synced.
			CookieSyncManager.createInstance(context.getApplicationContext());
		}
	}

	/**
	 * example:
	 *
	 * runScript(
	 * 	webView,
	 * 	"(function() { return ('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'); })();"
	 * )
	 */
	@SuppressLint("ObsoleteSdkInt")
	public static void runScript(WebView webView, String script) {
		// Empty or null input is ignored, and the null callback passed below means any value the
		// script returns is discarded.
		if (script == null || script.isEmpty() || webView == null) return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.evaluateJavascript(script, null);
		} else {
			// Before KitKat there is no evaluateJavascript, so the script string is handed to
			// loadUrl unchanged.
			webView.loadUrl(script);
		}
	}

	public static String getSafeTitle(WebView webView) {
		// A null view, or a view with neither title nor URL, gets a random UUID, so callers always
		// receive a non-null name.
		if (webView == null) return UUID.randomUUID().toString();
		String content = webView.getTitle();
		//noinspection ConstantConditions
		if (content == null || content.length() <= 0) content = webView.getUrl();
		// Truncation happens before characters are stripped, so the result can be shorter than
		// 128. For example, a 130-character URL is cut to 128 characters and then loses each slash
		// and colon.
		if (content != null && content.length() > 128) content = content.substring(0, 128);
		if (content == null) return UUID.randomUUID().toString();
		return content.replaceAll("[\\\\/:*?\"<>|]", ""); // removes: \/:*?"<>|
	}

	public static void pauseWebView(WebView webView) {
		if (webView == null) return;
		webView.onPause();
	}

	public static void resumeWebView(WebView webView) {
		if (webView == null) return;
		webView.onResume();
	}

	/**
	 * A true result only means saveWebArchive did not throw.
	 */
	public static boolean saveArchive(WebView webView, String filePath) {
		if (webView == null || filePath == null || filePath.length() <= 0) return false;
		try {
			webView.saveWebArchive(filePath);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param direction 1 = scroll to bottom; 2 = page up; 3 = page down; any other value = scroll to top
	 */
	@SuppressLint("ObsoleteSdkInt")
	@SuppressWarnings("JavadocBlankLines")
	public static void animateScroll(final WebView webView, int direction) {
		if (webView == null || webView.getContext() == null) return;
		// Density converts the content height, which the WebView reports in CSS pixels, into view
		// pixels. For example, a content height of 3000 at density 2 becomes 6000.
		float scalingFactor = webView.getContext().getResources().getDisplayMetrics().density;

		int viewHeight = webView.getMeasuredHeight();
		int webViewCurrentPos = webView.getScrollY();

		int delta;
		switch (direction) {
			case 1:
				// With content at 6000 pixels and scrollY 1000, delta is 5000, which jumps to the
				// content height rather than to that height minus the view height.
				delta = (int) (webView.getContentHeight() * scalingFactor) - webViewCurrentPos;
				break;
			case 2:
				// Integer division makes a 1003-pixel view step by 1003/5*4 = 800. At scrollY 300
				// the step becomes -min(800, 300) = -300, so the scroll stops at the top.
				delta = -Math.min(viewHeight / 5 * 4, webViewCurrentPos);
				// Math.min applied: smaller scroll: now this scroll move 80% at most
				break;
			case 3:
				// With content 6000, view 1000 and scrollY 4500, 500 pixels remain, so delta is
				// min(800, 500) = 500. Once the bottom is reached, delta is 0 or negative.
				int totalAvailableSpace = (int) (webView.getContentHeight() * scalingFactor
						- viewHeight - webViewCurrentPos);
				// this line have reduced scrolling amount only when the scrolling distance region is over the bottom
				delta = Math.min(viewHeight / 5 * 4, totalAvailableSpace);
				break;
			default:
				delta = -webViewCurrentPos;
				break;
		}
		// At the target already (for example scrollY 0 with the default direction), no animator is
		// created.
		if (delta == 0) return; // no more things to scroll
		final long durationMS;
		long defaultDuration = 100;
		// Duration grows linearly from 100 to 500 ms and is capped once |delta| reaches 3000. For
		// example, delta 1500 gives 100 + 0.5 × 400 = 300 ms.
		float durationSpanFactor = Math.min(1, Math.abs(delta) / 3000F);
		defaultDuration += durationSpanFactor * 400;
		durationMS = defaultDuration;
		ObjectAnimator anim = ObjectAnimator.ofInt(
				webView, "scrollY",
				webViewCurrentPos, webViewCurrentPos + delta
		);
		anim.setDuration(durationMS);
		anim.setInterpolator(new AccelerateDecelerateInterpolator());
		// Auto-cancel stops an earlier running scrollY animator on this same WebView, so repeated
		// calls don't fight over the position.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) anim.setAutoCancel(true);
		anim.start();
	}
}
