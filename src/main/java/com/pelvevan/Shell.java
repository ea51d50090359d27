/*
 * Hosts the browser UI in one activity and routes activity-level events to the fragment tagged
 * "BrowserFragment". Before any view exists, it applies the saved language and a theme chosen by
 * night mode. On first creation it shows the browser fragment and starts background tasks, or it
 * shows a recovery fragment when no WebView provider is found. Key events, back presses, new
 * intents and focus changes go to the browser fragment when it is present. checkForUpdate fetches
 * an update config off the main thread and then offers either an update dialog or an install
 * dialog.
 */
package com.pelvevan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ManagerActivity;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.pelvevan.config.AppLocator;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.download.AppUpdater;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.LocaleHelper;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.task.HomePageUtils;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.recovery.RecoveryFragment;
import com.pelvevan.search.BrowserFragment;
import com.pelvevan.vrm.R;

import androidx.core.os.LocaleListCompat;
import androidx.core.util.Pair;

import app.ui.util.DataChecker;
import app.ui.util2.NightModeUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;

public class Shell extends FragmentActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // attachBaseContext runs before onCreate, so the locale wrap has to happen here. An empty
        // language preference keeps the system locale.
        String pref = AppLocator.getSettings().getLanguage();
        if (!TextUtils.isEmpty(pref)) {
            newBase = LocaleHelper.wrapContextWithLocale(newBase, LocaleListCompat.forLanguageTags(pref));
        }
        super.attachBaseContext(newBase);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        BrowserFragment fragment = getBrowserFragment();
        if (fragment != null && fragment.isVisible()) {
            // The fragment gets the key first, and the default dispatch runs only when the
            // fragment returns false.
            return fragment.handleKeyEvent(event) || super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        BrowserFragment fragment = getBrowserFragment();
        // While the browser fragment is visible it takes over back handling completely, so the
        // activity's default back action does not run.
        if (fragment != null && fragment.isVisible()) {
            fragment.handleBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.d("BrowserApp::onConfigurationChanged, check shouldNightMode2Change");
        // The theme is switched only when the settings report a change for the current system
        // night state, and it is set before super handles the new configuration.
        boolean nightModeChanged = AppLocator.getSettings().shouldNightModeChange(NightModeUtils.isNightMode(this));
        if (nightModeChanged) {
            boolean night = AppLocator.getSettings().isNightMode();
            setTheme(night ? R.style.a : R.style.b);

            Timber.d("BrowserApp::shouldNightMode2Change, setTheme. night: %s", night);
        }

        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("UnsafeExperimentalUsageWarning")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ManagerActivity.a(this, "MTI2Mw==");

        Timber.d("Shell::onCreate");
        long startMs = SystemClock.uptimeMillis();
        boolean night = NightModeUtils.isNightMode(this);
        AppConfig settings = AppLocator.getSettings();
        // The system night state is stored before isNightMode is read. The theme is set before
        // super.onCreate so that it applies when views are created.
        settings.setSystemNightMode(night);
        setTheme(settings.isNightMode() ? R.style.a : R.style.b);
        super.onCreate(savedInstanceState);
        setContentView(FragmentHelper.createFragmentContainer(this));

        FragmentManager.enableDebugLogging(false);
        // A restored instance gets its fragments back from the fragment manager, so the fragment
        // setup and the start tasks run only on first creation.
        if (savedInstanceState == null) {
            // On Lollipop and later, a missing WebView provider leads to the recovery screen.
            boolean hasWebView = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && WebViewHelper.getWebViewPackageInfo(this) == null);
            if (hasWebView) {
                // Start tasks run on an IO worker thread, so onCreate does not wait for them.
                Schedulers.io().createWorker().schedule(() -> runStartTasks());
                // This tag must match the one getBrowserFragment looks up. The recovery fragment
                // gets no tag, so that lookup returns null while it is shown.
                FragmentHelper.replaceFragmentInActivity(this, BrowserFragment.class, null, "BrowserFragment");
            } else {
                FragmentHelper.replaceFragmentInActivity(this, RecoveryFragment.class, RecoveryFragment.newArguments(1), null);
            }
        }

        Timber.d("Shell::onCreate, cost time: %d", SystemClock.uptimeMillis() - startMs);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BrowserFragment fragment = getBrowserFragment();
        if (fragment != null) {
            boolean finished = fragment.handleNewIntent(intent);
            if (finished) {
                // When the intent was handled but another fragment covers the browser, every back
                // stack entry is popped so the browser fragment becomes visible again.
                if (!fragment.isVisible()) {
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BrowserFragment fragment = getBrowserFragment();
        if (fragment != null) {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }

    /**
     * HomePageUtils.update runs only when checker flag 12 is set. Analytics starts in every case.
     */
    private void runStartTasks() {
        DataChecker checker = DataChecker.getInstance();
        if (checker.isChecked(12)) {
            HomePageUtils.update(this);
        }
        Analytics.getInstance().start(this);
    }

    private Pair buildResult(AppUpdater.UpdateConfig config) {
        File file = null;
        // file stays null when the config is not valid or when no downloaded file matches its URL
        // and MD5.
        if (config.isValid()) {
            file = AppUpdater.findDownloadedFile(this, config.getUrl(), config.getMd5());
        }

        return new Pair<>(config, file);
    }

    public void checkForUpdate() {
        // The fetch and the file lookup run on the IO scheduler, and the result is handled on the
        // main thread. AutoDispose ties the subscription to the activity lifecycle, and errors are
        // only logged.
        Single.fromCallable(AppUpdater::fetchConfig)
                .map(updateConfig -> buildResult(updateConfig))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(result -> handleResult(result),
                        Timber::e);
    }

    public BrowserFragment getBrowserFragment() {
        return (BrowserFragment) getSupportFragmentManager().findFragmentByTag("BrowserFragment");
    }

    private void handleResult(Pair result) {
        File file = (File) result.second;
        AppUpdater.UpdateConfig config = (AppUpdater.UpdateConfig) result.first;
        // A null file means nothing matching was found on disk, so the update dialog is shown.
        // Otherwise the found file is offered for install.
        if (file == null) {
            AppUpdater.showUpdateDialog(this, config);
        } else {
            AppUpdater.showInstallDialog(this, config, file);
        }
    }
}
