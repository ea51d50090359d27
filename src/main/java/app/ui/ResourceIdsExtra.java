package app.ui;

/**
 * Further resource identifiers.
 */
public final class ResourceIdsExtra {
    /**
     * Compile-time int constants, so callers inline these values; changing one requires
     * recompiling its users.
     */
    public static final int popup_dialog = 0x7f0f0004;
    public static final int popup_text = 0x7f0f0008;
    public static final int grid_theme = 0x7f0f000a;
    public static final int DIALOG_ANIMATION = 0x7f0f0020;
}
