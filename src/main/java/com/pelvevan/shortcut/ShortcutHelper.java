/*
 * Reports whether the app may place launcher shortcuts, choosing a check by substrings of the
 * lowercased manufacturer string, and offers helpers for launcher icon size, shortcut creation and
 * pinned-shortcut lookup. Each vendor check works through reflection, an AppOps call or a
 * content-provider query. Every failure becomes the unknown code rather than an exception. Results
 * use the private integer codes at the end of the class, so outside callers see only raw ints.
 */
package com.pelvevan.shortcut;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.DeviceID;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.ui.util2.UiUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import timber.log.Timber;

public class ShortcutHelper {
    /**
     * Lowercased once when the class loads, so every check in getPermissionState compares
     * lowercase text.
     */
    public final static String manufacturer = DeviceID.DevicecID().toLowerCase();

    /**
     * Reached through reflection so this only resolves on builds that ship the vendor
     * PermissionManager.
     */
    private static int checkHuaweiPermission(Context context) {
        final Intent intent = new Intent("android.intent.action.CREATE_SHORTCUT");
        try {
            Class<?> clazz = Class.forName("com.huawei.hsm.permission.PermissionManager");
            Method canSendBroadcast = clazz.getDeclaredMethod("canSendBroadcast", Context.class, Intent.class);
            // Casting a null result to boolean unboxes it and throws NullPointerException, which
            // is caught below like the reflection failures.
            boolean allowed = (boolean) (canSendBroadcast.invoke(clazz, context, intent));
            return allowed ? PERMISSION_GRANTED : PERMISSION_DENIED;
        } catch (ClassNotFoundException e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        } catch (NoSuchMethodException e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        } catch (IllegalAccessException e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        } catch (InvocationTargetException e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        } catch (NullPointerException e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        }
    }

    /**
     * Description: XiaoMi
     */
    private static int checkXiaomiPermission(Context context) {
        // AppOpsManager exists only from KITKAT on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return PERMISSION_UNKNOWN;
        }
        try {
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            String packageName = context.getApplicationContext().getPackageName();
            int uid = context.getApplicationInfo().uid;
            Class<?> opsClass = Class.forName(AppOpsManager.class.getName());
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            // checkOpNoThrow is looked up by reflection with an (int, int, String) signature and
            // called with a fixed op code, this app's uid and its package name.
            Method checkOp = opsClass.getDeclaredMethod("checkOpNoThrow", parameterTypes);
            Object result = checkOp.invoke(appOpsManager, 10017, uid, packageName);
            if (result == null) {
                return PERMISSION_UNKNOWN;
            }
            // The result is compared in its string form. Only the three listed values are mapped;
            // any other value gives unknown.
            String res = result.toString();
            switch (res) {
                case "0":
                    return PERMISSION_GRANTED;
                case "1":
                    return PERMISSION_DENIED;
                case "5":
                    return PERMISSION_ASK;
                default:
                    return PERMISSION_UNKNOWN;
            }
        } catch (Exception e) {
            // Reflection failures are reported as unknown.
        }
        return PERMISSION_UNKNOWN;
    }

    /**
     * Description: OPPO
     * Param: [context]
     */
    private static int checkOppoPermission(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return PERMISSION_UNKNOWN;
        }
        Uri contentUri = Uri.parse("content://settings/secure/launcher_shortcut_permission_settings");
        // try-with-resources closes the cursor on every return path. If a row's value is null,
        // contains throws, and the catch reports unknown.
        try (Cursor cursor = resolver.query(contentUri, new String[]{"value"}, null, null, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                // Rows are scanned in order and the first one naming the package with a 1 or a 0
                // decides. When no row matches, the result is unknown.
                while (cursor.moveToNext()) {
                    String value = cursor.getString(0);
                    if (value.contains("com.pelvevan.vrm, 1")) {
                        return PERMISSION_GRANTED;
                    }
                    if (value.contains("com.pelvevan.vrm, 0")) {
                        return PERMISSION_DENIED;
                    }
                }
            }
        } catch (Exception e) {
            Timber.d(e);
            return PERMISSION_UNKNOWN;
        }
        return PERMISSION_UNKNOWN;
    }

    /**
     * Description: VIVO
     * Param: [context]
     */
    private static int checkVivoPermission(Context context) {
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) {
            return PERMISSION_UNKNOWN;
        }
        Uri contentUri = Uri.parse("content://com.bbk.launcher2.settings/favorites");
        // Selects only launcher rows whose itemType is "30" and whose intent starts with the app's
        // package.
        try (Cursor cursor = resolver.query(contentUri, new String[]{"shortcutPermission"}, "itemType = ? and intent like ?", new String[]{"30", "com.pelvevan.vrm/%"}, null)) {
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int value = cursor.getInt(0);
                    // Values outside the listed ones are skipped, and the scan moves on to the
                    // next row.
                    if (value == 1 || value == 17) {
                        return PERMISSION_DENIED;
                    }
                    if (value == 16) {
                        return PERMISSION_GRANTED;
                    }
                    if (value == 18) {
                        return PERMISSION_ASK;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return PERMISSION_UNKNOWN;
        }
        return PERMISSION_UNKNOWN;
    }

    public static int getPermissionState(Context context) {
        // The branches are tried in order and the first match wins. One branch tests with equals
        // instead of contains, and two substrings return granted without any query.
        if (manufacturer.contains("huawei")) {
            return checkHuaweiPermission(context);
        } else if (manufacturer.contains("xiaomi")) {
            return checkXiaomiPermission(context);
        } else if (manufacturer.contains("oppo") || manufacturer.contains("realme") || manufacturer.equals("oneplus")) {
            return checkOppoPermission(context);
        } else if (manufacturer.contains("vivo")) {
            return checkVivoPermission(context);
        } else if (manufacturer.contains("samsung") || manufacturer.contains("meizu")) {
            return PERMISSION_GRANTED;
        }
        return PERMISSION_UNKNOWN;
    }

    public static int getLauncherIconSize(Context context) {
        float dp = 48f;
        // API 26 and later use the 108dp adaptive icon canvas. Older APIs return the
        // ActivityManager launcher icon size already in pixels and fall back to 48dp only when
        // that service is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dp = 108f;
        } else {
            ActivityManager am = ContextCompat.getSystemService(context, ActivityManager.class);
            if (am != null) {
                return am.getLauncherLargeIconSize();
            }
        }
        return UiUtils.dpToPx(context, dp);
    }

    public static void createLauncherShortcut(Context context) {
        // A new ShortcutCreator is made for every call.
        new ShortcutCreator(context).create();
    }

    public static boolean hasPinnedShortcut(Context context, String shortcutId) {
        if (TextUtils.isEmpty(shortcutId)) {
            return false;
        }
        // ShortcutManager is available only from N_MR1 on, so older devices always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return false;
        }
        ShortcutManager sm = ContextCompat.getSystemService(context, ShortcutManager.class);
        if (sm == null) {
            return false;
        }
        // Matches the id exactly against the shortcuts currently pinned.
        for (ShortcutInfo info : sm.getPinnedShortcuts()) {
            if (shortcutId.equals(info.getId())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Result codes of getPermissionState.
     */
    private final static int PERMISSION_GRANTED = 0;

    /**
     * Kept private, so outside code compares getPermissionState results against these raw values:
     * 0, -1, 1 and 2.
     */
    private final static int PERMISSION_DENIED = -1;

    private final static int PERMISSION_ASK = 1;

    private final static int PERMISSION_UNKNOWN = 2;
}
