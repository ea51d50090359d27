/*
 * Asks for any image through ACTION_PICK and returns the picked item's Uri, or null when the pick
 * is cancelled or returns no intent. The launch takes no input.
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
 * Contract for picking an image.
 * Do not use it to support API below 19!
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class PickImageContract extends ActivityResultContract<Void, Uri> {

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Void input) {
        // The image wildcard lets any image subtype be picked.
        return new Intent(Intent.ACTION_PICK)
                .setType("image/*");
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        if (intent == null || resultCode != Activity.RESULT_OK) {
            return null;
        }
        return intent.getData();
    }

}
