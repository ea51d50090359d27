/*
 * Persists per-domain site settings keyed by domain, which SiteManager loads whole and mirrors its
 * writes into.
 */
package com.pelvevan.m.browser.site;

import java.util.HashMap;

public interface SiteStore {
    long add(String tag, DomainSettings site);

    void replace(String tag, DomainSettings site);

    HashMap<String, DomainSettings> getAll();

    void remove(String tag);
}
