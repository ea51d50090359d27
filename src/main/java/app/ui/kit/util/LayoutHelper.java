/*
 * Wraps several views in one vertical LinearLayout, with each child as wide as the parent and as
 * tall as its content, so callers can handle them as a single view.
 */
package app.ui.kit.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public final class LayoutHelper {

    private LayoutHelper() {
    }

    /**
     * Stacks the views top to bottom, full width, in the order given.
     */
    public static View combineViews(View... views) {
        // The first view supplies the context, so at least one view is needed; an empty array
        // throws ArrayIndexOutOfBoundsException here.
        LinearLayout layout = new LinearLayout(views[0].getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (View view : views) {
            layout.addView(view, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return layout;
    }
}
