package com.pelvevan.file;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.pelvevan.vrm.R;

import app.ui.dialog.ConfirmDialog;

/**
 * Helper methods for permission request handling and result management.
 */
public class PermissionHelper {

    /**
     * Register a permission request launcher with callback.
     * When permission is granted, executes the callback. When denied, shows settings dialog.
     *
     * @param fragment The fragment to register the launcher with
     * @param successCallback Runnable to execute when permission is granted
     * @return ActivityResultLauncher for permission requests
     */
    public static ActivityResultLauncher<String> registerPermissionRequest(
            Fragment fragment,
            Runnable successCallback) {

        // AndroidX requires this to be called before the fragment is created, for example in a
        // field initializer or onCreate.
        return fragment.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        // A null callback is allowed. A grant then does nothing.
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    } else {
                        // Every denial shows the dialog, including the first request.
                        showPermissionSettingsDialog(fragment.requireActivity());
                    }
                }
        );
    }

    /**
     * Show a dialog informing user that permission is denied and directing them to settings.
     *
     * @param activity The activity context for showing the dialog
     */
    private static void showPermissionSettingsDialog(Activity activity) {
        new ConfirmDialog(
                activity,
                R.string.bs,
                android.R.string.ok,
                () -> {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package name is fixed, so this opens the details screen of that package
                    // whatever package is running.
                    intent.setData(Uri.parse("package:com.pelvevan.vrm"));
                    // NEW_TASK lets the settings screen start as a separate task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                }
        ).show();
    }
}
