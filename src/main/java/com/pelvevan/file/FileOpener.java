package com.pelvevan.file;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Hands files and links to other apps.
 */
public class FileOpener {

    /** Opens dir/name in the app that views its type; false when the file or such an app is missing. */
    public static boolean openFile(Context context, String dir, String name) {
        File file = new File(dir, name);
        return file.isFile() && start(context, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getUri(context, file), getMimeType(name)));
    }

    /** Lets the user pick any app to open the file. */
    public static void openPath(Context context, String path) {
        start(context, Intent.createChooser(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(getUri(context, new File(path)), "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null));
    }

    /** Lets the user pick another app to open the link. */
    public static void openWith(Context context, String url) {
        start(context, Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null));
    }

    public static Uri getUri(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                return FileProvider.getUriForFile(context, "com.pelvevan.vrm.provider", file);
            } catch (IllegalArgumentException e) {
                // Outside the provider's folders.
            }
        }
        return Uri.fromFile(file);
    }

    /** The type of the file by its extension, or any type. */
    public static String getMimeType(String name) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(IntentUtils.getFileName(name))).toLowerCase());
        return type == null ? "*/*" : type;
    }

    private static boolean start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // No app takes it, or the system refuses a file:// link.
            return false;
        }
    }
}
