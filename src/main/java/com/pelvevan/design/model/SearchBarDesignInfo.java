/*
 * Stores search bar settings packed into one int: a blur bit, a bit that hides the search part,
 * and a 7-bit background opacity in bits 2-8. The two bits have getters and setters. Opacity has
 * only a getter, so in this class it changes only through the constructor or setFlags.
 */
package com.pelvevan.design.model;

/**
 * Packed flags: bit 0 blur, bit 1 search part hidden, bits 2-8 background opacity.
 */
public class SearchBarDesignInfo {

    private int flags;

    public SearchBarDesignInfo(int flags) {
        this.flags = flags;
    }

    public int getBackgroundOpacity() {
        // Example: flags 0x1fd give (0x1fd >> 2) & 0x7f = 127, and bit 0 is set, so blur is true.
        return (flags >> 2) & 0x7f;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isBlur() {
        return (flags & 0x1) == 1;
    }

    public boolean isSearchPartHidden() {
        return ((flags >> 1) & 0x1) == 1;
    }

    public void setBlur(boolean blur) {
        flags = blur ? flags | 0x1 : flags & 0xfffffffe;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSearchPartHidden(boolean searchPartHidden) {
        // 0x2 is bit 1. 0xfffffffd clears only that bit.
        flags = searchPartHidden ? flags | 0x2 : flags & 0xfffffffd;
    }

    @Override
    public String toString() {
        return "LogoDesignInfo{" +
                "blur=" + this.isBlur() +
                ", isSearchPartHidden=" + this.isSearchPartHidden() +
                ", backgroundOpacity=" + this.getBackgroundOpacity() +
                ", flag=0x" + Integer.toHexString(this.flags) +
                '}';
    }
}
