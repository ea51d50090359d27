/*
 * Checks how AppConfig decides night mode. While the user has not chosen, shouldNightModeChange
 * reports true only for a system value that differs from the current one, and that call also
 * switches the mode. After setNightMode records a choice, it returns false whatever the system
 * says, and the mode stays as chosen.
 */
package com.pelvevan.data.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppConfigTest
{
    @Test
    public void nightModeFollowsTheSystemUntilTheUserChooses()
    {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setSystemNightMode(false);
        assertFalse(config.isNightMode());
        assertFalse(config.shouldNightModeChange(false));
        assertTrue(config.shouldNightModeChange(true));
        assertTrue(config.isNightMode());

        config.setNightMode(false);
        assertFalse(config.isNightMode());
        assertFalse(config.shouldNightModeChange(false));
        assertFalse(config.shouldNightModeChange(true));
        assertFalse(config.isNightMode());
    }
}
