/*
 * Stores logo styling packed into one int: width, height and radius as 7-bit fields, a 6-bit font
 * size (0 to 63), and bold and italic bits. Each getter shifts its field down and masks it to its
 * width. Each setter clears only its own bits, then ORs in the shifted value, so the setters can
 * be called in any order without disturbing each other. setFlags replaces every field at once.
 */
package com.pelvevan.design.model;

/**
 * Packed flags: bits 0-6 width, 7-13 height, 14-20 radius, 21-26 font size,
 * bit 27 bold, bit 28 italic.
 */
public class LogoDesignInfo {

    private int flags;

    public LogoDesignInfo(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return this.flags;
    }

    public int getFontSize() {
        // The font size field is 6 bits wide, so the mask is 0x3f and not 0x7f. For example, flags
        // 0x2000000 give (0x2000000 >> 21) & 0x3f = 16.
        return (this.flags >> 21) & 0x3f;
    }

    public int getHeight() {
        return (this.flags >> 7) & 0x7f;
    }

    public int getRadius() {
        return (this.flags >> 14) & 0x7f;
    }

    public int getWidth() {
        return this.flags & 0x7f;
    }

    public boolean isBold() {
        return ((this.flags >> 27) & 0x1) == 1;
    }

    public boolean isItalic() {
        return ((this.flags >> 28) & 0x1) == 1;
    }

    public void setBold(boolean bold) {
        // 0x8000000 is bit 27. The clear mask 0xf7ffffff is its complement.
        this.flags = bold ? flags | 0x8000000 : flags & 0xf7ffffff;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setFontSize(int fontSize) {
        if (fontSize > 0x3f) {
            throw new IllegalArgumentException("value can not greater than 0x3f");
        }
        // 0xf81fffff zeroes bits 21-26. For example, setFontSize(16) then ORs in 16 << 21 =
        // 0x2000000.
        this.flags = (flags & 0xf81fffff) | (fontSize << 21);
    }

    public void setHeight(int height) {
        if (height > 0x7f) {
            throw new IllegalArgumentException("value can not greater than 0x7f");
        }
        this.flags = (flags & 0xffffc07f) | (height << 7);
    }

    public void setItalic(boolean italic) {
        // 0x10000000 is bit 28, the bit that isItalic reads.
        this.flags = italic ? flags | 0x10000000 : flags & 0xefffffff;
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
        // Width sits in the low 7 bits, so it is ORed in without a shift after 0xffffff80 clears
        // them.
        this.flags = (flags & 0xffffff80) | width;
    }

    @Override
    public String toString() {
        return "LogoDesignInfo{" +
                "width=" + this.getWidth() +
                ", height=" + this.getHeight() +
                ", radius=" + this.getRadius() +
                ", fontSize=" + this.getFontSize() +
                ", isBold=" + this.isBold() +
                ", isItalic=" + this.isItalic() +
                ", flag=0x" + Integer.toHexString(this.flags) +
                '}';
    }
}
