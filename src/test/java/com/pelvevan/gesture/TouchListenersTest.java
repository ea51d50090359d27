/*
 * Checks three touch helpers on plain views in a bare activity: DragTouchListener's return after a
 * held drag, SwipeHelper's translation in both directions and on cancel, and
 * SimpleSeekBarListener's filtering of seeks. Time moves only when the main looper is idled, so
 * holds and animations are stepped with idleFor.
 */
package com.pelvevan.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchListenersTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static MotionEvent event(int action, int x) {
        // Down time and event time are both 0 and y is fixed at 20; only the action and x vary.
        return MotionEvent.obtain(0, 0, action, x, 20, 0);
    }

    private static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void aHeldDragWithoutLongPressReturnsTheViewToItsPlace() {
        FrameLayout parent = new FrameLayout(activity);
        View view = new View(activity);
        parent.addView(view, 100, 100);
        activity.setContentView(parent);
        // Lets the parent lay the view out before the touch, so getLeft starts at 0.
        idle(10);
        // The listener is kept nowhere; constructing it is all that ties it to the view.
        new DragTouchListener(view);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50));
        // A 400 ms hold between the down and a 10 px move.
        idle(400);
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 60));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 60));
        // A second of idling lets any return animation finish before the view's left edge is read.
        idle(1000);
        assertEquals(0, view.getLeft());
    }

    private View swipeView(SwipeHelper helper) {
        View view = new View(activity);
        // Laid out by hand, 100 wide, because this view has no parent.
        view.layout(0, 0, 100, 40);
        helper.setCallback(new SwipeHelper.SwipeCallback() {
            @Override
            public boolean canSwipe() {
                return true;
            }

            @Override
            public void onSwipeStart(View swipeView, int swipeDirection) {
            }

            @Override
            public int getSwipeFlags() {
                return 0x1 | 0x2;
            }

            @Override
            public void onDown(int x, int y) {
            }

            @Override
            public void onSwiped(int direction) {
            }
        }).attachTo(view);
        helper.handleTouch(view, event(MotionEvent.ACTION_DOWN, 50));
        // A move to the same x as the down starts the gesture at zero distance, so later moves are
        // measured from x 50.
        helper.handleTouch(view, event(MotionEvent.ACTION_MOVE, 50));
        return view;
    }

    @Test
    public void aLeftSwipeMovesTheViewLeftLikeARightSwipeMovesItRight() {
        SwipeHelper helper = new SwipeHelper();
        View view = swipeView(helper);
        helper.handleTouch(view, event(MotionEvent.ACTION_MOVE, 0));
        // A 50 px move left gives -30, the mirror of the +30 that a 50 px move right gives in the
        // next test.
        assertEquals(-30f, view.getTranslationX(), 0f);
    }

    @Test
    public void aCancelledSwipePutsTheViewBack() {
        SwipeHelper helper = new SwipeHelper();
        View view = swipeView(helper);
        helper.handleTouch(view, event(MotionEvent.ACTION_MOVE, 100));
        assertEquals(30f, view.getTranslationX(), 0f);
        helper.handleTouch(view, event(MotionEvent.ACTION_CANCEL, 100));
        // Cancel puts the translation back to 0.
        assertEquals(0f, view.getTranslationX(), 0f);
    }

    @Test
    public void onlyTheUsersSeekIsReported() {
        SeekBar bar = new SeekBar(activity);
        List<Integer> seen = new ArrayList<>();
        SimpleSeekBarListener listener = new SimpleSeekBarListener() {
            @Override
            protected void onSeekValue(int progress, boolean fromUser) {
                seen.add(progress);
            }
        };
        bar.setOnSeekBarChangeListener(listener);
        // A programmatic change reports fromUser false, so it must not reach onSeekValue.
        bar.setProgress(40);
        listener.onProgressChanged(bar, 50, true);
        // Only the call with fromUser true got through.
        assertEquals(List.of(50), seen);
    }
}
