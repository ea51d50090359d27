/*
 * The int overloads look up string resources through the context and then delegate to the String
 * overloads, so each dialog kind is built in one place. Every toast is short, and copying always
 * ends with a toast.
 */
package app.ui.util2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.valmeno.support.dialog.DialogBuilder;

/**
 * Toasts, small message and confirm dialogs, and copying to the clipboard. The dialogs need an
 * Activity context, as DialogBuilder does.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(Context context, int textRes) {
        Toast.makeText(context, textRes, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both ids are resolved with getString before delegating; an unknown id throws
     * Resources.NotFoundException there.
     */
    public static void showAlert(Context context, int titleRes, int messageRes) {
        showAlert(context, context.getString(titleRes), context.getString(messageRes));
    }

    public static void showAlert(Context context, int titleRes, String message) {
        showAlert(context, context.getString(titleRes), message);
    }

    /**
     * The OK button is given no listener, so the caller gets no callback when the dialog closes.
     */
    public static void showAlert(Context context, String title, String message) {
        DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButtonRes(android.R.string.ok, null)
                .show();
    }

    public static void showConfirm(Context context, int titleRes, int messageRes,
            DialogBuilder.ResultListener listener) {
        showConfirm(context, context.getString(titleRes), context.getString(messageRes), listener);
    }

    public static void showConfirm(Context context, int titleRes, String message,
            DialogBuilder.ResultListener listener) {
        showConfirm(context, context.getString(titleRes), message, listener);
    }

    /**
     * OK hands the result to the listener; Cancel only closes.
     */
    public static void showConfirm(Context context, String title, String message,
            DialogBuilder.ResultListener listener) {
        DialogBuilder.create(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButtonRes(android.R.string.cancel, null)
                .setPositiveButtonRes(android.R.string.ok, listener)
                .show();
    }

    public static void copyText(Context context, String text, int toastRes) {
        copyText(context, text, context.getString(toastRes));
    }

    public static void copyText(Context context, String text, String toast) {
        // getSystemService returns an Object, hence the cast; the clip is created with a null
        // label, so only the text is stored.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        // The toast comes after the clipboard write, so it appears only if setPrimaryClip returned
        // without throwing.
        show(context, toast);
    }
}
