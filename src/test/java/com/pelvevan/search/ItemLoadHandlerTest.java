/*
 * Checks ItemLoadHandler's bookkeeping per tab: reset starts a tab, enqueue adds a media URL for a
 * tab id, and the main looper is idled so queued work runs before the checks. Work queued for tab
 * 1 must be gone once reset moves to tab 2. A match for a tab that is not the visible one must
 * stay not ready until setVisibleTabId names that tab. At that point the listener hears true, and
 * only once.
 */
package com.pelvevan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemLoadHandlerTest {
    private static final String MEDIA = "https://a.example/clip.mp4";

    @Test
    public void pathsQueuedForATabDoNotReachTheNextOne() {
        ItemLoadHandler handler = new ItemLoadHandler();
        handler.reset(1);
        handler.enqueue(1, MEDIA, false);
        handler.reset(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(handler.getItems().isEmpty());
        assertFalse(handler.isReady());
    }

    @Test
    public void matchForAHiddenTabIsReadyOnlyOnceItIsShown() {
        List<Boolean> heard = new ArrayList<>();
        ItemLoadHandler handler = new ItemLoadHandler().setListener(heard::add);
        handler.reset(1);
        handler.setVisibleTabId(2);
        handler.enqueue(1, MEDIA, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(handler.isReady());
        handler.setVisibleTabId(1);
        assertTrue(handler.isReady());
        assertEquals(Collections.singletonList(true), heard);
    }
}
