/*
 * Builds one TextView that fills its parent. It centres an optional icon text, drawn large, above
 * an optional message, in the theme's subtitle colour with 24 dp of padding.
 */
package app.ui.core.util2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ui.ThemeAttrs;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

/**
 * Empty-state views: a large text face above the message, centred.
 */
public final class EmptyViews {

    private EmptyViews() {
    }

    public static TextView create(Context context, CharSequence icon, CharSequence message) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (icon != null) {
            // The span covers only the icon, at 2.5 times the text size; because it is exclusive
            // at both ends, the newlines and message appended after it keep the normal size.
            text.append(icon, new RelativeSizeSpan(2.5f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.append("\n\n");
        }
        if (message != null) {
            text.append(message);
        }
        TextView view = new TextView(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setGravity(Gravity.CENTER);
        int padding = UiUtils.dpToPx(context, 24);
        view.setPadding(padding, padding, padding, padding);
        // The colour is resolved from the theme attribute, so the text follows the current theme.
        view.setTextColor(ChoiceUtils.resolveColor(context, ThemeAttrs.subtitleTextColor));
        view.setText(text);
        return view;
    }
}
