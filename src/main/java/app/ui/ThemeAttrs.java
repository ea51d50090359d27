package app.ui;

import com.pelvevan.vrm.R;

/**
 * Theme attributes the kit resolves; the themes a (night) and b (day) set each of them.
 */
public final class ThemeAttrs {
    public static final int textColor = R.attr.a2;
    public static final int subtitleTextColor = R.attr.subtitleColor;
    public static final int iconTint = R.attr.a0;
    public static final int dialogBackground = R.attr.dialogBackground;
    public static final int popup_background = R.attr.popupBackground;
}
