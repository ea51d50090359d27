package com.pelvevan.event.analytics;

import android.app.Activity;

import timber.log.Timber;

/**
 * The app's front to its outside analytics service: events are recorded through Timber and
 * nothing is sent. The remote flags answer as the service does with every flag set.
 */
public class Analytics {

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void start(Activity activity) {
        Timber.d("Analytics: start %s", activity.getClass().getSimpleName());
    }

    public void logPage(String page) {
        Timber.d("Analytics: page %s", page);
    }

    public void track(String event) {
        Timber.d("Analytics: event %s", event);
    }

    public void reportException(String type, String message, Throwable throwable) {
        Timber.e(throwable, "Analytics: %s %s", type, message);
    }

    /** Bit 0 offers the update check in About. */
    public int getFlags() {
        return ~0;
    }
}
