/*
 * Runs an HTTP GET for a page on a background thread and reports the result on the UI thread,
 * either to a listener or as an alert. `load` shows a blocking progress dialog, starts a
 * once-a-second timeout tick and hands the URL to `fetchPage` on a cached thread. `fetchPage`
 * reads the body into `content` and posts one of the codes 111, 112 or 113 to `showMessage`, which
 * dismisses the dialog and shows the matching result. The `connection` field is shared with
 * `timeoutTask`, so the main thread can cut off a read that is still blocked.
 */
package com.pelvevan.file;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import app.ui.util2.ToastUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.event.config.AppConstants;
import com.pelvevan.vrm.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PageLoader {

    private final Context context;
    private final Activity activity;

    private DialogBuilder progressDialog;
    private boolean showProgress;

    private int attempts = 0;
    private int maxAttempts;
    private final Handler handler = new Handler();
    // Polls once a second while the progress dialog is shown and aborts the request after maxAttempts
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The dialog is dismissed as soon as `showMessage` runs, so the ticks stop after any
            // result. With progress off, the first tick does nothing and posts no further ticks.
            if (showProgress && progressDialog.isShowing()) {
                // With `maxAttempts` 8, the tick at about 1 s sets `attempts` to 1, and the tick
                // at about 8 s reaches 8 and aborts the request.
                attempts++;
                if (attempts < maxAttempts) {
                    handler.postDelayed(this, 1000);
                } else {
                    // Disconnecting from the main thread makes the blocked read in fetchPage
                    // throw; the dialog is gone by then, so fetchPage only logs it and the timeout
                    // alert is posted here instead.
                    if (connection != null) {
                        connection.disconnect();
                    }
                    ThreadHelper.runOnActivityUi(activity, this::notifyTimeout);
                }
            }
        }

        private void notifyTimeout() {
            showMessage(113);
        }
    };

    public PageLoader(Context context) {
        this.context = context;
        // The context must be an `Activity`; any other `Context` fails this cast.
        activity = (Activity) context;
        showProgress = true;
        initDialog();
        maxAttempts = 8;
    }

    private void initDialog() {
        DialogBuilder builder = DialogBuilder.create(context);
        builder.setLoadingRes(R.string.ks);
        builder.setCancelable(false);
        builder.setCanceledOnTouchOutside(false);
        progressDialog = builder;
    }

    private void notifySuccess() {
        showMessage(111);
    }

    private void notifyFailure() {
        showMessage(112);
    }

    private void notifyTimeout() {
        showMessage(113);
    }

    private HttpURLConnection connection;

    private void fetchPage(String url) {
        try {
            // Stored in the field rather than a local so that `timeoutTask` can disconnect it from
            // the main thread.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // With 8 attempts this is 7000 ms, a second before the tick-based abort; with 10
            // attempts it is 9000 ms.
            connection.setReadTimeout((maxAttempts - 1) * 1000);
            if (connection.getResponseCode() == 200) {
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, AppConstants.UTF8));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so `content` holds no line breaks from
                    // the body.
                    builder.append(line);
                }
                reader.close();
                content = new String(builder.toString().getBytes(AppConstants.UTF8), AppConstants.CHARSET_NAME);
                ThreadHelper.runOnActivityUi(activity, this::notifySuccess);
            } else {
                ThreadHelper.runOnActivityUi(activity, this::notifyFailure);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The timeout path has already dismissed the dialog and shown its own alert, so a
            // failure alert appears only if the dialog is still up.
            ThreadHelper.runOnActivityUi(activity, () -> { if (progressDialog.isShowing()) notifyFailure(); });
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private String content;

    private void showMessage(int what) {
        // Dismissal comes first, so every outcome, including a listener callback, starts with the
        // dialog gone.
        if (showProgress) progressDialog.dismiss();
        Resources resources = context.getResources();
        switch (what) {
            case 113:
                if (showProgress) {
                    ToastUtils.showAlert(activity, resources.getString(R.string.d7),
                            resources.getString(R.string.c5));
                }
                break;
            case 112:
                if (showProgress) {
                    ToastUtils.showAlert(activity, resources.getString(R.string.d7),
                            resources.getString(R.string.c0));
                }
                break;
            case 111:
                if (listener != null) {
                    // The lazy `.*?` stops at the first `>`, so `<meta charset=x><p>hi</p>`
                    // becomes `<p>hi</p>`. Because the body has no line breaks, a tag is never
                    // split across lines.
                    content = content.trim()
                            .replaceAll("<meta.*?>", "")
                            .trim();
                    listener.onLoaded(content);
                } else if (showProgress) {
                    ToastUtils.showAlert(activity, resources.getString(R.string.d7),
                            resources.getString(R.string.jx));
                }
                break;
            case 114:
                ToastUtils.show(context, R.string.gk);
        }
    }

    private void fetchInBackground(final String url) {
        // The network work stays off the UI thread; every result is posted back through
        // `runOnActivityUi`.
        ThreadHelper.executeOnCachedThread(() -> fetchPage(url));
    }

    public void load(final String url) {
        // A network type of 0 skips the request and goes straight to the timeout alert.
        if (IntentUtils.getNetworkType(context) != 0) {
            if (showProgress) progressDialog.show();
            attempts = 0;
            // Resetting `attempts` and removing any queued tick keeps repeated `load` calls from
            // running two timeout chains at once.
            handler.removeCallbacks(timeoutTask);
            handler.postDelayed(timeoutTask, 1000);
            fetchInBackground(url);
        } else {
            ThreadHelper.runOnActivityUi(activity, this::notifyTimeout);
        }
    }

    public void setShowProgress(boolean flag) {
        showProgress = flag;
        // Without a dialog the ticks never abort anything, so this value only sets the read
        // timeout, to 9000 ms.
        maxAttempts = flag ? 8 : 10;
    }

    private OnPageLoadedListener listener;

    public void setListener(OnPageLoadedListener listener) {
        this.listener = listener;
    }

    public interface OnPageLoadedListener {

        /**
         * Receives the trimmed body with its `<meta>` tags removed.
         */
        void onLoaded(String html);
    }
}
