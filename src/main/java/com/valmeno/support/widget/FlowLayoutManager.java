/*
 * Lays out every adapter item on each pass, wrapping rows at the padded width, then records the
 * total content height and keeps the scroll offset within it. Scrolling only shifts the laid-out
 * children and moves the offset; onLayoutChildren applies the stored offset again after
 * rebuilding, so the scroll position survives a relayout.
 */
package com.valmeno.support.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays the items out left to right, starting a new line when the next one does not fit, and
 * scrolls vertically. Every item is laid out, which suits the short lists it is used for.
 */
public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private int scrollOffset;
    /**
     * Padded height of all rows; both methods derive the scroll limit from it.
     */
    private int contentHeight;

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        int left = start;
        int top = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int w = getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
            int h = getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
            // The left > start test keeps an item wider than the row alone on its own row instead
            // of leaving an empty row. Example with no padding and end 300: items 120 wide go at 0
            // and 120, and the third, 240 + 120 = 360 > 300, starts a new row.
            if (left + w > end && left > start) {
                left = start;
                // A row advances by the height of its tallest item.
                top += lineHeight;
                lineHeight = 0;
            }
            layoutDecoratedWithMargins(child, left, top, left + w, top + h);
            left += w;
            lineHeight = Math.max(lineHeight, h);
        }
        contentHeight = top + lineHeight + getPaddingBottom();
        // Clamps the old offset when content shrank: content 500, view 400, offset 200 becomes
        // 100; content shorter than the view gives 0.
        scrollOffset = Math.max(0, Math.min(scrollOffset, contentHeight - getHeight()));
        offsetChildrenVertical(-scrollOffset);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int max = Math.max(0, contentHeight - getHeight());
        int next = Math.max(0, Math.min(scrollOffset + dy, max));
        // May be less than dy at either end, which tells RecyclerView the rest was not scrolled.
        int consumed = next - scrollOffset;
        scrollOffset = next;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
