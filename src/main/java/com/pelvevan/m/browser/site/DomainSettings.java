package com.pelvevan.m.browser.site;

/**
 * The settings of one site. Each switch is unset (null) until edited, and an unset switch gives
 * the caller's default. They apply only while allEnabled is on.
 */
public class DomainSettings {

    boolean allEnabled;
    /**
     * The user-agent choice: 1-based index into R.array.o, 6 = customUserAgent, 0 = unset.
     */
    int userAgentChoice;
    String customUserAgent;
    Boolean desktopMode;
    Boolean blockImages;
    Boolean adblockEnabled;
    Boolean javaScriptEnabled;
    Boolean privateBrowsing;

    private static boolean orDefault(Boolean value, boolean def) {
        return value == null ? def : value;
    }

    public boolean isAllEnabled() {
        return allEnabled;
    }

    public void setAllEnabled(boolean allEnabled) {
        this.allEnabled = allEnabled;
    }

    /**
     * True when nothing is set, so there is nothing to store.
     */
    public boolean isDefault() {
        return !allEnabled && userAgentChoice == 0 && customUserAgent == null && desktopMode == null && blockImages == null
                && adblockEnabled == null && javaScriptEnabled == null && privateBrowsing == null;
    }

    public int getUserAgentChoice() {
        return userAgentChoice;
    }

    public void setUserAgentChoice(int userAgentChoice) {
        this.userAgentChoice = userAgentChoice;
    }

    /**
     * The user-agent choice as SiteManager takes it: -1 for the global one.
     */
    public int getUserAgentOverride() {
        return userAgentChoice == 0 ? -1 : userAgentChoice;
    }

    public String getCustomUserAgent(String def) {
        return customUserAgent == null ? def : customUserAgent;
    }

    public void setCustomUserAgent(String customUserAgent) {
        this.customUserAgent = customUserAgent;
    }

    public boolean getDesktopMode(boolean def) {
        return orDefault(desktopMode, def);
    }

    public void setDesktopMode(boolean desktopMode) {
        this.desktopMode = desktopMode;
    }

    public boolean getBlockImages(boolean def) {
        return orDefault(blockImages, def);
    }

    public void setBlockImages(boolean blockImages) {
        this.blockImages = blockImages;
    }

    public boolean getAdblockEnabled(boolean def) {
        return orDefault(adblockEnabled, def);
    }

    public void setAdblockEnabled(boolean adblockEnabled) {
        this.adblockEnabled = adblockEnabled;
    }

    public boolean getJavaScriptEnabled(boolean def) {
        return orDefault(javaScriptEnabled, def);
    }

    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        this.javaScriptEnabled = javaScriptEnabled;
    }

    public boolean getPrivateBrowsing(boolean def) {
        return orDefault(privateBrowsing, def);
    }

    public void setPrivateBrowsing(boolean privateBrowsing) {
        this.privateBrowsing = privateBrowsing;
    }
}
