/*
 * Assigns the SiteManager to DomainSettingsFragment's package-private store field.
 */
package com.pelvevan.settings;

import com.pelvevan.m.browser.SiteManager;

public final class DomainSettingsFragmentBinder {
    public static void setStore(DomainSettingsFragment _target, SiteManager store) {
        _target.store = store;
    }
}
