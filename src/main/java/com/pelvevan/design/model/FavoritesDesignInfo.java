/*
 * Stores favorites layout values packed into one int: width, height and radius as 7-bit fields
 * (each 0 to 127), plus separate bits that turn off the icon and the label. Getters shift the
 * field down and mask it. Setters clear the field with a mask and OR in the new value, so the
 * other fields keep their bits. The whole int can be read or replaced through getFlags and
 * setFlags.
 */
package com.pelvevan.design.model;

/**
 * Packed flags: bits 0-6 width, 7-13 height, 14-20 radius,
 * bit 21 icon disabled, bit 22 label disabled.
 */
public class FavoritesDesignInfo {

    /**
     * Every getter and setter reads or rewrites this one int.
     */
    private int flags;

    public FavoritesDesignInfo(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getHeight() {
        // Example: for flags 0x505, height is (0x505 >> 7) & 0x7f = 10 and getWidth gives 0x505 &
        // 0x7f = 5.
        return (this.flags >> 7) & 0x7f;
    }

    public int getRadius() {
        return (this.flags >> 14) & 0x7f;
    }

    public int getWidth() {
        return this.flags & 0x7f;
    }

    public boolean isLabelDisabled() {
        return ((this.flags >> 22) & 0x1) == 1;
    }

    public boolean isIconDisabled() {
        return ((this.flags >> 21) & 0x1) == 1;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setHeight(int height) {
        if (height > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        // The mask 0xffffc07f zeroes bits 7-13 before the OR. For example, setHeight(10) then adds
        // 10 << 7 = 0x500.
        this.flags = (flags & 0xffffc07f) | (height << 7);
    }

    public void setLabelDisabled(boolean disabled) {
        // Setting ORs in bit 22 (0x400000). Clearing ANDs with its complement, which leaves every
        // other bit as it was.
        this.flags = disabled ? flags | 0x400000 : flags & 0xffbfffff;
    }

    public void setIconDisabled(boolean disabled) {
        this.flags = disabled ? flags | 0x200000 : flags & 0xffdfffff;
    }

    public void setRadius(int radius) {
        if (radius > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffe03fff) | (radius << 14);
    }

    public void setWidth(int width) {
        if (width > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffffff80) | width;
    }

    @Override
    public String toString() {
        return "FavoritesDesignInfo{" +
                "width=" + this.getWidth() +
                ", height=" + this.getHeight() +
                ", radius=" + this.getRadius() +
                ", isIconDisabled=" + this.isIconDisabled() +
                ", flag=0x" + Integer.toHexString(this.flags) +
                '}';
    }
}
