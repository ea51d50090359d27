/*
 * Checks UrlBundles' conversion between UrlEntry lists and a Bundle, both as a round trip and from
 * a Bundle built by hand.
 */
package com.pelvevan.event.url;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlBundlesTest
{
    @Test
    public void roundTripKeepsEachUrlWithItsWhere()
    {
        List<UrlEntry> list = Arrays.asList(new UrlEntry("https://a.example/", 0), new UrlEntry("https://b.example/", 1));
        List<UrlEntry> back = UrlBundles.fromBundle(UrlBundles.toBundle(list));
        assertEquals(2, back.size());
        assertEquals("https://b.example/", back.get(1).getUrl());
        assertEquals(1, back.get(1).getWhere());
    }

    @Test
    public void emptyUrlsAreSkippedAndMissingWheresOpenInNewTab()
    {
        Bundle bundle = new Bundle();
        // Three urls against two wheres: the empty first url is dropped, a.example takes where 1
        // at index 1, and b.example at index 2 has no where, so it gets 2.
        bundle.putStringArray("urls", new String[]{"", "https://a.example/", "https://b.example/"});
        bundle.putIntArray("wheres", new int[]{0, 1});
        List<UrlEntry> list = UrlBundles.fromBundle(bundle);
        assertEquals(2, list.size());
        assertEquals(1, list.get(0).getWhere());
        assertEquals(2, list.get(1).getWhere());
        // A null list gives a null bundle.
        assertNull(UrlBundles.toBundle(null));
    }
}
