package com.pelvevan.task;

import android.app.Activity;

/**
 * Helpers of the generated home page.
 */
public class NameUtils {

    /**
     * Shell calls this on a background thread at start when DataChecker key 12 says the home-page
     * design changed. Rebuilding the page belongs to the home-page generator, not written yet.
     */
    public static void check(Activity activity) {
    }
}
