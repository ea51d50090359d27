/*
 * Tracks one touch gesture to translate the attached view sideways and to detect dismiss swipes.
 * `attachTo` must run first, since it sets the view, `dismissDistance` and `touchSlop`; after
 * that, each event is fed to `handleTouch`. A horizontal swipe moves the view, and on release it
 * either slides back or fades out with `onSwiped(1 or 2)`. A release that never became a
 * horizontal swipe can report a vertical swipe, 4 or 8. The callback's flag bits gate each
 * direction: 0x1 rightward, 0x2 leftward, 0x4 upward, 0x8 downward.
 */
package com.pelvevan.gesture;

import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;

import app.ui.util2.UiUtils;

import static java.lang.Math.abs;

public class SwipeHelper {

    private SwipeCallback callback;
    private View view;
    private boolean swiping = false;
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    private int lastX, lastY, downY;
    private int viewWidth = 0;
    private int dismissDistance;
    private int translationStart = 0;
    private int translationTarget = 0;
    private int scrollX, scrollY;
    private int flags = 0;
    private int gestureState = -1;

    private boolean hasFlag(int flag) {
        // Every bit of `flag` must be set; flags 0x5, for example, allow rightward and upward
        // swipes.
        return (this.flags & flag) == flag;
    }

    public boolean handleTouch(View v, MotionEvent event) {
        if (callback == null || v == null || event == null)
            return false;
        // The size of `v` is read once and kept until `reset` clears it.
        if (cachedHeight == 0 && cachedWidth == 0) {
            cachedHeight = v.getHeight();
            cachedWidth = v.getWidth();
        }

        final int action = event.getAction();
        int x, y;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // The flags are read again on each down, so the callback can change them between
                // gestures.
                flags = callback.getSwipeFlags();
                swiping = false;
                lastX = (int) event.getRawX();
                downY = lastY = (int) event.getRawY();
                callback.onDown((int) event.getX(), (int) event.getY());
                scrollX = 0;
                scrollY = 0;
                gestureState = -1;
                view.setAlpha(1.0f);
                view.setTranslationX(0);
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move only asks `canSwipe`. `lastX` and `lastY` still hold the down
                // position, so the first measured step spans from the down point.
                if (!swiping) {
                    swiping = callback.canSwipe();
                    scrollX = 0;
                    scrollY = 0;
                } else {
                    x = (int) (event.getRawX() - lastX);
                    y = (int) (event.getRawY() - lastY);
                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();

                    if (gestureState == -1) {
                        // The gesture is classified once. At 36 dp = 108 px, it needs |x| > 108,
                        // |y| < 54 and an allowed direction; anything else sets state 0 and the
                        // view is not translated.
                        if (abs(x) > touchSlop && abs(y) < (touchSlop >> 1) && hasFlag(x > 0 ? 0x1 : 0x2)) {
                            gestureState = 1;
                            // This start offset, -10 for rightward or the width difference + 10
                            // for leftward, is also where the view slides back to on release.
                            translationTarget = x > 0 ? -10 : cachedWidth - viewWidth + 10;
                            callback.onSwipeStart(view, x > 0 ? 1 : 2);
                            view.setTranslationX(translationStart = translationTarget);
                        } else {
                            gestureState = 0;
                        }
                    }
                    if (gestureState == 1) {
                        // Horizontal steps move at 80 %: x 50 becomes 40.
                        x = x * 8 / 10;
                    }
                    // The total is capped at ±`dismissDistance`: with 800, `scrollX` 780 and x 40,
                    // x becomes 20.
                    if (scrollX + x > dismissDistance && x > 0) {
                        x = dismissDistance - scrollX;
                    } else if (scrollX + x < -dismissDistance && x < 0) {
                        x = -dismissDistance - scrollX;
                    }
                    // A step that would bring `scrollX` to 0 or past it is dropped, so a swipe
                    // cannot reverse past its start.
                    if ((scrollX > 0 && (scrollX + x <= 0)) || (scrollX < 0 && (scrollX + x >= 0))) {
                        x = 0;
                    }
                    if (gestureState == 1) {
                        y = 0;
                    }
                    if (gestureState != 0 && gestureState != -1) {
                        view.setTranslationX(translationStart += x);
                    }
                    scrollX += x;
                    scrollY += y;

                }
                break;
            // A second finger or a cancel ends the swipe for the rest of the gesture.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (gestureState == 1) {
                    view.setTranslationX(0);
                }
                gestureState = 0;
                break;

            case MotionEvent.ACTION_UP:
                swiping = false;
                if (gestureState == 1) {
                    int duration;
                    ObjectAnimator animator;
                    // The return time scales with distance: `scrollX` 400 of 800 gives ratio 0.5
                    // and 150 ms.
                    if (abs(scrollX) < dismissDistance) {
                        float ratio = abs(scrollX) / (float) dismissDistance;
                        duration = (int) (300 * ratio);
                        animator = ObjectAnimator.ofFloat(view, "translationX",
                                translationStart, translationTarget);
                    } else {
                        duration = 300;
                        animator = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
                        // Reaching the cap on either side fades the view and reports 1 for
                        // positive or 2 for negative travel.
                        if (scrollX >= dismissDistance) {
                            callback.onSwiped(1);
                        } else if (scrollX <= -dismissDistance) {
                            callback.onSwiped(2);
                        }
                    }
                    animator.setDuration(duration).start();
                } else {
                    // The vertical test uses the total travel since the down: -60 px with 0x4 set
                    // reports 4.
                    y = ((int) event.getRawY()) - downY;
                    if (abs(y) > 50 && hasFlag(y > 0 ? 0x8 : 0x4)) {
                        callback.onSwiped(y > 0 ? 8 : 4);
                    }
                }
                break;
        }
        // Always false, so the events still reach the view's other handlers.
        return false;
    }

    public void reset() {
        cachedHeight = 0;
        cachedWidth = 0;
        if (view != null) {
            view.setTranslationX(0);
        }
    }

    public SwipeHelper setCallback(SwipeCallback callback) {
        this.callback = callback;
        return this;
    }

    private int touchSlop = 1;

    public SwipeHelper attachTo(View view) {
        this.view = view;
        // Read once here: a width of 1000 gives 800, and a view not yet laid out gives 0.
        dismissDistance = (viewWidth = view.getWidth()) * 4 / 5;
        this.view.setVisibility(View.VISIBLE);
        // Until `attachTo` runs, the slop stays at 1 px.
        touchSlop = UiUtils.dpToPx(view.getContext(), 36);
        return this;
    }

    public interface SwipeCallback {

        boolean canSwipe();

        void onSwipeStart(View swipeView, int swipeDirection);

        int getSwipeFlags();

        void onDown(int x, int y);

        void onSwiped(int direction);
    }

}
