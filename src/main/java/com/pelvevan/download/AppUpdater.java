/*
 * Checks for, downloads and installs app updates. fetchConfig pulls a JSON update description from
 * the update server into an UpdateConfig. showUpdateDialog shows its changelog and, on
 * confirmation, hands off to downloadPackage on an I/O thread. downloadPackage reuses a cached
 * package whose MD5 already matches or downloads a new one, then posts showInstallDialog back to
 * the UI thread once the hash matches. The package path comes from the URL alone, so
 * findDownloadedFile and later downloads find the same file again.
 */
package com.pelvevan.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.RegionUtils;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.vrm.R;

import app.ui.util2.ToastUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class AppUpdater {

    /**
     * Holds the parsed update description; fields keep their defaults until parseJson assigns
     * them, and the dialog and download methods check isValid before using the getters.
     */
    public static class UpdateConfig {
        private int versionCode = 0;
        private String changelog;
        private String url;
        private String md5;

        public String getChangelog() {
            return changelog;
        }

        public String getUrl() {
            return url;
        }

        public String getMd5() {
            return md5;
        }

        /**
         * Requires a version above a fixed minimum plus a non-empty URL, changelog and MD5, so a
         * config left untouched by a failed fetch (version 0, null strings) is invalid.
         */
        public boolean isValid() {
            return versionCode > 20210829 &&
                    url != null && !url.isEmpty() &&
                    changelog != null && !changelog.isEmpty() &&
                    md5 != null && !md5.isEmpty();
        }

        /**
         * Missing keys give version 0 and empty strings, which isValid rejects. For text that is
         * not JSON the constructor throws before any field is assigned, so earlier values stay and
         * the error is only printed.
         */
        public void parseJson(String jsonString) {
            try {
                JSONObject object = new JSONObject(jsonString);
                this.versionCode = object.optInt("version", 0);
                this.changelog = object.optString("changelog");
                this.url = object.optString("url");
                this.md5 = object.optString("md5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String toString() {
            return "UpdateConfig{" +
                    "versionCode=" + versionCode +
                    ", changelog='" + changelog + '\'' +
                    ", downloadUrl='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }

    /**
     * A null or invalid config only raises a toast. Confirming starts the download on the RxJava
     * I/O scheduler so that hashing and downloading stay off the UI thread.
     */
    public static void showUpdateDialog(final Activity activity, final UpdateConfig config) {
        if (config == null || activity == null || !config.isValid()) {
            ToastUtils.show(activity, R.string.fn);
            return;
        }

        final DialogBuilder dialogBuilder = DialogBuilder.create(activity);
        dialogBuilder.setTitleRes(R.string.gg);
        dialogBuilder.setMessage(config.getChangelog());
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setPositiveButtonRes(R.string.p, (dialog, which) -> {
            ToastUtils.show(activity, R.string.dl);
            Schedulers.io().scheduleDirect(() -> downloadPackage(activity, config));
        });
        dialogBuilder.setNegativeButtonRes(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    /**
     * Runs on a background thread, so the install dialog is posted through runOnUiThread. Nothing
     * is downloaded when getDownloadFile cannot place the file and returns null.
     */
    private static void downloadPackage(final Activity activity, final UpdateConfig config) {
        if (config == null || !config.isValid()) {
            return;
        }

        Timber.d("download package, url: %s", config.getUrl());
        final String url = config.getUrl();
        final File file = getDownloadFile(activity, url);
        if (file == null) {
            return;
        }
        final String path = file.getAbsolutePath();

        // A file left by an earlier run is reused only when its MD5 matches the config; a partial
        // or stale file falls through to the downloader.
        if (file.exists() && config.getMd5().equals(computeMd5(file))) {
            Timber.d("package exist, file: %s", file.getAbsolutePath());

            activity.runOnUiThread(() -> showInstallDialog(activity, config, file));
        } else {
            Downloader downloader = new Downloader(url, path, 2);
            downloader.setListener(progress -> {
                Timber.d("downloading, progress: %.2f", progress);
                // Progress below 1 is only logged. At completion the file is hashed, and on a
                // mismatch no install dialog appears.
                if (progress < 1f) {
                    return;
                }

                if (config.getMd5().equals(computeMd5(file))) {
                    Timber.d("download finished and file has the same md5 with config");
                    activity.runOnUiThread(() -> showInstallDialog(activity, config, file));
                }
            });
            downloader.resume();
        }
    }

    /**
     * Blocks on a network request, so it must be called off the UI thread. It always returns a
     * config, but on a non-200 status or any exception the config stays unparsed and isValid
     * reports false.
     */
    public static UpdateConfig fetchConfig() {
        UpdateConfig config = new UpdateConfig();
        HttpURLConnection connection = null;
        BufferedReader reader = null;

        try {
            // The region picks the manifest: global builds read latest_play.json, others
            // latest_cn.json, both under the configured server base.
            String path = AppConfig.getInstance().getUpdateServer() + (RegionUtils.isGlobal() ?
                    "/v1/latest_play.json" :
                    "/v1/latest_cn.json");
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "*/*");
            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("Connection", "Keep-Alive");
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                StringBuilder sb = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }

                String responseString = sb.toString();
                Timber.d("response: %s", sb);

                config.parseJson(responseString);
            }
        } catch (Exception e) {
            Timber.e(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }

        Timber.d("get config: %s", config);
        return config;
    }

    /**
     * Uses the external cache dir, or the internal cache when external storage is unavailable.
     * Returns null if the directory cannot be created or a plain file occupies its path.
     */
    private static File getDownloadFile(Context context, String url) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }

        if (dir.exists() || dir.mkdirs()) {
            if (dir.isFile()) {
                return null;
            } else {
                // The name is the URL's last path segment, so a URL ending in /files/update.apk
                // maps to update.apk; configs sharing that name share one file.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                return new File(dir, fileName);
            }
        } else {
            return null;
        }
    }

    /**
     * Returns lowercase hex, or null if the path is not a regular file or reading fails. Callers
     * compare with equals, so the config's MD5 must also be lowercase hex to match.
     */
    private static String computeMd5(File file) {
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest;
        byte[] buffer = new byte[1024];
        int len;
        try (FileInputStream fInput = new FileInputStream(file)) {
            digest = MessageDigest.getInstance("MD5");
            while ((len = fInput.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return toHexString(digest.digest());
    }

    private static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        for (int i = 0; i < bytes.length; i++) {
            // Masking maps the signed byte to 0..255, and single-digit results get a leading zero:
            // byte 10 gives a, padded to 0a, and byte -1 gives ff.
            int value = bytes[i] & 0xFF;
            String hex = Integer.toHexString(value);
            if (hex.length() < 2) {
                sb.append(0);
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Returns the cached package only if it is a regular file whose MD5 equals md5, otherwise
     * null.
     */
    public static File findDownloadedFile(Context context, String url, final String md5) {
        File downloadFile = getDownloadFile(context, url);
        if (downloadFile != null && downloadFile.exists() && !downloadFile.isDirectory() &&
                md5.equals(computeMd5(downloadFile))) {
            Timber.d("previous downloaded file: %s", downloadFile.getAbsolutePath());
            return downloadFile;
        } else {
            Timber.d("previous downloaded file not exist or not valid");
            return null;
        }
    }

    /**
     * Tests bit 0 of the analytics flags: flags 3 give 3 & 1 = 1, enabled; flags 2 give 0,
     * disabled.
     */
    public static boolean isUpdateEnabled() {
        int flags = Analytics.getInstance().getFlags();
        return (flags & 1) == 1;
    }

    public static void showInstallDialog(final Activity activity, final UpdateConfig config,
                                         final File packageFile) {
        if (activity == null || packageFile == null || !packageFile.exists() || !config.isValid()){
            return;
        }

        final DialogBuilder dialogBuilder = DialogBuilder.create(activity);
        dialogBuilder.setTitleRes(R.string.gg);
        dialogBuilder.setMessage(config.getChangelog());
        dialogBuilder.setCanceledOnTouchOutside(false);
        dialogBuilder.setPositiveButtonRes(R.string.fc, (dialog, which) -> {
            Timber.d("install package, file: %s", packageFile.getAbsolutePath());
            // From Android O, installing needs the per-app unknown-sources permission. Without it
            // the settings screen opens and the dialog is shown again so the user can tap install
            // once it is granted; that tap itself installs nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean hasThisPermission = activity.getPackageManager().canRequestPackageInstalls();
                if (!hasThisPermission) {
                    Intent intentPermission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:com.pelvevan.vrm"));
                    intentPermission.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        activity.startActivityForResult(intentPermission, 1);
                        showInstallDialog(activity, config, packageFile);
                    } catch (Exception ignored) {

                    }
                    return;
                }
            }

            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(packageFile);
            // From Android N a file URI passed to another app raises an exception, so the package
            // is shared through the FileProvider authority with a read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(activity, "com.pelvevan.vrm.provider", packageFile);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            try {
                activity.startActivity(install);
            } catch (Exception e) {
                ToastUtils.show(activity, R.string.gr);
            }
        });
        dialogBuilder.setNegativeButtonRes(android.R.string.cancel, null);
        dialogBuilder.show();
    }
}
