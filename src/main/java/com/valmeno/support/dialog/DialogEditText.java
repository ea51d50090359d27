package com.valmeno.support.dialog;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of DialogBuilder's edit dialogs.
 */
public class DialogEditText extends EditText {

    public DialogEditText(Context context) {
        super(context);
    }
}
