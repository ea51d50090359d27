/*
 * Gathers static file helpers: Bundles stored as marshalled Parcel bytes in the internal files
 * dir, copying content URIs into app storage, resolving filesystem paths from URIs via
 * DocumentsContract and MediaStore, and locating or creating app directories with an
 * internal-storage fallback. A content URL is copied through copyContentUrl, copyUriToCache,
 * copyUriToFile and copyStreamToFile, each step adding its own check. Most helpers report failure
 * by returning null, an empty value or false and logging, rather than throwing.
 */
package com.pelvevan.file;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.ui.common.util.IoUtils;

import com.pelvevan.event.config.AppConstants;

import io.reactivex.rxjava3.core.Completable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

public final class FileUtils {

    /**
     * truncate("abcdef", 3) gives "abc". Null or empty input gives an empty string, and a negative
     * length on non-empty input makes substring throw.
     */
    public static String truncate(String content, int length) {
        if (content == null || content.isEmpty()) {
            return "";
        }

        if (content.length() > length) {
            return content.substring(0, length);
        }
        return content;
    }

    /**
     * Nothing is written until the Completable is subscribed, and the subscriber picks the thread.
     * The bytes are the Parcel.marshall form that loadBundle reads back; an IOException is only
     * logged, so the Completable still completes.
     */
    public static Completable saveBundle(final Context context, final Bundle bundle,
                                              final String fileName) {
        return Completable.fromAction(() -> {
            final File file = new File(context.getFilesDir(), fileName);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                Parcel p = Parcel.obtain();
                p.writeBundle(bundle);
                out.write(p.marshall());
                out.flush();
                p.recycle();
            } catch (IOException e) {
                Timber.e(e);
            } finally {
                IoUtils.closeQuietly(out);
            }
        });
    }

    /**
     * Overwrites the file; failures are printed and not thrown, so the caller cannot tell whether
     * the write happened.
     */
    public static void writeText(File file, String text) {
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file), AppConstants.UTF8);
            writer.write(text);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the written path or null; URIs without an authority are rejected before any stream
     * is opened.
     */
    public static String copyUriToFile(Context context, Uri uri, File outFile) {
        String filePath = null;
        if (uri != null && uri.getAuthority() != null && outFile != null) {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                File file = copyStreamToFile(in, outFile);
                if (file != null) {
                    filePath = file.getPath();
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }

        return filePath;
    }

    /**
     * Targets a content subdirectory of external files storage, or of internal storage as a
     * fallback. Both paths are resolved canonically and the output must start with the directory
     * plus a separator, so name ../x, which resolves beside contentDir, yields null, and the
     * separator keeps a sibling such as contentX from passing.
     */
    public static String copyUriToCache(Context context, Uri uri, String name) {
        if (uri != null && uri.getAuthority() != null && name != null && !name.isEmpty()) {
            File contentDir = context.getExternalFilesDir("content");
            if (contentDir == null) {
                contentDir = new File(context.getFilesDir(), "content");
            }

            File outFile = new File(contentDir, name);
            try {
                String basePath = contentDir.getCanonicalPath() + File.separator;
                if (!outFile.getCanonicalPath().startsWith(basePath)) {
                    return null;
                }
            } catch (IOException e) {
                Timber.e(e);
                return null;
            }

            return copyUriToFile(context, uri, outFile);
        } else {
            return null;
        }
    }

    /**
     * True when path ends up a directory. An existing directory passes as is; a plain file there
     * is deleted and replaced via mkdir, which needs the parents to exist; a missing path is
     * created with all parents.
     */
    public static boolean ensureDirectory(String path) {
        if (path != null && !path.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                return !file.isFile() || file.delete() && file.mkdir();
            } else {
                return file.mkdirs();
            }
        } else {
            return false;
        }
    }

    /**
     * Any existing destination is deleted first so old bytes never remain past the new content.
     * Returns null if in is null, the parent cannot be made a directory, the old file cannot be
     * deleted or an IOException occurs; unchecked errors still propagate after the stream is
     * closed.
     */
    private static File copyStreamToFile(InputStream in, File destination) {
        if (in != null && ensureDirectory(destination.getParent())) {
            if (destination.exists() && !destination.delete()) {
                return null;
            } else {
                OutputStream out;
                try {
                    out = new FileOutputStream(destination);
                } catch (IOException e) {
                    Timber.e(e);
                    return null;
                }

                try {
                    try {
                        byte buffer[] = new byte[8192];

                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                        }

                        out.flush();
                    } catch (Throwable t) {
                        // close quietly so the copy failure is the one reported
                        try {
                            out.close();
                        } catch (Throwable ignored) {
                        }
                        throw t;
                    }
                } catch (IOException e) {
                    Timber.e(e);
                    return null;
                }

                // a failed close after a complete copy is only logged
                try {
                    out.close();
                } catch (IOException e) {
                    Timber.e(e);
                }

                return destination;
            }
        } else {
            return null;
        }
    }

    /**
     * Depth-first; stops at the first child that cannot be removed and returns false, leaving the
     * rest. A null or missing file returns true.
     */
    public static boolean deleteRecursively(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children != null && children.length > 0) {
                    for (String child : children) {
                        if (!deleteRecursively(new File(file, child))) {
                            return false;
                        }
                    }
                }
            }

            return file.delete();
        } else {
            return true;
        }
    }

    public static boolean deletePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }

        return deleteRecursively(new File(path));
    }

    /**
     * A missing file is not an error; a failed delete is only logged.
     */
    public static void deleteBundle(final Context context, final String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            boolean ret = file.delete();
            if (!ret) {
                Timber.d("can not delete bundle %s in storage", fileName);
            }
        }
    }

    /**
     * Above Android P this always throws. Otherwise it returns the shared Downloads directory, or
     * the app-specific backup directory when Downloads cannot be created, which is null if that
     * fails too.
     */
    public static String getBackupDir(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            throw new NullPointerException("Please use SAF to create file");
        } else {
            File dir = new File(android.os.Environment.getExternalStorageDirectory(),
                    android.os.Environment.DIRECTORY_DOWNLOADS);
            if (dir.exists() || dir.mkdirs()) {
                return dir.getAbsolutePath();
            } else {
                return getExternalDir(context, "backup");
            }
        }
    }

    public static String getCustomFilterPath(Context context) {
        return getFiltersFilePath(context, "custom.txt");
    }

    public static String getDefaultStoragePath() {
        return getStoragePath(null);
    }

    /**
     * From Android Q getStoragePath("a.txt") yields /sdcard/a.txt; before Q the root comes from
     * Environment. With no name the result ends in a slash.
     */
    @SuppressLint("SdCardPath")
    public static String getStoragePath(String fileName) {
        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            path = "/sdcard/";
        } else {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }

        if (fileName != null && !fileName.isEmpty()) {
            path += fileName;
        }

        return path;
    }

    /**
     * Returns 0 for a null or empty path, the same value File.lastModified gives for a missing
     * file.
     */
    public static long getLastModified(String path) {
        if (path != null && !path.isEmpty()) {
            return new File(path).lastModified();
        }
        return 0;
    }

    /**
     * Reads in the platform default charset and skips empty lines. A missing path or a directory
     * gives an empty list; on an IOException the lines read so far are returned.
     */
    public static List<String> readLines(String fileName) {
        List<String> items = new ArrayList<>();
        if (fileName == null || fileName.isEmpty()) {
            return items;
        }

        File file = new File(fileName);
        if (!file.exists() || file.isDirectory()) {
            return items;
        }

        FileInputStream is = null;
        InputStreamReader streamReader;
        BufferedReader reader;
        try {
            is = new FileInputStream(file);
            streamReader = new InputStreamReader(is);
            reader = new BufferedReader(streamReader);

            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }

                items.add(line);
            }

            reader.close();
            streamReader.close();
            is.close();
        } catch (IOException e) {
            IoUtils.closeQuietly(is);
            return items;
        }

        return items;
    }

    /**
     * The name is the URL's last path segment, cut after the last doubly encoded slash %252F or,
     * when none, the last %2F; lengths 5 and 3 skip the marker itself. Example: docs%2Fa.html
     * becomes a.html. An empty name becomes a random UUID with .html.
     */
    public static String copyContentUrl(Context context, String url) {
        if (!URLUtil.isContentUrl(url)) {
            return null;
        }

        String name = url.substring(url.lastIndexOf(File.separatorChar) + 1);
        int index = name.lastIndexOf("%252F");
        int length = 5;
        if (index < 0) {
            index = name.lastIndexOf("%2F");
            length = 3;
        }
        if (index >= 0) {
            name = name.substring(index + length);
        }

        if (name.isEmpty()) {
            name = UUID.randomUUID() + ".html";
        }

        return copyUriToCache(context, Uri.parse(url), name);
    }

    /**
     * Probes prefix + ext, then prefix_1, prefix_2 and so on: with log.txt and log_1.txt present,
     * prefix log and ext .txt give log_2.txt. If the directory cannot be created, the base name is
     * returned unprobed. The file itself is not created.
     */
    public static String uniqueFilePath(final String path, final String prefix,
                                        final String ext) {
        String dirPath = path;
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }

        File file = new File(dirPath);
        boolean ok = file.exists();
        if (!ok) {
            ok = file.mkdirs();
        }

        int index = 0;
        String fileName = dirPath + prefix + ext;
        if (ok) {
            file = new File(fileName);
            while (file.exists()) {
                ++index;

                fileName = dirPath + prefix + "_" + index + ext;
                file = new File(fileName);
            }
        }

        return fileName;
    }

    /**
     * Falls back to an internal directory of the same name when external storage is unavailable;
     * null if the directory cannot be created.
     */
    public static String getExternalDir(Context context, String dirName) {
        File dir = context.getExternalFilesDir(dirName);
        if (dir == null) {
            dir = new File(context.getFilesDir(), dirName);
        }

        if (dir.exists() || dir.mkdirs()) {
            return dir.toString();
        }

        return null;
    }

    /**
     * Same directory choice as getExternalDir; returns the path of name inside it without creating
     * the file.
     */
    public static String getFilePath(Context context, String dir, String name) {
        File folder = context.getExternalFilesDir(dir);
        if (folder == null) {
            folder = new File(context.getFilesDir(), dir);
        }

        if (folder.exists() || folder.mkdirs()) {
            return new File(folder, name).toString();
        }

        return null;
    }

    public static String getFiltersFilePath(Context context, String filterName) {
        if (filterName == null || filterName.isEmpty()) {
            return null;
        }

        return getFilePath(context, "filters", filterName);
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        String uriString = uri.toString();
        if (uriString.startsWith("file://")) {
            int index = uriString.indexOf("file://");
            index += "file://".length();
            return uriString.substring(index);
        }

        String path;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else {
            path = getDataColumnPath(context, uri);
        }
        return path;
    }

    /**
     * Document ids have the form type:id. A raw id carries the path, so raw:/storage/a.txt returns
     * /storage/a.txt whole even if it contains colons. Otherwise the last id part is looked up by
     * _ID in the video, audio or images table by type, or in public downloads for the downloads
     * provider with an all-digit id; failures give an empty string.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(Context context, Uri uri) {
        String path;
        String docId = DocumentsContract.getDocumentId(uri);
        String[] section = docId.split(":");
        path = section[section.length - 1];
        if ("raw".equals(section[0])) {
            return docId.substring("raw:".length());
        }
        try {
            String selection = MediaStore.Images.Media._ID + "=?";
            String[] selectionArgs = new String[]{path};
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            ContentResolver contentResolver = context.getContentResolver();
            Uri contentUri = "video".equals(section[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "audio".equals(section[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : "com.android.providers.downloads.documents".equals(uri.getAuthority()) && TextUtils.isDigitsOnly(docId)
                    ? ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId))
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            Cursor cursor = contentResolver.query(contentUri, filePathColumn, selection,
                    selectionArgs, null);
            if (cursor != null) {
                try {
                    int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);

                    if (cursor.moveToFirst()) {
                        path = cursor.getString(columnIndex);
                    } else {
                        path = "";
                    }
                } catch (Exception e) {
                    path = "";
                    e.printStackTrace();

                } finally {
                    cursor.close();
                }
            } else {
                path = "";
            }
        } catch (Exception e) {
            path = "";
            e.printStackTrace();
        }

        return path == null ? "" : path;
    }

    /**
     * An empty cursor or a missing column makes getString throw, which is caught and becomes an
     * empty string.
     */
    private static String getDataColumnPath(Context context, Uri uri) {
        String path = "";
        String filePathColumn[] = {MediaStore.Images.Media.DATA};

        Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);
            } catch (Exception e) {
                path = "";
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }

        return path == null ? "" : path;
    }

    public static String getOfflineDir(Context context) {
        return getExternalDir(context, "offline");
    }

    public static boolean hasBundle(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        return file.exists();
    }

    /**
     * Unlike hasBundle, first returns false when the internal files directory itself is missing.
     */
    public static boolean hasBundleSafe(Context context, String fileName) {
        if (!context.getFilesDir().exists()) {
            return false;
        }

        File file = new File(context.getFilesDir(), fileName);
        return file.exists();
    }

    /**
     * Reads the file into one buffer sized from its channel, unmarshalls it and rewinds to
     * position 0, since readBundle reads from the current position and unmarshall leaves it at the
     * end. The finally block deletes the file whether or not reading succeeds, so a saved bundle
     * loads once.
     */
    public static Bundle loadBundle(final Context context, final String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }

        Bundle bundle;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            Parcel p = Parcel.obtain();
            byte buff[] = new byte[(int) in.getChannel().size()];
            in.read(buff, 0, buff.length);
            p.unmarshall(buff, 0, buff.length);
            p.setDataPosition(0);
            bundle = p.readBundle(ClassLoader.getSystemClassLoader());
            bundle.putAll(bundle);
            p.recycle();
        } catch (FileNotFoundException e) {
            Timber.e("Unable to read bundle from storage");
            return null;
        } catch (IOException e) {
            Timber.e(e, "Unable to read bundle from storage");
            return null;
        } finally {
            file.delete();

            IoUtils.closeQuietly(in);
        }

        return bundle;
    }
}
