/*
 * Robolectric tests of VideoGestureView placed in an activity's content view. drag sends a down, a
 * move and an end event across a fixed 480 by 800 layout. The tests check the window brightness,
 * the seek offsets the callback records and the hint's visibility.
 */
package com.valmeno.support.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pelvevan.vrm.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VideoGestureViewTest
{
    private Activity activity;
    private ViewGroup content;
    private VideoGestureView view;
    private final List<Integer> seeks = new ArrayList<>();
    /**
     * A fake video of duration 100 at rate 1 that records each seek offset in seeks.
     */
    private final VideoGestureView.ControllerCallback video = new VideoGestureView.ControllerCallback()
    {
        public float getDuration()
        {
            return 100;
        }

        public void onSeek(int offset)
        {
            seeks.add(offset);
        }

        public float getRate()
        {
            return 1;
        }

        public void onRateChanged(float rate)
        {
        }
    };

    @Before
    public void setUp()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        controller.get().setTheme(R.style.b);
        activity = controller.setup().get();
        // System brightness 128, on the 0 to 255 scale, is the level a brightness drag is expected
        // to start from.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);
        content = activity.findViewById(android.R.id.content);
        view = new VideoGestureView(activity);
        content.addView(view);
    }

    // A drag in a 480 x 800 view: down at the first point, a move to the second, then the end.
    private void drag(int endAction, int x0, int y0, int x1, int y1)
    {
        // The view is measured and laid out by hand so the drag's coordinates fall inside a known
        // size. The idle second at the end runs work the gesture posted.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, endAction, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void brightnessDragAfterTheViewCameBackStartsFromTheScreenLevel()
    {
        content.removeView(view);
        content.addView(view);
        // A drag up by 100 px on the left part of the view, after the view was taken off and put
        // back, is expected to end above one half of full brightness, starting from the system's
        // 128.
        drag(MotionEvent.ACTION_UP, 100, 400, 100, 300);
        assertTrue(activity.getWindow().getAttributes().screenBrightness > 0.5f);
    }

    @Test
    public void seekDragAfterTheVideoWentAwayDoesNothing()
    {
        view.setControllerCallback(video);
        view.setProgressGestureEnabled(true);
        // Clearing the callback after enabling the seek gesture must leave the 120 px drag with
        // nothing to seek.
        view.setControllerCallback(null);
        drag(MotionEvent.ACTION_UP, 200, 400, 320, 400);
        assertEquals(0, seeks.size());
    }

    @Test
    public void cancelledSeekDragSeeksAndHidesItsHint()
    {
        view.setControllerCallback(video);
        view.setProgressGestureEnabled(true);
        drag(MotionEvent.ACTION_CANCEL, 200, 400, 320, 400);
        // The drag covers 120 of 480 px, a quarter of the width, and 25 is a quarter of the
        // duration 100.
        assertEquals(Arrays.asList(25), seeks);
        // The view's second child is taken as the seek hint, which must be gone once the cancelled
        // drag ends.
        assertEquals(View.GONE, view.getChildAt(1).getVisibility());
    }
}
