/*
 * Passes every drawable given to either setCompoundDrawables method through style, which sets its
 * bounds when both sizes are positive and tints a mutated drawable once a tint is set. Both
 * setters store their values and then re-set the current relative drawables, so drawables already
 * shown pick up the change.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose compound drawables get one size and one tint, also those set later.
 */
public class ImageTextView extends TextView {
    /**
     * Applied only when both width and height are above zero; otherwise the drawable keeps its own
     * bounds.
     */
    private int drawableWidth;
    private int drawableHeight;
    private boolean tinted;
    private int tint;

    public ImageTextView(Context context) {
        super(context);
    }

    public ImageTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableTint(int color) {
        tinted = true;
        tint = color;
        refreshDrawables();
    }

    public void setDrawableSize(int width, int height) {
        drawableWidth = width;
        drawableHeight = height;
        refreshDrawables();
    }

    private void refreshDrawables() {
        // Array order is start, top, end, bottom, matching the relative setter below.
        Drawable[] d = getCompoundDrawablesRelative();
        setCompoundDrawablesRelative(d[0], d[1], d[2], d[3]);
    }

    private Drawable style(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawableWidth > 0 && drawableHeight > 0) {
            drawable.setBounds(0, 0, drawableWidth, drawableHeight);
        }
        if (tinted) {
            // mutate keeps the tint from reaching other drawables that share this one's state,
            // such as ones loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setTint(tint);
        }
        return drawable;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(style(left), style(top), style(right), style(bottom));
    }

    @Override
    public void setCompoundDrawablesRelative(Drawable start, Drawable top, Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(style(start), style(top), style(end), style(bottom));
    }
}
