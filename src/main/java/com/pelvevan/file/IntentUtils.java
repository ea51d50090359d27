package com.pelvevan.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * URL, file-name and formatting rules, and the intents that open links.
 */
public class IntentUtils {

    private static final int[] ICON_COLORS = {
            0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF7986CB};

    private static final String[] MEDIA_TYPES = {".mp4", ".m3u8", ".webm", ".mkv", ".flv", ".mp3", ".m4a"};

    /** 0 = offline, 1 = unmetered (Wi-Fi), 2 = metered (mobile data). */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        return cm.isActiveNetworkMetered() ? 2 : 1;
    }

    /**
     * The host of a URL, lower case, which keys site settings, script hosts and icon files. A
     * missing scheme is taken as http; "www." is dropped unless keepWww. "" when there is no host.
     */
    public static String getHost(String url, boolean keepWww) {
        if (TextUtils.isEmpty(url)) return "";
        String host = Uri.parse(url.contains("://") ? url.trim() : "http://" + url.trim()).getHost();
        if (host == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        return !keepWww && host.startsWith("www.") ? host.substring(4) : host;
    }

    /** Upper-case first letter of a host or name, "" when empty. */
    public static String getInitial(String name) {
        if (TextUtils.isEmpty(name)) return "";
        String text = name.startsWith("www.") && name.length() > 4 ? name.substring(4) : name;
        return text.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** A colour of a fixed palette, the same for every URL of one host. */
    public static int getIconColor(String url) {
        return ICON_COLORS[Math.abs(getHost(url, false).hashCode() % ICON_COLORS.length)];
    }

    /** A URL as shown in lists: %-escapes decoded, and without http(s):// unless withScheme. */
    public static String formatUrl(String url, boolean withScheme) {
        if (TextUtils.isEmpty(url)) return "";
        String text = Uri.decode(url);
        if (!withScheme) {
            if (text.startsWith("http://")) text = text.substring(7);
            else if (text.startsWith("https://")) text = text.substring(8);
        }
        return text;
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
    }

    public static String formatTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    /**
     * The search term of url when it was made from searchUrl, a template with "%s" where the term
     * goes; "" otherwise.
     */
    public static String extractQuery(String url, String searchUrl) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(searchUrl)) return "";
        int at = searchUrl.indexOf("%s");
        if (at < 0) return "";
        String prefix = searchUrl.substring(0, at);
        String suffix = searchUrl.substring(at + 2);
        if (!url.startsWith(prefix) || !url.endsWith(suffix) || url.length() < prefix.length() + suffix.length()) {
            return "";
        }
        String term = url.substring(prefix.length(), url.length() - suffix.length());
        int end = term.indexOf('&');
        return Uri.decode((end < 0 ? term : term.substring(0, end)).replace('+', ' '));
    }

    /** Opens url in this browser (its Shell takes VIEW intents), or in another app if need be. */
    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(new Intent(intent).setPackage(context.getPackageName()));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /** The last segment of a path or URL, "" for null. */
    public static String getFileName(String path) {
        if (path == null) return "";
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** A media file that the page loads (video or audio), by its lower-case name. */
    public static boolean isSupportedFile(String name) {
        for (String type : MEDIA_TYPES) {
            if (name.endsWith(type) || name.contains(type + "?")) return true;
        }
        return false;
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    /** The colour at the top of the rendered page, -1 when the view has no size yet. */
    public static int getPageColor(WebView webView) {
        if (webView.getWidth() <= 0 || webView.getHeight() <= 0) return -1;
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -webView.getScrollY());
        webView.draw(canvas);
        int color = bitmap.getPixel(webView.getWidth() / 2, 0);
        bitmap.recycle();
        return color;
    }

    /** Slides the view in from the bottom (fromBottom) or the top while it fades in. */
    public static void animateSwitch(View view, boolean fromBottom) {
        float distance = view.getResources().getDisplayMetrics().density * 24;
        view.setAlpha(0f);
        view.setTranslationY(fromBottom ? distance : -distance);
        view.animate().alpha(1f).translationY(0f).setDuration(150).start();
    }
}
