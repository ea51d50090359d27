package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for an outside protection hook that Shell calls first thing. It does nothing, and its
 * string is left as it is.
 */
public final class ManagerActivity {

    public static void a(Activity activity, String value) {
    }
}
