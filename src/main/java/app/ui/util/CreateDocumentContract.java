/*
 * Builds a create-document request of one MIME type, fixed at construction, for the activity
 * result API. The launch input is the suggested file name, and the result is the chosen location's
 * Uri, or null if the user cancelled.
 */
package app.ui.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Contract for creating a document of a fixed MIME type.
 * Do not use it to support API below 19!
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class CreateDocumentContract extends ActivityResultContract<String, Uri> {

    private final String mimeType;

    public CreateDocumentContract(String mimeType) {
        this.mimeType = mimeType;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull String input) {
        // The input string goes into EXTRA_TITLE, so the picker offers it as the default file
        // name.
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(mimeType)
                .putExtra(Intent.EXTRA_TITLE, input);
    }

    @Override
    public final Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A missing intent or any non-OK result code, such as a cancel, gives null.
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }

    @Nullable
    @Override
    public final ActivityResultContract.SynchronousResult<Uri> getSynchronousResult(@NonNull Context context, @NonNull String input) {
        // Null means there is no shortcut result, so every launch opens the picker.
        return null;
    }

}
