/*
 * Read-only ContentProvider that exposes bookmarks through a single path, "bookmarks", under an
 * authority fixed when the class loads. query delegates to BookmarkDatabase.query for that path
 * and returns null for any other path; insert, update and delete do nothing and return null or 0.
 */
package com.pelvevan.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.file.RegionUtils;

/**
 * Bookmarks provider for other apps. Only queries are supported.
 * <p>
 * The URI pattern is:
 * <pre>
 *     `content://com.pelvevan.data.database/bookmarks`
 * </pre>
 * or `content://com.pelvevan.vrm.database/bookmarks` when {@link RegionUtils#isVrmRegion()} is true.
 * </p>
 */

public class BookmarksProvider extends ContentProvider {

    /**
     * Fixed at class load; the matcher and the MIME type are both built from it.
     */
    private static final String authority = RegionUtils.isVrmRegion() ?
            "com.pelvevan.vrm.database" :
            "com.pelvevan.data.database";

    private static final String cursorType = "vnd.android.cursor.dir/vnd." + authority;
    private BookmarkDatabase dbHelper;
    private UriMatcher uriMatcher;

    public BookmarksProvider() {
        dbHelper = null;
    }

    /**
     * Builds the matcher on first use, synchronized because provider calls can arrive on several
     * binder threads. "bookmarks" maps to 0 and anything else to NO_MATCH.
     */
    private synchronized int matchUri(Uri uri) {
        if (uriMatcher == null) {
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "bookmarks", 0);
        }
        return uriMatcher.match(uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        if (matchUri(uri) == 0) {
            return cursorType;
        }
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // Android calls onCreate before any query, so dbHelper is set by then.
        dbHelper = BookmarkDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int type = matchUri(uri);
        return type == 0 ? dbHelper.query(projection, selection, selectionArgs, sortOrder) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
