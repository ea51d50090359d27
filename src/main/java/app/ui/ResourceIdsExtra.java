/*
 * Exposes four style resource ids, three dialog or theme styles and one dialog animation, as plain
 * int constants.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * Further resource identifiers.
 */
public final class ResourceIdsExtra {
    public static final int popup_dialog = R.style.popup_dialog;
    public static final int popup_text = R.style.popup_text;
    public static final int grid_theme = R.style.grid_theme;
    public static final int DIALOG_ANIMATION = R.style.dialog_animation;
}
