package com.pelvevan.j.tabstate;

/**
 * Lets tab sources such as saved bundles or plain URLs report their URL.
 */
public interface HasUrl {
    String getUrl();
}
