package com.pelvevan.file;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.pelvevan.BrowserApp;

import java.io.File;
import java.util.Locale;

/**
 * Facts about this build and the device, and the small permission and keyboard calls the screens
 * share.
 */
public class AppInfo {

    public static final String versionName = "1.0";

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Uncaught exceptions are handed to Analytics. */
    public static boolean isReportEnabled() {
        return true;
    }

    /** Builds from the Play channel ("google") show the extra community rows of About. */
    public static boolean isGoogle() {
        return "google".equals(BrowserApp.getChannelName());
    }

    /** The app's name; the empty lists show it above their message. */
    public static String getAppName() {
        return "Browser";
    }

    /** Subtitle of the translation row: the language the app is shown in. */
    public static String getSummary() {
        return Locale.getDefault().getDisplayLanguage();
    }

    public static String getInfoText(Context context) {
        PackageInfo webView = WebViewHelper.getWebViewPackageInfo(context);
        return "Version: " + versionName + " (20210829)"
                + "\nChannel: " + BrowserApp.getChannelName()
                + "\nAndroid: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nWebView: " + (webView == null ? "-" : webView.packageName + " " + webView.versionName);
    }

    /** Saved pages of older versions, kept in the app's files; null when there are none. */
    public static String getDataDir(Context context) {
        File dir = new File(context.getFilesDir(), "offline");
        return dir.isDirectory() ? dir.getPath() : null;
    }

    /**
     * True when files may be written to shared storage. Otherwise the permission is asked for with
     * requestCode, and the fragment hears the answer.
     */
    public static boolean checkPermission(Fragment fragment, int requestCode) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || ContextCompat.checkSelfPermission(fragment.requireContext(), STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        fragment.requestPermissions(new String[]{STORAGE}, requestCode);
        return false;
    }

    public static void requestLocationPermission(Fragment fragment) {
        fragment.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
    }

    public static boolean isPermissionDenied(Context context, int requestCode, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return true;
        }
        return grantResults.length == 0;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        view.requestFocus();
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /** Opens the store page of a package, on the web when no store app is there. */
    public static void openAppPage(Activity activity, String packageName) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }
}
