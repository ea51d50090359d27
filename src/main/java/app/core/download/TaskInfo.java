/*
 * Copies one row of a DownloadManager query into final fields when it is built, so a TaskInfo does
 * not follow later progress; a fresh query gives a fresh object. A null title and a null local URI
 * both become empty strings, and the path helpers and isOpenable all work on that local file path.
 */
package app.core.download;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

/**
 * One download as the system's DownloadManager reports it. The status is one of the
 * DownloadManager.STATUS_* values.
 */
public class TaskInfo {
    private final long id;
    private final String url;
    private final String title;
    private final String path;
    private final int status;
    private final long downloadedSize;
    private final long totalSize;

    /**
     * Reads whatever row the cursor points at, so the caller must move it to a row first;
     * getColumnIndexOrThrow throws if the query lacks one of these columns.
     */
    TaskInfo(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
        url = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
        String text = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
        title = text == null ? "" : text;
        String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
        // Only the path part of the local URI is kept, so a download with no local file yet gets
        // an empty path.
        String localPath = localUri == null ? null : Uri.parse(localUri).getPath();
        path = localPath == null ? "" : localPath;
        status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        downloadedSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        totalSize = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    }

    public long getId() {
        return id;
    }

    String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    /**
     * With an empty path, File.getParent gives null and getName gives an empty string.
     */
    public String getDirectory() {
        return new File(path).getParent();
    }

    public String getFileName() {
        return new File(path).getName();
    }

    public int getStatus() {
        return status;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public boolean isCompleted() {
        return status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /**
     * Marks a finished download whose file is still there to be opened.
     */
    public boolean isOpenable() {
        // A successful status alone is not enough: the file may have been deleted since, and then
        // the download is not openable.
        return isCompleted() && new File(path).isFile();
    }
}
