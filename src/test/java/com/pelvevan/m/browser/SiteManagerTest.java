/*
 * Checks that a SiteManager built over a SitePreferences store already knows a domain added to
 * that store before it was made. The static BrowserConfig.sites table is emptied first, so entries
 * left by other tests cannot make the check pass.
 */
package com.pelvevan.m.browser;

import static org.junit.Assert.assertTrue;

import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.m.browser.site.DomainSettings;
import com.pelvevan.m.browser.site.SitePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteManagerTest {

    @Test
    public void storedSitesAreKnownOnceTheManagerIsMade() {
        BrowserConfig.sites.clear();
        SitePreferences store = new SitePreferences(RuntimeEnvironment.getApplication());
        store.add("c.example", new DomainSettings());
        assertTrue(new SiteManager(store).containsSite("c.example"));
    }
}
