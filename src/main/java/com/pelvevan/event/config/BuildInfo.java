package com.pelvevan.event.config;

import android.os.Build;

/**
 * SDK_INT is fixed for the process, so this flag is computed once.
 */
public class BuildInfo
{
    /**
     * Whether the current Android version is lower than Android 10 (API 29).
     */
    public static final boolean IS_PRE_Q = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

}
