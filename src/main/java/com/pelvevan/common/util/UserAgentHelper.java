package com.pelvevan.common.util;

import android.text.TextUtils;

/**
 * The user agent for a user-agent choice, the 1-based index into R.array.o: 1 the web view's own,
 * 2 desktop, 3 iPhone, 4 iPad, 5 Android phone, 6 the custom one.
 */
public class UserAgentHelper {
    private static final String DESKTOP = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    private static final String[] PRESETS = {
            DESKTOP,
            "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (iPad; CPU OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Mobile/15E148 Safari/604.1",
            "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
    };

    /**
     * null keeps the web view's own agent. Desktop mode asks for desktop pages when the choice
     * names no agent.
     */
    public static String buildUserAgent(int choice, String customUa, boolean desktop) {
        if (choice == 6 && !TextUtils.isEmpty(customUa)) {
            return customUa;
        }
        if (choice >= 2 && choice <= 5) {
            return PRESETS[choice - 2];
        }
        return desktop ? DESKTOP : null;
    }
}
