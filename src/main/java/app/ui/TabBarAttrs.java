/*
 * Holds the HighlightTabBar styleable array and the indexes of its attributes. The index constants
 * are positions within that array, which is how a TypedArray obtained with the array is read.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * The HighlightTabBar styleable and the indexes of its attributes.
 */
public final class TabBarAttrs {
    /**
     * This is the generated array object itself, so writing into it would change
     * R.styleable.HighlightTabBar too.
     */
    public static final int[] styleable = R.styleable.HighlightTabBar;
    public static final int drawableTint = R.styleable.HighlightTabBar_tabDrawableTint;
    public static final int textSize = R.styleable.HighlightTabBar_tabTextSize;
    public static final int textColor = R.styleable.HighlightTabBar_tabTextColor;
    public static final int highlightColor = R.styleable.HighlightTabBar_tabHighlightColor;
    public static final int drawablePadding = R.styleable.HighlightTabBar_tabDrawablePadding;
    public static final int drawableWidth = R.styleable.HighlightTabBar_tabDrawableWidth;
    public static final int drawableHeight = R.styleable.HighlightTabBar_tabDrawableHeight;
    public static final int itemMargin = R.styleable.HighlightTabBar_tabItemMargin;
    public static final int itemPadding = R.styleable.HighlightTabBar_tabItemPadding;
    public static final int itemBackground = R.styleable.HighlightTabBar_tabItemBackground;
}
