/*
 * Holds the kit's drawable resource ids under shorter names.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * Drawables of the kit.
 */
public final class PaletteRes {
    /**
     * This is the same list_selector drawable that ListBuilder sets as its ListView's selector.
     */
    public static final int itemBackground = R.drawable.list_selector;
    public static final int iconBackground = R.drawable.icon_background;
    public static final int editTextBackground = R.drawable.edit_text_background;
    public static final int loadingDrawable = R.drawable.loading;
    public static final int edgeShadow = R.drawable.edge_shadow;
    public static final int titleBarBackground = R.drawable.title_bar_background;
    public static final int icBrightness = R.drawable.ic_brightness;
    public static final int icVolume = R.drawable.ic_volume;
}
