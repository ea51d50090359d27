package com.pelvevan.j.tabstate;

/**
 * Wraps a bare URL as a HasUrl tab source with no saved state.
 */
public class UrlTabInfo implements HasUrl {
    private final String url;

    public UrlTabInfo(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return this.url;
    }
}
