package com.pelvevan.search;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class OpenPageHandler extends Handler {
    private PageOpenListener listener;

    /**
     * Bound to the main looper, so listener calls always arrive on the UI thread.
     */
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
        // Messages with no data, or arriving while no listener is set, are dropped.
        if (listener != null && !msg.getData().isEmpty()) {
            String title = msg.getData().getString("url");
            String url = msg.getData().getString("src");
            String icon = msg.getData().getString("title");
            // The "url", "src" and "title" strings are passed as the first, second and third
            // arguments, in that order.
            listener.onPageOpened(title, url, icon);
        }
    }

    public interface PageOpenListener {
        void onPageOpened(String title, String src, String url);
    }
}
