package app.ui.common.util2;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

/**
 * Background of the panels and sheets that slide in from the top or bottom edge: the theme's
 * background colour, rounded on the side that faces the middle of the screen.
 */
public final class PanelStyles {

    private PanelStyles() {
    }

    public static Drawable forGravity(Context context, boolean bottom) {
        float r = UiUtils.dpToPx(context, 12);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ChoiceUtils.resolveColor(context, android.R.attr.colorBackground));
        // Corners go top-left, top-right, bottom-right, bottom-left, two radii each.
        drawable.setCornerRadii(bottom
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[]{0, 0, 0, 0, r, r, r, r});
        return drawable;
    }
}
