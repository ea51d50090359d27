/*
 * Holds one process-wide debug flag, set by AdBlocker.setDebug.
 */
package app.adblock.settings;

public class AdBlockSettings {
    public static boolean debug;
}
