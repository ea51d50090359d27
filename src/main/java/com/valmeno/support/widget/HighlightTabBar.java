/*
 * Builds a horizontal row of equal-width tabs, each a TextView with an icon above a one-line
 * title, and keeps one of them highlighted. Sizes, colors and the item background come from XML
 * attributes in readAttributes and can be replaced by the setters. setItems turns these values
 * into child views, so size and background changes show up only on the next setItems call, while
 * color changes reach an item whenever styleItem restyles it. A click on a tab moves the highlight
 * through setHighlighted and then notifies the OnHighlightChangedListener.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.TabBarAttrs;

import java.util.Arrays;

public class HighlightTabBar extends LinearLayout {
    /**
     * Icon tint for items that are not highlighted; 0 means icons keep their own colors in both
     * states, as styleItem shows.
     */
    private int tintColor;
    private int drawableWidth, drawableHeight, textSize;
    /**
     * Slots 0 to 3 are left, top, right and bottom, in the order setPadding and the margin code in
     * setItems read them; readAttributes fills all four with one value.
     */
    private int itemPadding[] = new int[4];
    private int itemMargins[] = new int[4];
    private int textColor, highlightColor, drawablePadding;
    private OnHighlightChangedListener highlightListener;
    /**
     * Index of the highlighted child, or -1 for none; an out-of-range value is stored as is and
     * matches no view.
     */
    private int highlightedIndex = -1;
    private Drawable itemBackground;

    public HighlightTabBar(Context context) {
        this(context, null);
    }

    public HighlightTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HighlightTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle, 0);
    }

    /**
     * The defaults are 14 px text, black text, a blue highlight, and 6, 48, 12 and 4 dp converted
     * to pixels for icon padding, icon width, item padding and item margin. Icon height falls back
     * to the width read just before it, so setting only a width gives square icons.
     */
    private void readAttributes(Context context, AttributeSet attrs, int styleAttr, int styleRes) {
        TypedArray ta = context.obtainStyledAttributes(attrs, TabBarAttrs.styleable);
        tintColor = ta.getColor(TabBarAttrs.drawableTint, 0);
        textSize = ta.getDimensionPixelSize(TabBarAttrs.textSize, 14);
        textColor = ta.getColor(TabBarAttrs.textColor, Color.BLACK);
        highlightColor = ta.getColor(TabBarAttrs.highlightColor, Color.BLUE);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        drawablePadding = ta.getDimensionPixelSize(TabBarAttrs.drawablePadding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics));
        drawableWidth = ta.getDimensionPixelSize(TabBarAttrs.drawableWidth, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, displayMetrics));
        drawableHeight = ta.getDimensionPixelSize(TabBarAttrs.drawableHeight, drawableWidth);
        Arrays.fill(itemPadding, ta.getDimensionPixelSize(TabBarAttrs.itemPadding, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, displayMetrics)));
        Arrays.fill(itemMargins, ta.getDimensionPixelSize(TabBarAttrs.itemMargin, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, displayMetrics)));
        itemBackground = ta.getDrawable(TabBarAttrs.itemBackground);
        ta.recycle();
    }

    /**
     * Highlighted means the highlight color and bold text. The top compound drawable (index 1)
     * gets an SRC_ATOP filter: the highlight color when highlighted, tintColor otherwise; with
     * tintColor 0 the filter is cleared in both states. A null item returns at once, which covers
     * getChildAt results for indices outside the child range.
     */
    private void styleItem(TextView item, boolean highlighted) {
        if (item == null) {
            return;
        }
        item.setTextColor(highlighted ? highlightColor : textColor);
        item.setTypeface(Typeface.defaultFromStyle(highlighted ? Typeface.BOLD : Typeface.NORMAL));
        Drawable drawable = item.getCompoundDrawables()[1];
        if (drawable != null) {
            if (tintColor != 0) {
                drawable.setColorFilter(highlighted ? highlightColor : tintColor, PorterDuff.Mode.SRC_ATOP);
            } else {
                drawable.setColorFilter(null);
            }
        }
    }

    public void setItemsFromStringRes(int titlesRes, int[] drawables, int selectedIndex) {
        setItemsFromDrawableIds(getContext().getResources().getStringArray(titlesRes), drawables, selectedIndex);
    }

    /**
     * Resolves each id in order; the resulting array must be at least as long as titles, because
     * setItems loops over titles.
     */
    public void setItemsFromDrawableIds(String[] titles, int[] drawables, int selectedIndex) {
        Drawable[] drawableItems = new Drawable[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
            drawableItems[i] = ContextCompat.getDrawable(getContext(), drawables[i]);
        }
        setItems(titles, drawableItems, selectedIndex);
    }

    /**
     * Replaces every child. Width 0 with weight 1 shares the bar's width equally among the items,
     * and every item is given this one LayoutParams instance, so all items carry the same margins.
     */
    public void setItems(String[] titles, Drawable[] drawables, int selectedIndex) {
        removeAllViews();
        highlightedIndex = selectedIndex;
        int len = titles.length;
        LayoutParams layoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = itemMargins[0];
        layoutParams.topMargin = itemMargins[1];
        layoutParams.rightMargin = itemMargins[2];
        layoutParams.bottomMargin = itemMargins[3];
        layoutParams.weight = 1.0f;
        // If one icon dimension is 0 the other is used, so width 0 with height 32 gives 32 by 32;
        // if both are 0 both stay 0.
        if (drawableWidth == 0) {
            drawableWidth = drawableHeight;
        }
        if (drawableHeight == 0) {
            drawableHeight = drawableWidth;
        }
        for (int index = 0; index < len; index++) {
            Drawable drawable = drawables[index];
            // setCompoundDrawables draws with the drawable's current bounds, so they are set here
            // first.
            drawable.setBounds(0, 0, drawableWidth, drawableHeight);
            TextView item = new TextView(getContext());
            item.setText(titles[index]);
            item.setCompoundDrawables(null, drawable, null, null);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            item.setPadding(itemPadding[0], itemPadding[1], itemPadding[2], itemPadding[3]);
            item.setCompoundDrawablePadding(drawablePadding);
            item.setLayoutParams(layoutParams);
            item.setMaxLines(1);
            item.setEllipsize(TextUtils.TruncateAt.END);
            // mutate followed by newDrawable gives each item its own Drawable instance, so one
            // tab's pressed or focused state is not drawn on the other tabs.
            Drawable background = itemBackground.mutate().getConstantState().newDrawable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                item.setBackground(background);
            } else {
                item.setBackgroundDrawable(background);
            }
            item.setClickable(true);
            item.setFocusable(true);
            final int clickedIndex = index;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // setHighlighted returns early for the current index, but the listener below
                    // is still called, so a click on the tab that is already highlighted also
                    // reaches it.
                    HighlightTabBar.this.setHighlighted(clickedIndex);
                    if (highlightListener != null) {
                        highlightListener.onHighlightChanged(clickedIndex);
                    }
                }
            });
            // Only the item at selectedIndex starts highlighted; -1 or an out-of-range index
            // leaves every item plain.
            styleItem(item, index == selectedIndex);
            addView(item);
        }
    }

    public int getHighlighted() {
        return highlightedIndex;
    }

    public void setHighlightChangedListener(OnHighlightChangedListener listener) {
        this.highlightListener = listener;
    }

    /**
     * Restyles the old child as plain and the new one as highlighted, then stores the index.
     * getChildAt returns null outside 0 to childCount-1, and styleItem skips null, so passing -1
     * clears the highlight.
     */
    public void setHighlighted(int index) {
        if (index == highlightedIndex) {
            return;
        }
        styleItem((TextView) getChildAt(highlightedIndex), false);
        styleItem((TextView) getChildAt(index), true);
        highlightedIndex = index;
    }

    public void setItemBackground(Drawable background) {
        itemBackground = background;
    }

    /**
     * 0 is treated as no resource and keeps the current background.
     */
    public void setItemBackgroundResource(int resId) {
        if (resId == 0) {
            return;
        }
        itemBackground = ContextCompat.getDrawable(getContext(), resId);
    }

    /**
     * This setter and the size setters below only store the value; items that already exist keep
     * their old sizes until setItems runs again.
     */
    public void setItemDrawablePadding(int padding) {
        drawablePadding = padding;
    }

    public void setItemDrawableTint(int color) {
        tintColor = color;
    }

    public void setItemDrawableWidth(int width) {
        drawableWidth = width;
    }

    public void setItemDrawableHeight(int height) { drawableHeight = height; }

    public void setItemHighlightColor(int color) {
        this.highlightColor = color;
    }

    public void setItemTextColor(int color) {
        textColor = color;
    }

    public void setItemTextSize(int size) {
        textSize = size;
    }

    public interface OnHighlightChangedListener {
        void onHighlightChanged(int newIndex);
    }

}
