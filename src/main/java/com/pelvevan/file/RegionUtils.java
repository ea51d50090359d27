package com.pelvevan.file;

import com.pelvevan.vrm.R;

import java.util.Locale;

/**
 * Which build and which region the app runs in. Readable before any Context exists, since static
 * initialisers ask.
 */
public class RegionUtils {

    /** The build made for the com.pelvevan.vrm package, the package of its resources. */
    public static boolean isVrmRegion() {
        return "com.pelvevan.vrm".equals(R.class.getPackage().getName());
    }

    public static boolean isChinaRegion() {
        return "CN".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    /** Everywhere but China: updates come from the Play feed. */
    public static boolean isGlobal() {
        return !isChinaRegion();
    }

    /** A region whose law limits what About may show. */
    public static boolean isLimited() {
        return isChinaRegion();
    }
}
