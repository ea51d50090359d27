/*
 * Holds the kit's dimension resource ids under shorter names, so the kit's code can refer to them
 * without naming R.dimen itself.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * Dimensions of the kit, read as pixels.
 */
public final class DimenRes {
    public static final int titleTextSize = R.dimen.title_text_size;
    public static final int subtitleTextSize = R.dimen.subtitle_text_size;
    public static final int menuTextSize = R.dimen.menu_text_size;
    public static final int menuPadding = R.dimen.menu_padding;
    public static final int cornerRadius = R.dimen.ab;
    public static final int popup_margin = R.dimen.popup_margin;
}
