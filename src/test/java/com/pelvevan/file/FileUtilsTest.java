/*
 * Checks that FileUtils.getPathFromUri turns media and download document URIs into file paths. The
 * test registers two documents providers with the package manager. It backs both the media store
 * and the downloads authority with one fake ContentProvider, whose query returns a path only for
 * the ids it knows.
 */
package com.pelvevan.file;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {

    /** The media store, with one video (id 5) and no image of that id, and one download (id 7). */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns follow the projection the caller asks for, and each row holds one value, so
            // the path is read from the first column.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only a video query whose first selection argument is "5" gets a row; an image query
            // for id 5 gets an empty cursor, so looking in the wrong table yields no path.
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) && "5".equals(args[0])) {
                cursor.addRow(new Object[]{"/sdcard/Movies/clip.mp4"});
            }
            // The download id is matched in the URI itself rather than in the selection arguments.
            if (uri.toString().equals("content://downloads/public_downloads/7")) {
                cursor.addRow(new Object[]{"/sdcard/Download/pic.png"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aMediaOrDownloadDocumentIsLookedUpInTheTableOfItsType() {
        Context context = RuntimeEnvironment.getApplication();
        String[][] providers = {{"com.android.providers.media", "MediaDocumentsProvider"},
                {"com.android.providers.downloads", "DownloadStorageProvider"}};
        for (String[] provider : providers) {
            ProviderInfo documents = new ProviderInfo();
            documents.packageName = provider[0];
            documents.name = provider[0] + "." + provider[1];
            documents.authority = provider[0] + ".documents";
            // DocumentsContract treats a URI as a document only when its authority resolves to a
            // provider that declares the documents interface, so both providers get that intent
            // filter.
            shadowOf(context.getPackageManager()).addOrUpdateProvider(documents);
            shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(documents.packageName, documents.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        // The same class serves both authorities; query tells them apart by URI.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, "downloads");

        // The document id "video:5" holds the type before the colon and the id after it.
        Uri video = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "video:5");
        assertEquals("/sdcard/Movies/clip.mp4", FileUtils.getPathFromUri(context, video));
        String downloads = "com.android.providers.downloads.documents";
        assertEquals("/sdcard/Download/pic.png", FileUtils.getPathFromUri(context, DocumentsContract.buildDocumentUri(downloads, "7")));
        // A "raw:" id carries the path itself, so no query is needed.
        assertEquals("/sdcard/Download/a.png", FileUtils.getPathFromUri(context, DocumentsContract.buildDocumentUri(downloads, "raw:/sdcard/Download/a.png")));
    }
}
