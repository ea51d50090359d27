package app.ui;

/**
 * Resource identifiers.
 */
public final class ResourceIds {
    /**
     * Compile-time int constants, so callers inline these values; changing one requires
     * recompiling its users.
     */
    public static final int accent = 0x7f060014;
    public static final int highlight = 0x7f060019;
}
