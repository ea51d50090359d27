/*
 * Shows a recovery screen whose buttons depend on an integer code read from the arguments built by
 * newArguments. With code 1 it sets a WebView error message and an install button that opens the
 * WebView app page. Any other code keeps the layout's text and wires the action button to a
 * restart. The restart path schedules an alarm to relaunch Shell and then ends the process, while
 * the exit button finishes the activity and then ends the process.
 */
package com.pelvevan.recovery;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.pelvevan.Shell;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.vrm.R;

public class RecoveryFragment extends Fragment {
    private TextView tvMessage;
    private TextView tvActionButton;
    private TextView tvExit;

    private void exitApp() {
        requireActivity().finish();
        // Finishing alone would leave the process alive, so the process is ended right after,
        // which also drops all in-memory state.
        System.exit(0);
    }

    private void installWebView(View view) {
        AppInfo.openAppPage(requireActivity(), "com.google.android.webview");
    }

    private void handleRestart(View view) {
        restartApp();
    }

    private void handleExit(View view) {
        exitApp();
    }

    public static Bundle newArguments(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("code", code);
        return bundle;
    }

    // Schedules a relaunch of the shell activity, then kills the current process.
    private void restartApp() {
        Intent intent = new Intent(requireContext(), Shell.class);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // FLAG_CANCEL_CURRENT discards an earlier pending intent with the same request code, so a
        // repeated restart does not reuse it. FLAG_IMMUTABLE is required for apps targeting
        // Android 12 and up.
        PendingIntent pendingIntent = PendingIntent.getActivity(requireContext(), 168888, intent, flags);
        AlarmManager alarm = (AlarmManager) requireContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm fires on wall-clock time about 100 ms from now. It is registered with the
        // system before the exit, so it outlives the process that ends on the next line.
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(0);
    }

    private void setupButtons(int code) {
        View.OnClickListener actionListener;
        if (code == 1) {
            tvMessage.setText(R.string.webview_error);
            tvActionButton.setText(R.string.install_webview);
            actionListener = this::installWebView;
        } else {
            actionListener = this::handleRestart;
        }
        tvActionButton.setOnClickListener(actionListener);
        tvExit.setOnClickListener(this::handleExit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvMessage = view.findViewById(R.id.message);
        tvActionButton = view.findViewById(R.id.action_button);
        tvExit = view.findViewById(R.id.exit_button);
        // Missing arguments fall back to code 0, which takes the restart branch.
        int code = getArguments() == null ? 0 : getArguments().getInt("code");
        setupButtons(code);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recovery, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentHelper.reattachFragmentIfEnabled(this);
    }
}
