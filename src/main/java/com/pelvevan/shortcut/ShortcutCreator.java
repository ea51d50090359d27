/*
 * Builds a pin request from a fixed id, the app name, the launcher icon and an ACTION_MAIN intent
 * that starts Shell, then hands it to ShortcutManagerCompat.
 */
package com.pelvevan.shortcut;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.pelvevan.Shell;
import com.pelvevan.file.AppInfo;
import com.pelvevan.vrm.R;

/**
 * Asks the launcher to pin a shortcut that starts the browser.
 */
public class ShortcutCreator {
    private final Context context;

    public ShortcutCreator(Context context) {
        this.context = context;
    }

    public boolean create() {
        Intent intent = new Intent(context, Shell.class).setAction(Intent.ACTION_MAIN);
        // Every request uses the same id "browser", so all of them name one and the same shortcut.
        ShortcutInfoCompat info = new ShortcutInfoCompat.Builder(context, "browser")
                .setShortLabel(AppInfo.getAppName())
                .setIcon(IconCompat.createWithResource(context, R.mipmap.ic_launcher))
                .setIntent(intent)
                .build();
        // Returns false when the launcher cannot pin; with no callback passed, true only means the
        // request went out, not that the user accepted it.
        return ShortcutManagerCompat.requestPinShortcut(context, info, null);
    }
}
