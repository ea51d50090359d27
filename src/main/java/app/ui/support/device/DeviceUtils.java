package app.ui.support.device;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * Web views before Android 7 get no multiple windows.
     */
    public static boolean isMultiWindowUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }
}
