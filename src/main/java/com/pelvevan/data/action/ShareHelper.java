package com.pelvevan.data.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.pelvevan.vrm.R;

public class ShareHelper {

    /**
     * Lets the user pick an app to send the text to.
     */
    public static void share(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.hn)));
        } catch (ActivityNotFoundException e) {
            // Nothing takes plain text.
        }
    }
}
