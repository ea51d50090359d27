/*
 * Bridges broadcast delivery to a callback: each received non-null intent has only its action
 * string passed to the listener given at construction.
 */
package com.pelvevan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    private final ActionListener listener;

    public ActionReceiver(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null listener makes the receiver ignore every broadcast.
        if (listener != null && intent != null) {
            listener.onAction(intent.getAction());
        }
    }

    public interface ActionListener {
        void onAction(String action);
    }
}
