/*
 * Stores shape styling packed into one int: radius, opacity and stroke opacity as 7-bit fields (0
 * to 127), a 3-bit stroke width (0 to 7) in bits 21-23, and a line-style bit 24. Getters shift and
 * mask. Setters reject values above their field's maximum, clear the field's bits, and OR in the
 * shifted value, so each setter touches only its own field.
 */
package com.pelvevan.design.model;

/**
 * Packed flags: bits 0-6 radius, 7-13 opacity, 14-20 stroke opacity,
 * 21-23 stroke width, bit 24 line style.
 */
public class ShapeDesignInfo {

    private int flags;

    public ShapeDesignInfo(int flags) {
        this.flags = flags;
    }

    public int getOpacity() {
        return (this.flags >> 7) & 0x7f;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getRadius() {
        // Radius takes the low 7 bits with no shift.
        return this.flags & 0x7f;
    }

    public int getStrokeOpacity() {
        return (this.flags >> 14) & 0x7f;
    }

    public int getStrokeWidth() {
        // Stroke width has just 3 bits, so its mask is 0x7. For example, flags 0xa00000 give 5.
        return (this.flags >> 21) & 0x7;
    }

    public void setOpacity(int opacity) {
        if (opacity > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffffc07f) | (opacity << 7);
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRadius(int radius) {
        if (radius > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffffff80) | radius;
    }

    public void setStrokeOpacity(int strokeOpacity) {
        if (strokeOpacity > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffe03fff) | (strokeOpacity << 14);
    }

    public void setStrokeWidth(int strokeWidth) {
        if (strokeWidth > 0x7) {
            throw new IllegalArgumentException("value can not greater than 0x7");
        }
        // 0xff1fffff clears bits 21-23. For example, setStrokeWidth(5) then ORs in 5 << 21 =
        // 0xa00000.
        this.flags = (flags & 0xff1fffff) | (strokeWidth << 21);
    }

    public void setUsingLine(boolean usingLine) {
        // 0x1000000 is bit 24, the bit that isUsingLine reads back.
        this.flags = usingLine ? flags | 0x1000000 : flags & 0xfeffffff;
    }

    public boolean isUsingLine() {
        return ((flags >> 24) & 0x1) == 1;
    }

    @Override
    public String toString() {
        return "LogoDesignInfo{" +
                "opacity=" + this.getOpacity() +
                ", radius=" + this.getRadius() +
                ", strokeOpacity=" + this.getStrokeOpacity() +
                ", strokeWidth=" + this.getStrokeWidth() +
                ", usingLine=" + this.isUsingLine() +
                ", flag=0x" + Integer.toHexString(this.flags) +
                '}';
    }
}
