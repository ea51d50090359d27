/*
 * Builds one weighted TextView per title and links them to a ViewPager2 both ways: a tab click
 * sets the pager's current item, and the registered page callback calls select, which marks the
 * matching child selected and redraws. dispatchDraw paints the indicator under the selected child
 * after the children, using the stored index. The styling setters store their value and reapply it
 * to existing tabs, and setupWithViewPager applies the stored values to new tabs, so the two may
 * be called in either order.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.ui.util2.UiUtils;

/**
 * A row of equal-width tabs for a ViewPager2: a tap turns the pager to that page, and the tab of
 * the current page is selected and underlined.
 */
public class VTabLayout extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight;
    private ColorStateList textColor;
    private int textSize;
    private boolean allCaps;
    /**
     * Stays -1 until a pager is attached; getChildAt returns null for it, so no indicator is
     * drawn.
     */
    private int selected = -1;
    private ViewPager2 pager;
    /**
     * Kept in a field so the same instance can be unregistered when another pager is attached.
     */
    private final ViewPager2.OnPageChangeCallback pageCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            select(position);
        }
    };

    public VTabLayout(Context context) {
        this(context, null);
    }

    public VTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
        indicatorHeight = UiUtils.dpToPx(context, 2);
        // 24 times the 2 dp indicator, so the row is at least 48 dp high.
        setMinimumHeight(indicatorHeight * 24);
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        setTextColor(ColorStateList.valueOf(color));
    }

    public void setTextColor(ColorStateList colors) {
        textColor = colors;
        styleTabs();
    }

    public void setTextSize(int px) {
        textSize = px;
        styleTabs();
    }

    public void setAllCaps(boolean allCaps) {
        this.allCaps = allCaps;
        styleTabs();
    }

    /**
     * One tab per title; the pager's page follows the taps and the tabs follow the pager.
     */
    public void setupWithViewPager(ViewPager2 viewPager, String[] titles) {
        // Unregistering first stops the previous pager from still moving these tabs.
        if (pager != null) {
            pager.unregisterOnPageChangeCallback(pageCallback);
        }
        pager = viewPager;
        // Old tabs are dropped; the number of titles alone decides the tab count.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
            // Width 0 with weight 1 splits the row into equal tabs.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        styleTabs();
        viewPager.registerOnPageChangeCallback(pageCallback);
        // Marks the page already shown at once rather than waiting for the next page change.
        select(viewPager.getCurrentItem());
    }

    private void styleTabs() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            if (textColor != null) {
                tab.setTextColor(textColor);
            }
            // Zero keeps each tab's default size; a set size is in raw pixels.
            if (textSize > 0) {
                tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
            tab.setAllCaps(allCaps);
        }
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // A position outside the tab range also yields null, so no indicator is drawn for it.
        View tab = getChildAt(selected);
        if (tab != null) {
            // Drawn after the children so the line lies over them, spanning the tab's width along
            // the bottom indicatorHeight pixels of the row.
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(),
                    indicatorPaint);
        }
    }
}
