/*
 * Records where each gesture went down and, in onTouchEvent, fires the listener once the vertical
 * distance from that point reaches dragDistance, passing whether the finger moved up. Both touch
 * methods reset the start point and the fired flag on ACTION_DOWN, so whichever one sees the down
 * starts the gesture. onInterceptTouchEvent takes MOVE events from children only when intercepting
 * is on and the motion is past the touch slop and more vertical than horizontal.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Reports a vertical drag that goes past the drag distance, once per gesture. With intercepting
 * on, a vertical drag that starts on a child is taken from it.
 */
public class DraggableLayout extends LinearLayout {
    private final int touchSlop;
    private int dragDistance;
    private boolean interceptTouchEvent;
    private OnDragListener listener;
    private float downX;
    private float downY;
    /**
     * Set on the first report of a gesture and cleared on the next down, so each gesture reports
     * at most once.
     */
    private boolean fired;

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragDistance(int px) {
        dragDistance = px;
    }

    public void setInterceptTouchEvent(boolean intercept) {
        interceptTouchEvent = intercept;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            fired = false;
        } else if (interceptTouchEvent && ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = Math.abs(ev.getY() - downY);
            // Example with slop 8: a move of dx 3, dy 20 is taken from the child; dx 25, dy 20
            // stays with it.
            return dy > touchSlop && dy > Math.abs(ev.getX() - downX);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            fired = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            // With dragDistance left at 0, the first move of a gesture fires, even one of zero
            // distance.
            if (!fired && Math.abs(dy) >= dragDistance) {
                fired = true;
                if (listener != null) {
                    listener.onDrag(dy < 0);
                }
            }
        }
        // Returning true claims the down event, so the later moves of the gesture reach this view.
        return true;
    }

    public interface OnDragListener {
        void onDrag(boolean up);
    }
}
