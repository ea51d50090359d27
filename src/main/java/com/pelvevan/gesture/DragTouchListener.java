/*
 * Turns touches on one view into a drag, swipe detection and a click. `onTouch` routes each event:
 * down records the start and arms the long-press timer, move shifts the view with `layout` and
 * updates `pendingSwipe`, and up animates the view back to its origin or to a target from the
 * callback. When that animation ends, `finishSwipe` reports the release, then a swipe or a click,
 * and clears the direction for the next gesture.
 */
package com.pelvevan.gesture;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import app.ui.util2.UiUtils;

import static java.lang.Math.abs;
import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * Drags a view. Before a 300 ms hold, movement is locked to one axis at 0.67 of the finger's speed
 * and reported as a swipe. After the hold, if long press is enabled, the view moves freely at full
 * speed. On release the view animates to its resting position.
 */
public class DragTouchListener implements View.OnTouchListener {

    // Drag axis, locked on the first move beyond the touch slop
    private static final int HORIZONTAL = 4;
    private static final int VERTICAL = 5;
    // Swipe directions reported to the callback
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int UP = 2;
    private static final int DOWN = 3;

    private final View dragView;
    private final Context context;
    private int screenWidth;
    private int screenHeight;
    private int downX, downY, lastX, lastY;
    private int originLeft, originTop;
    private long downTime;
    private DragCallback callback;
    private final Handler handler = new Handler();
    private final Runnable longPressTask = new Runnable() {
        @Override
        public void run() {
            // `longPressed` stays false when long press is disabled. The full alpha set here lasts
            // for the free drag and is undone in `handleUp`.
            longPressed = longPressEnabled;
            if (longPressEnabled) {
                dragView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                dragView.setAlpha(1f);
            }
        }
    };
    private float originalAlpha;
    private boolean longPressed = false;
    private boolean longPressEnabled = false;
    /**
     * Measured in pixels and applied per move event.
     */
    private int touchSlop = 100;
    private int direction = -1;
    private int pendingSwipe = -1;

    public DragTouchListener(View dragView) {
        if (dragView == null)
            throw new NullPointerException("The drag view can not be null");
        this.dragView = dragView;
        context = dragView.getContext();
        dragView.setOnTouchListener(this);
    }

    private void handleDown(View view, MotionEvent event) {
        longPressed = false;
        handler.postDelayed(longPressTask, 300L);
        originalAlpha = view.getAlpha();
        // Raw coordinates are relative to the screen, so they stay valid while the view itself
        // moves.
        downX = lastX = (int) event.getRawX();
        downY = lastY = (int) event.getRawY();
        originLeft = view.getLeft();
        originTop = view.getTop();
        downTime = System.currentTimeMillis();
        screenWidth = UiUtils.getScreenWidth(context);
        // The status bar height is removed so the clamp in `handleMove` keeps the view inside the
        // usable height.
        screenHeight = UiUtils.getScreenHeight(context) - UiUtils.getStatusBarHeight(context);
    }

    private void handleMove(View view, MotionEvent event) {
        int dx = (int) (event.getRawX() - lastX);
        int dy = (int) (event.getRawY() - lastY);

        // The slop is tested against the movement since the previous event, not since the down
        // point. The axis locks, and the long-press timer is cancelled, only when a single step
        // passes it.
        if (!longPressed && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
            if (direction == -1) {
                direction = abs(dx) > abs(dy) ?
                        HORIZONTAL :
                        VERTICAL;
            }
            handler.removeCallbacks(longPressTask);
        }

        // After a horizontal lock, dx 30 gives xOffset (int)(30 × 0.67) = 20 and yOffset 0; after
        // a long press dx 30 moves 30. Before any lock both axes move at 0.67.
        int xOffset = !longPressed && direction == VERTICAL ? 0 : (int) (dx * (longPressed ? 1.0 : 0.67));
        int yOffset = !longPressed && direction == HORIZONTAL ? 0 : (int) (dy * (longPressed ? 1.0 : 0.67));
        // Moving past the left edge snaps to 0. Otherwise the right edge is capped: with left 900,
        // width 200, screen 1080 and offset 20, the result is min(920, 880) = 880.
        int left = view.getLeft() < -xOffset ? 0 : min(view.getLeft() + xOffset, screenWidth - view.getWidth());
        int top = view.getTop() < -yOffset ? 0 : min(view.getTop() + yOffset, screenHeight - view.getHeight());
        view.layout(left, top, left + view.getWidth(), top + view.getHeight());

        lastX = (int) event.getRawX();
        lastY = (int) event.getRawY();

        if (!longPressed) {
            // A swipe needs more than 120 px from the down point along the locked axis. It is
            // re-judged on every move, so coming back inside 120 px clears it, and the callback
            // hears the value on each move.
            if (direction == HORIZONTAL && abs(lastX - downX) > 120) {
                pendingSwipe = lastX - downX > 0 ? RIGHT : LEFT;
            } else if (direction == VERTICAL && abs(lastY - downY) > 120) {
                pendingSwipe = lastY - downY > 0 ? DOWN : UP;
            } else {
                pendingSwipe = -1;
            }
            if (callback != null) {
                callback.onDirectionChanged(pendingSwipe);
            }
        }
    }

