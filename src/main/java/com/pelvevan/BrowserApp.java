/*
 * Sets up process-wide state when the application starts and exposes it through static getters:
 * the install channel, the AppConfig settings and the dependency component. onCreate fills these
 * in a fixed order: it loads saved checker flags, builds the component, registers a crash listener
 * and then runs AppInitializer. Uncaught exceptions reported by CrashHandler are shown as a toast
 * on the main thread and logged with their stack trace. When reporting is enabled, they are also
 * sent to analytics.
 */
package com.pelvevan;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.valmeno.support.crash.CrashHandler;
import com.pelvevan.config.AppModule;
import com.pelvevan.config.AppComponent;
import com.pelvevan.config.AppInitializer;
import com.pelvevan.config.DaggerAppComponent;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.AppInfo;
import app.channel.ChannelUtil;
import com.pelvevan.data.settings.AppConfig;

import timber.log.Timber;
import app.ui.util.DataChecker;

public class BrowserApp extends Application {

    /**
     * These static fields stay null until onCreate assigns them, so the getters below only return
     * values after application start.
     */
    private static AppConfig settings;
    private static AppComponent appComponent;
    private static String channelName;

    public static AppComponent getAppComponent() {
        return appComponent;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static AppConfig getSettings() {
        return settings;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        long t = SystemClock.uptimeMillis();
        onPreInit();
        Timber.d("BrowserApp::onCreate");

        channelName = ChannelUtil.getChannel(this);
        // Settings must be loaded here because the next step parses the checked keys they hold.
        settings = AppConfig.getInstance(this);
        // The flags HomeFragment saved last time, read by Shell at start.
        DataChecker.getInstance().parse(settings.getCheckedKeys());
        initComponent();
        registerCrashHandler();
        AppInitializer.initialize(this);

        Timber.d("BrowserApp::onCreate, cost time: %d", SystemClock.uptimeMillis() - t);
    }

    private void registerCrashHandler() {
        CrashHandler.setOnCrashListener((thread, throwable) -> handleUncaught(thread, throwable));
    }

    private void initComponent() {
        DaggerAppComponent.AppComponentBuilder builder = DaggerAppComponent.builder();
        builder.setAppModule(new AppModule(this));
        appComponent = builder.build();
    }

    private void onPreInit() {
    }

    private void handleUncaught(Thread thread, Throwable throwable) {
        // Toast needs a thread with a Looper, so the report is posted to the main looper instead
        // of running on the thread that threw.
        new Handler(Looper.getMainLooper()).post(() -> showCrash(thread, throwable));
    }

    private void showCrash(Thread thread, Throwable throwable) {
        // The toast carries only the thread and the exception text, while the log gets the full
        // stack trace. Any failure while reporting is swallowed, so this path cannot throw again.
        try {
            String message = "Exception Happend\n" + thread + "\n" + throwable.toString();
            Timber.e("Exception Happend\n" + thread + "\n" + CrashHandler.getStackTraceString(throwable));
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

            if (AppInfo.isReportEnabled()) {
                Analytics.getInstance().reportException("UncaughtException", throwable.getMessage(), throwable);
            }
        } catch (Throwable ignored) {
        }
    }
}
