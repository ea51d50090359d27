package android.support.v4.app;

/**
 * Stand-in: the place of a log call that the build stripped. It does nothing.
 */
public final class BuildActivity {

    public static void a() {
    }
}
