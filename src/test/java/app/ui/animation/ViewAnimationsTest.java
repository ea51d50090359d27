/*
 * Checks that calling show right after hide, both with a length argument of 1, leaves the view
 * visible and fully opaque once the main looper has run.
 */
package app.ui.animation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimationsTest {
    @Test
    public void aShowDuringTheHideLeavesTheViewShown() {
        View view = new View(RuntimeEnvironment.getApplication());
        ViewAnimations.hide(view, 1);
        ViewAnimations.show(view, 1);
        // Runs main-looper work due within a second, so the end actions of both animations fire
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
    }
}
