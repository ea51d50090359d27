package com.pelvevan.data.action;

import android.content.Context;

import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.vrm.R;
import com.valmeno.support.dialog.DialogBuilder;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;

/**
 * The bookmark folders' rename and delete, each asked for in a dialog; done runs once the
 * database has changed.
 */
public class DialogHelper {

    public static void renameFolder(Context context, String folder, Runnable done) {
        DialogBuilder builder = DialogBuilder.create(context);
        builder.setTitleRes(R.string.q);
        builder.addEditTextHintRes(folder, R.string.et, 1);
        builder.setPositiveButtonRes(android.R.string.ok, (view, result) -> {
            if (ChoiceUtils.isInvalid(result.edits, 1) || result.edits[0].trim().isEmpty()) {
                return;
            }
            BookmarkDatabase.getInstance(context).renameFolder(folder, result.edits[0].trim());
            done.run();
        });
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * The folder goes with the bookmarks in it.
     */
    public static void deleteFolder(Context context, String folder, Runnable done) {
        ToastUtils.showConfirm(context, folder, context.getString(R.string.d9), (view, result) -> {
            BookmarkDatabase.getInstance(context).deleteFolder(folder);
            done.run();
        });
    }
}
