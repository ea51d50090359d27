/*
 * Exposes two color resource ids as plain int constants.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * Resource identifiers.
 */
public final class ResourceIds {
    public static final int accent = R.color.accent;
    public static final int highlight = R.color.highlight;
}
