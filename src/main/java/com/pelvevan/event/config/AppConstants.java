package com.pelvevan.event.config;

import android.os.Build;

import com.pelvevan.file.RegionUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Global configuration constants.
 *
 * <p>This class centralizes shared configuration values used across the
 * application, including:
 * <ul>
 *   <li>Default home page URL</li>
 *   <li>Shared formatters and encoding metadata</li>
 *   <li>Device / SDK information</li>
 *   <li>Default locale-derived configuration values</li>
 * </ul>
 */
public final class AppConstants
{
    /**
     * Default locale when this class is initialized.
     */
    public static final Locale DEFAULT_LOCALE = Locale.getDefault();

    /**
     * Country derived from default locale.
     */
    public static final String COUNTRY = DEFAULT_LOCALE.getCountry();


    /**
     * UTF-8 is a charset every Java platform must support, so this lookup cannot fail. This field
     * and the others here are computed once, when the class initializes. Later changes to the
     * default locale or the region are not reflected in COUNTRY, HOME_URL or TIME_FORMAT.
     */
    public static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * UTF-8 charset name constant.
     */
    public static final String CHARSET_NAME = UTF8.name();

    /**
     * Current Android SDK version (API level).
     */
    public static final int SDK_VERSION = Build.VERSION.SDK_INT;

    /**
     * Default home page URL: Baidu when {@link RegionUtils#isChinaRegion()} is true, Google otherwise.
     */
    public static final String HOME_URL = RegionUtils.isChinaRegion()
                                          ? "https://m.baidu.com/?tn=&from=BAIDU_CHANNEL_ID" : "https://www.google.com/";

    /**
     * Shared time formatter used across the application.
     *
     * <p>Format: {@code HH:mm:ss} (24-hour time)</p>
     *
     * <p><b>Thread-safety notice:</b> {@link SimpleDateFormat} is NOT thread-safe,
     * so this instance must not be used concurrently across multiple threads.</p>
     */
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", DEFAULT_LOCALE);
}
