package com.valmeno.support.crash;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Hands uncaught exceptions of every thread to one listener.
 */
public final class CrashHandler {

    private CrashHandler() {
    }

    /**
     * Installs the default uncaught-exception handler, which calls the listener.
     */
    public static void setOnCrashListener(OnCrashListener listener) {
        Thread.setDefaultUncaughtExceptionHandler(listener::onCrash);
    }

    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public interface OnCrashListener {
        void onCrash(Thread thread, Throwable throwable);
    }
}