    private void handleUp(View view, MotionEvent event) {
        handler.removeCallbacks(longPressTask);
        if (longPressed) {
            dragView.setAlpha(originalAlpha);
            // Without a callback the finger's raw position becomes the new resting left and top.
            int[] position = callback == null ?
                    new int[]{lastX, lastY} :
                    callback.computeTargetPosition(view, lastX, lastY);
            originLeft = position[0];
            originTop = position[1];
        }

        int startLeft, startTop, targetLeft, targetTop;
        startLeft = view.getLeft();
        startTop = view.getTop();
        targetLeft = originLeft;
        targetTop = originTop;

        // The duration is absDiff × 250 / (screen × 0.67) + 100 ms. For a horizontal release with
        // screen width 1080 and absDiff 200, that is 50000 / 361.8 ≈ 138, giving 238 ms. For any
        // other direction, half the height is used.
        int absDiff = max(abs(startLeft - targetLeft), abs(startTop - targetTop));
        double duration = absDiff * 250;
        double screen = (direction == HORIZONTAL) ?
                screenWidth /
                        2 :
                screenHeight /
                        2;
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.addUpdateListener(animation ->
                applyAnimatedPosition(startLeft, startTop, view, animation));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                finishSwipe();
            }
        });
        // The overshoot takes the animated value past 1, so the view passes its target before
        // settling on it.
        animator.setInterpolator(new OvershootInterpolator());
        animator.setDuration((long) (duration / (screen * 0.67)) + 100L);
        animator.start();
    }

    private void finishSwipe() {
        // Without a callback the gesture state is cleared and nothing is reported.
        if (callback == null) {
            direction = -1;
            pendingSwipe = -1;
            return;
        }
        callback.onRelease();

        // A swipe wins over a click. After it is reported, -1 is sent so the callback can clear
        // its direction indicator.
        if (pendingSwipe != -1) {
            callback.onSwipe(pendingSwipe);
            pendingSwipe = -1;
            callback.onDirectionChanged(pendingSwipe);
        } else if ((abs(lastX - downX) < 5 && abs(lastY - downY) < 5) &&
                System.currentTimeMillis() -
                        downTime < 300) {
            callback.onClick();
        }
        direction = -1;
    }

    private void applyAnimatedPosition(int startLeft, int startTop, View view, ValueAnimator animation) {
        float scaling = (float) animation.getAnimatedValue();
        int left = (int) (startLeft + scaling * (originLeft - startLeft));
        int top = (int) (startTop + scaling * (originTop - startTop));
        view.layout(left, top, left + view.getWidth(), top + view.getHeight());
    }

    public DragTouchListener setCallback(DragCallback callback) {
        this.callback = callback;
        return this;
    }

    public DragTouchListener setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
        return this;
    }

    public DragTouchListener setLongPressEnabled(final boolean longPressEnabled) {
        this.longPressEnabled = longPressEnabled;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handleDown(view, event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // `performClick` runs on every up or cancel; the gesture's own click is reported
                // separately through `onClick`.
                view.performClick();
                handleUp(view, event);
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(view, event);
        }
        // Consuming every event keeps move and up events coming to this listener.
        return true;
    }

    public interface DragCallback {

        /**
         * Returns the new resting {left, top} for the view after a free drag.
         */
        int[] computeTargetPosition(View view, int currentX, int currentY);

        /**
         * Receives `LEFT`, `RIGHT`, `UP` or `DOWN` (0–3), or -1 for no pending swipe.
         */
        void onDirectionChanged(int direction);

        void onRelease();

        void onSwipe(int direction);

        void onClick();
    }
}
