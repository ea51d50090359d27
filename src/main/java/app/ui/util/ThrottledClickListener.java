/*
 * Drops clicks that come sooner than the interval after the last accepted one, and passes the rest
 * to onThrottledClick. Dropped clicks do not restart the wait, so steady tapping still gets
 * through once per interval.
 */
package app.ui.util;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener with minimum time interval between each trigger.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    /**
     * The minimum gap in milliseconds between two accepted clicks. It defaults to 300.
     */
    private final long intervalMillis;
    private long lastClickTime = 0L;

    public ThrottledClickListener() {
        this(300L);
    }

    public ThrottledClickListener(long interval) {
        intervalMillis = interval;
    }

    protected abstract void onThrottledClick(View v);

    @Override
    public void onClick(View v) {
        // Uptime only moves forward, so changing the wall clock cannot block or release clicks.
        // For example, with 300 ms, clicks at 1000, 1200 and 1350 trigger at 1000 and at 1350.
        long currentTimeMillis = SystemClock.uptimeMillis();
        if (currentTimeMillis - lastClickTime < intervalMillis) {
            return;
        }
        lastClickTime = SystemClock.uptimeMillis();
        onThrottledClick(v);
    }

}
