/*
 * Supplies the production ApiUrls endpoints: addon, user, update and sync addresses on one app
 * host, plus terms and privacy pages under a Chinese-locale docs path. The user and sync URLs end
 * with '?', ready for a query string.
 */
package com.pelvevan.m.endpoints;

public class ProdApiUrls implements ApiUrls {
    @Override
    public String addonsUrl() {
        return "https://app.browserhost.example/addons/";
    }

    @Override
    public String userUrl() {
        return "https://app.browserhost.example/api/user?";
    }

    @Override
    public String updateUrl() {
        return "https://app.browserhost.example/api/update";
    }

    @Override
    public String syncUrl() {
        return "https://app.browserhost.example/api/sync?";
    }

    @Override
    public String termsUrl() {
        return "https://browserhost.example/zh-cn/docs/terms-of-use.html";
    }

    @Override
    public String privacyUrl() {
        return "https://browserhost.example/zh-cn/docs/privacy-policy.html";
    }
}
