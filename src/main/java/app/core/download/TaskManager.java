package app.core.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;
import android.webkit.CookieManager;
import android.webkit.URLUtil;


import com.pelvevan.broadcast.ActionReceiver;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.FileOpener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The downloads that pages start, kept by the system's DownloadManager. The ids of the listed
 * downloads are kept comma-separated in AppConfig.getSavedTaskIds. Listeners hear of changes on
 * the main thread: progress through the downloads' content observer, the end through the
 * download-complete broadcast.
 */
public class TaskManager {
    private static TaskManager instance;

    private final Context context;
    private final DownloadManager manager;
    private final SparseArray<Listener> listeners = new SparseArray<>();
    // Downloads last seen unfinished; a change is told for each of them.
    private final Set<Long> unfinished = Collections.synchronizedSet(new HashSet<>());
    private final ActionReceiver receiver = new ActionReceiver(action -> notifyUnfinished());
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            notifyUnfinished();
        }
    };
    private boolean registered;

    public interface Listener {
        void onTaskChanged(long id);
    }

    private TaskManager(Context context) {
        this.context = context;
        manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static synchronized TaskManager getInstance(Context context) {
        // A new application (a new start in the same process) gets a new instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TaskManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Starts the download of a link that a page hands over, and adds it to the downloads list.
     */
    public long enqueue(String url, String userAgent, String contentDisposition, String mimeType) {
        DownloadManager.Request request = newRequest(url, URLUtil.guessFileName(url, contentDisposition, mimeType));
        request.setMimeType(mimeType);
        request.addRequestHeader("User-Agent", userAgent);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            request.addRequestHeader("Cookie", cookie);
        }
        long id = manager.enqueue(request);
        unfinished.add(id);
        AppConfig settings = AppLocator.getSettings();
        String ids = settings.getSavedTaskIds();
        settings.setSavedTaskIds(ids.isEmpty() ? String.valueOf(id) : ids + "," + id);
        return id;
    }

    private DownloadManager.Request newRequest(String url, String name) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        return request;
    }

    /**
     * The downloads of the comma-separated ids, in their order; ids the system no longer knows
     * are left out.
     */
    public List<TaskInfo> getTasks(String ids) {
        List<TaskInfo> tasks = new ArrayList<>();
        for (String id : TextUtils.split(ids, ",")) {
            TaskInfo task = getTask(Long.parseLong(id));
            if (task != null) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    /**
     * Null when the system no longer knows the download.
     */
    public TaskInfo getTask(long id) {
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            TaskInfo task = new TaskInfo(cursor);
            if (task.getStatus() != DownloadManager.STATUS_SUCCESSFUL && task.getStatus() != DownloadManager.STATUS_FAILED) {
                unfinished.add(id);
            }
            return task;
        }
    }

    /**
     * Stops the download if it runs and deletes it with its file.
     */
    public void deleteTask(long id) {
        manager.remove(id);
    }

    /**
     * Downloads the same link again in place of the task; the new id, or -1 when that fails.
     */
    public long restartTask(TaskInfo task) {
        try {
            manager.remove(task.getId());
            long id = manager.enqueue(newRequest(task.getUrl(), task.getTitle()));
            unfinished.add(id);
            return id;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * (0, the intent that views the file) for a finished download whose file is there, else
     * (1, null).
     */
    public Pair<Integer, Intent> getOpenIntent(TaskInfo task) {
        if (!task.isOpenable()) {
            return new Pair<>(1, null);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileOpener.getUri(context, new File(task.getPath())), FileOpener.getMimeType(task.getPath()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return new Pair<>(0, intent);
    }

    public void addListener(int key, Listener listener) {
        listeners.put(key, listener);
        if (!registered) {
            registered = true;
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // The download provider is another app, so the receiver must take its broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://downloads/my_downloads"), true, observer);
        }
    }

    public void removeListener(int key) {
        listeners.remove(key);
        if (registered && listeners.size() == 0) {
            registered = false;
            context.unregisterReceiver(receiver);
            context.getContentResolver().unregisterContentObserver(observer);
        }
    }

    private void notifyUnfinished() {
        Long[] ids;
        // Listeners read the tasks again, and getTask keeps those still unfinished.
        synchronized (unfinished) {
            ids = unfinished.toArray(new Long[0]);
            unfinished.clear();
        }
        for (long id : ids) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.valueAt(i).onTaskChanged(id);
            }
        }
    }
}
