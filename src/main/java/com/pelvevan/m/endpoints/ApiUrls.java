package com.pelvevan.m.endpoints;

/**
 * The addresses of the app's web service; each host set implements it.
 */
public interface ApiUrls {
    String addonsUrl();

    String userUrl();

    String updateUrl();

    String syncUrl();

    String termsUrl();

    String privacyUrl();
}
