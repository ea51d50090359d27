package android.support.v4.app;

import android.os.Build;

/**
 * Stand-in for an outside device hook: the maker of the device.
 */
public final class DeviceID {

    public static String DevicecID() {
        return Build.MANUFACTURER;
    }
}
