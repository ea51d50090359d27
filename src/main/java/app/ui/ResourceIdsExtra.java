package app.ui;

/**
 * Further resource identifiers.
 */
public final class ResourceIdsExtra {
    /**
     * Compile-time int constants, so callers inline these values; changing one requires
     * recompiling its users.
     */
    public static final int FIRST_ID = 0x7f0f0004;
    public static final int SECOND_ID = 0x7f0f0008;
    public static final int THIRD_ID = 0x7f0f000a;
    public static final int FOURTH_ID = 0x7f0f0020;
}
