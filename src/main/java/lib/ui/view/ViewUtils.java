package lib.ui.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

/**
 * View helpers shared by the whole app.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int generateViewId() {
        return ViewCompat.generateViewId();
    }

    public static void setBackground(View view, Drawable background) {
        ViewCompat.setBackground(view, background);
    }

    public static void setPaddingRelative(View view, int start, int top, int end, int bottom) {
        ViewCompat.setPaddingRelative(view, start, top, end, bottom);
    }

    /**
     * Shows the drawable at the start of the text as a square as tall as the text, or clears that
     * slot when it is null. Shapes without an intrinsic size get their bounds here.
     */
    public static void setCompoundDrawable(TextView view, Drawable drawable) {
        if (drawable != null) {
            int size = Math.round(view.getTextSize());
            drawable.setBounds(0, 0, size, size);
        }
        TextViewCompat.setCompoundDrawablesRelative(view, drawable, null, null, null);
    }
}
