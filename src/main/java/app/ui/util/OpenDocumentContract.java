/*
 * Builds an open-document request for the activity result API. The launch input is an array of
 * accepted MIME types, and the result is the chosen document's Uri, or null when nothing was
 * picked.
 */
package app.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for opening a document of the given MIME types.
 * Do not use it to support API below 19!
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class OpenDocumentContract extends ActivityResultContract<String[], Uri> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull String[] input) {
        // The real filter is the EXTRA_MIME_TYPES array. The wildcard type is set because the
        // intent still needs a base type, and it lets the array decide what can be picked.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*");
        // EXTRA_INITIAL_URI exists only from API 26, so older devices open in the picker's default
        // location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Start in the primary storage's Download folder.
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                    Uri.parse("content://com.android.externalstorage.documents/document/primary:Download"));
        }
        return intent;
    }

    @Override
    public final Uri parseResult(int resultCode, @Nullable Intent intent) {
        // Cancelled or data-less results become null.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }

    @Nullable
    @Override
    public final ActivityResultContract.SynchronousResult<Uri> getSynchronousResult(@NonNull Context context, @NonNull String[] input) {
        // Null means there is no shortcut result, so the picker is always launched.
        return null;
    }

}
