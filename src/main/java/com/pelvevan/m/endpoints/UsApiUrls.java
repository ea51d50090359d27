/*
 * Supplies the same ApiUrls endpoints on a "us." subdomain of the app host, with the terms and
 * privacy pages under the English docs path. As in the production set, the user and sync URLs end
 * with '?', ready for a query string.
 */
package com.pelvevan.m.endpoints;

public class UsApiUrls implements ApiUrls {
    @Override
    public String addonsUrl() {
        return "https://us.app.browserhost.example/addons/";
    }

    @Override
    public String userUrl() {
        return "https://us.app.browserhost.example/api/user?";
    }

    @Override
    public String updateUrl() {
        return "https://us.app.browserhost.example/api/update";
    }

    @Override
    public String syncUrl() {
        return "https://us.app.browserhost.example/api/sync?";
    }

    @Override
    public String termsUrl() {
        return "https://browserhost.example/en/docs/terms-of-use.html";
    }

    @Override
    public String privacyUrl() {
        return "https://browserhost.example/en/docs/privacy-policy.html";
    }
}
