/*
 * Delivers page-open requests on the main looper: a message whose data bundle holds title, src and
 * url strings is unpacked and passed to the listener. Messages with an empty bundle, or arriving
 * while no listener is set, are ignored.
 */
package com.pelvevan.search;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class OpenPageHandler extends Handler {
    private PageOpenListener listener;

    public OpenPageHandler() {
        super(Looper.getMainLooper());
    }

    public OpenPageHandler setListener(PageOpenListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (listener != null && !msg.getData().isEmpty()) {
            String title = msg.getData().getString("title");
            String src = msg.getData().getString("src");
            String url = msg.getData().getString("url");
            // Each string goes to the parameter of its name.
            listener.onPageOpened(title, src, url);
        }
    }

    public interface PageOpenListener {
        void onPageOpened(String title, String src, String url);
    }
}
