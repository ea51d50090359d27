/*
 * Robolectric tests of a SwipeBackLayout around a fragment's view. setUp stacks one Page over
 * another in a container. swipeBack drags the top page from the left edge and lets the settle run.
 * The tests then check that the page below is shown and which edge flag swipe listeners hear.
 */
package com.valmeno.support.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.pelvevan.file.FragmentHelper;
import com.pelvevan.vrm.R;

import app.ui.util2.UiUtils;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeBackLayoutTest
{
    public static class Page extends Fragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // setUp casts the view of the fragment on top to SwipeBackLayout, so this wrapper must
            // return one.
            return UiUtils.wrapContentView(this, new FrameLayout(requireContext()), true);
        }
    }

    private Fragment below;
    private SwipeBackLayout top;

    @Before
    public void setUp()
    {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set on the activity before setup runs its creation, so views built during
        // setup can resolve the theme's attributes.
        controller.get().setTheme(R.style.b);
        FragmentActivity activity = controller.setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(7);
        activity.setContentView(container);
        below = new Page();
        activity.getSupportFragmentManager().beginTransaction().add(7, below).commitNow();
        // The top page comes from FragmentHelper. The idle second after it lets work posted on the
        // main looper run before the view at container 7 is fetched.
        FragmentHelper.commitFragment(below, 7, Page.class, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        top = (SwipeBackLayout) activity.getSupportFragmentManager().findFragmentById(7).getView();
    }

    // A drag from the left edge over most of the width, let go, as a user swipes a page away.
    private void swipeBack()
    {
        // These are the points for the down and the two moves. Math.min below makes the up reuse
        // the last x, so the finger lifts at three quarters of the width. Events are 20 ms apart,
        // all at y 100.
        int[] xs = {5, top.getWidth() / 4, top.getWidth() * 3 / 4};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++)
        {
            top.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], xs[Math.min(i, 2)], 100, 0));
        }
        // Three rounds of one second of idle time, each followed by computeScroll called by hand,
        // give the settling scroll steps to reach its end.
        for (int i = 0; i < 3; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            top.computeScroll();
        }
    }

    @Test
    public void aCompletedSwipeBackShowsThePageBelow()
    {
        swipeBack();
        assertFalse(below.isHidden());
        assertEquals(View.VISIBLE, below.getView().getVisibility());
    }

    @Test
    public void listenersHearTheLeftEdgeWhileTheSwipeSettles()
    {
        Set<Integer> edges = new HashSet<>();
        top.addSwipeListener(new SwipeBackLayout.SimpleSwipeListener()
        {
            @Override
            public void onDragScrolled(int edgeFlag, float scrollPercent)
            {
                edges.add(edgeFlag);
            }
        });
        swipeBack();
        // A set hides repeated calls, so this passes only if some onDragScrolled call came and
        // every one carried the flag 1.
        assertEquals(Set.of(1), edges);
    }
}
