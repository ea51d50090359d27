/*
 * Checks that PathInfo works out isSupported again when setPath changes the path: an .mp4 URL
 * counts as supported and an .html URL does not, while isFile stays true as set in the
 * constructor.
 */
package com.pelvevan.data.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PathInfoTest
{
    @Test
    public void aNewPathDecidesWhetherItIsAMediaFile()
    {
        PathInfo info = new PathInfo("https://a.example/clip.mp4", true);
        assertTrue(info.isSupported());
        info.setPath("https://a.example/page.html");
        assertFalse(info.isSupported());
        assertTrue(info.isFile());
    }
}
