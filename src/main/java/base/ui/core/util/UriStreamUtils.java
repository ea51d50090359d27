/*
 * Opens input or output streams for a uri through the context's ContentResolver, logging and
 * swallowing the failures raised for missing files or denied access.
 */
package base.ui.core.util;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Streams of a document that the user picked (content:// uris); null when it can't be opened.
 */
public class UriStreamUtils {

    public static InputStream openInput(Context context, Uri uri) {
        try {
            // The caller owns the returned stream and must close it; null means no stream.
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            Timber.e(e);
            return null;
        }
    }

    public static OutputStream openOutput(Context context, Uri uri) {
        try {
            return context.getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException | SecurityException e) {
            Timber.e(e);
            return null;
        }
    }
}
