/*
 * Collects path entries for one bound tab through queued messages and keeps a ready flag that
 * turns true once a supported entry has arrived while that tab is the visible one. enqueue filters
 * by tab id and posts what=1 messages, handleMessage turns them into PathInfo items on the
 * handler's looper, and setVisibleTabId recomputes readiness from the remembered match. reset
 * rebinds to a new tab, and the listener hears only changes of the flag.
 */
package com.pelvevan.search;

import android.os.Message;

import com.pelvevan.data.model.PathInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemLoadHandler extends android.os.Handler {
    private List<PathInfo> items = new ArrayList<>();
    private int tabId = -1; // 当前绑定的 tabId
    private boolean lastReady = false;
    private boolean ready = false;
    private int visibleTabId;
    private boolean hasMatch;
    private ReadyListener listener;

    /**
     * Fires only when ready differs from the last reported value, so two supported items in a row
     * give one callback; lastReady moves only while a listener is set.
     */
    private void notifyListener() {
        if (listener != null && ready != lastReady) {
            lastReady = ready;
            listener.onReadyChanged(ready);
        }
    }

    /**
     * Pending what=1 messages are removed before the list is cleared, so an entry queued for the
     * old tab is not added afterwards; visibleTabId follows the new tab so getItems shows its
     * entries at once.
     */
    public void reset(int newTabId) {
        removeMessages(1);
        items.clear();
        tabId = newTabId;
        visibleTabId = newTabId;
        ready = false;
        hasMatch = false;
        notifyListener();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Removes every pending message and callback so nothing queued is handled after the list is
     * dropped; no listener call is made for the cleared flag.
     */
    public void release() {
        items.clear();
        items = null;
        ready = false;
        removeCallbacksAndMessages(null);
    }

    public int getTabId() {
        return tabId;
    }

    // ✅ 暴露给外部读取条目
    public List<PathInfo> getItems() {
        // Example: bound to tab 3 while tab 5 is visible returns an empty list; otherwise the live
        // list itself is returned.
        if (visibleTabId != tabId) {
            return Collections.emptyList();
        }
        return items;
    }

    /**
     * Requests for any other tab and empty paths are dropped here; the file flag travels in arg1
     * as 1 or 0.
     */
    public void enqueue(int tabId, String path, boolean isFile) {
        if (tabId != this.tabId || path == null || path.isEmpty()) return;
        Message msg = new Message();
        msg.what = 1;
        msg.obj = path;
        msg.arg1 = isFile ? 1 : 0;
        sendMessage(msg);
    }

    public ItemLoadHandler setListener(ReadyListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                String path = (String) msg.obj;
                boolean isFile = msg.arg1 == 1;

                if (path != null && !path.isEmpty()) {
                    PathInfo item = new PathInfo(path, isFile);
                    // The first matching item sets ready only while the bound tab is visible.
                    if (!hasMatch && item.isSupported()) {
                        ready = visibleTabId == tabId;
                        hasMatch = true;
                    }
                    // Every non-empty path is kept whether supported or not; only the first
                    // supported one affects readiness.
                    items.add(item);
                }
                notifyListener();

                break;

            case 2:
                // 清空旧消息和条目
                removeMessages(1);
                items.clear();
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }

    public void setVisibleTabId(int visible) {
        visibleTabId = visible;
        // Uses the remembered match, so switching away from and back to the bound tab flips ready
        // false then true without reloading items.
        ready = (visibleTabId == tabId) && hasMatch;
        notifyListener();
    }

    // ✅ 就绪状态监听器
    public interface ReadyListener {
        void onReadyChanged(boolean ready);
    }

}
