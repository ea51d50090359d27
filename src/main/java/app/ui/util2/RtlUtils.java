/*
 * Reports whether the context's current configuration lays text out right to left.
 */
package app.ui.util2;

import android.content.Context;
import android.view.View;

public final class RtlUtils {

    private RtlUtils() {
    }

    public static boolean isRtl(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }
}
