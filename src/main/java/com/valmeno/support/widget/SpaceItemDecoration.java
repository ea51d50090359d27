/*
 * Reports the same fixed offsets for every RecyclerView item; one constructor makes all four sides
 * equal, the other sets top and bottom from vertical and left and right from horizontal.
 */
package com.valmeno.support.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int left, bottom, right, top;
    public SpaceItemDecoration(int all) {
        left = bottom = right = top = all;
    }
    public SpaceItemDecoration(int vertical, int horizontal) {
        left = right = horizontal;
        top = bottom = vertical;
    }
    /**
     * Neighbouring offsets add up, so two adjacent items end up twice the value apart.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = top;
        outRect.left = left;
        outRect.right = right;
        outRect.bottom = bottom;
    }
}
