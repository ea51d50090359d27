package com.pelvevan.m.browser.site;

/**
 * The settings of one site. Each switch is unset (null) until edited, and an unset switch gives
 * the caller's default. They apply only while allEnabled is on.
 */
public class DomainSettings {

    boolean allEnabled;
    /**
     * The user-agent choice: 1-based index into R.array.o, 6 = customValue, 0 = unset.
     */
    int valueIndex;
    String customValue;
    Boolean legacyMode;
    Boolean blockImages;
    Boolean autoUpdate;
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
        return !allEnabled && valueIndex == 0 && customValue == null && legacyMode == null && blockImages == null
                && autoUpdate == null && javaScriptEnabled == null && privateBrowsing == null;
    }

    public int getValueIndex() {
        return valueIndex;
    }

    public void setValueIndex(int valueIndex) {
        this.valueIndex = valueIndex;
    }

    /**
     * The user-agent choice as SiteManager takes it: -1 for the global one.
     */
    public int getChromeVersion() {
        return valueIndex == 0 ? -1 : valueIndex;
    }

    public String getCustomValue(String def) {
        return customValue == null ? def : customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }

    public boolean getLegacyMode(boolean def) {
        return orDefault(legacyMode, def);
    }

    public void setLegacyMode(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    public boolean getBlockImages(boolean def) {
        return orDefault(blockImages, def);
    }

    public void setBlockImages(boolean blockImages) {
        this.blockImages = blockImages;
    }

    public boolean getAutoUpdate(boolean def) {
        return orDefault(autoUpdate, def);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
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
