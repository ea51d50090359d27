/*
 * Drives PanelSwitcher with a minimal host and a single panel. The host's container is a plain
 * RelativeLayout, and the panel, of type 1, only adds an empty View to its parent. The test shows
 * the panel and runs a second of main-looper time so any show animation can finish. It then resets
 * without animation and checks that the container is hidden at once and that the panel can be
 * shown again.
 */
package com.pelvevan.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PanelSwitcherTest {
    /**
     * The container is a field so that the host callback and the assertion see the same layout.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final RelativeLayout container = new RelativeLayout(context);

    @Test
    public void resetAllWithoutAnimationHidesAtOnce() {
        PanelSwitcher switcher = new PanelSwitcher(context, new PanelSwitcher.Host() {
            @Override
            public void setContentActive(boolean active) {
            }

            @Override
            public RelativeLayout getContainer() {
                return container;
            }
        });
        switcher.register(new Panel() {
            @Override
            public int getType() {
                return 1;
            }

            @Override
            public void attachTo(ViewGroup parent) {
                parent.addView(new View(context));
            }

            @Override
            public void setGravity(int gravity) {
            }

            @Override
            public int getGravity() {
                return Gravity.BOTTOM;
            }

            @Override
            public void loadState(Bundle state) {
            }

            @Override
            public boolean isOverlay() {
                return false;
            }

            @Override
            public void clear() {
            }

            @Override
            public void onHide(boolean animate) {
            }
        });
        switcher.showPanel(1, Gravity.BOTTOM, null);
        // A full second of looper time lets posted work and animation frames run before the reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        switcher.resetAll(false);
        assertEquals(View.GONE, container.getVisibility());
        // Showing again straight after the reset checks that resetAll(false) leaves the switcher
        // able to show the panel, as isShowing then reports.
        switcher.showPanel(1, Gravity.BOTTOM, null);
        assertTrue(switcher.isShowing());
    }
}
