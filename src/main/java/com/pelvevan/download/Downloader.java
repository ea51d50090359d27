/*
 * Splits an HTTP download into up to threadCount byte ranges, each fetched by a DownloadThread
 * into one shared file, and reports progress through a monitor thread. resume() sizes the file. It
 * then either restarts cloned copies of the threads it already has, or fetches the content length
 * with a HEAD request and creates new ones, and finally starts a ProgressMonitor. pause()
 * interrupts the monitor and every thread. The monitor retires finished threads, pauses everything
 * when one fails, and marks the download stopped when no bytes remain. The state field decides
 * which calls take effect, and no method leaves STATE_STOPPED.
 */
package com.pelvevan.download;

import android.os.Build;
import android.support.v4.app.BuildActivity;

import timber.log.Timber;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * class Downloader
 */
public class Downloader {
    // Set when the download fails or completes.
    private static final int STATE_STOPPED = 1;
    private static final int STATE_PAUSED = 2;
    private static final int STATE_RUNNING = 4;

    private final String url;
    private final String filePath;
    private final int threadCount;
    /**
     * Shared with the monitor thread, which sets entries to null as their blocks finish.
     */
    private final DownloadThread[] threads;
    private int state;
    private long fileLength;
    private ProgressListener listener;
    private ProgressMonitor monitor;

    public Downloader(final String url, final String filePath, final int threadCount) {
        this.url = url;
        this.filePath = filePath;
        this.threadCount = threadCount;
        threads = new DownloadThread[threadCount];
        // Starting as paused lets the first resume() proceed, while a pause() before any resume()
        // does nothing.
        state = STATE_PAUSED;
    }

    /**
     * Returns 0 for a non-200 reply or any exception. On older APIs getContentLength returns an
     * int that is -1 when the length is unknown, so resume() treats any result of 0 or less as a
     * reason to stop.
     */
    private static long fetchContentLength(final String downUrl) {
        long fileSize = 0;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(downUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.setRequestProperty("Referer", downUrl);
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Mobile Safari/537.36");
            conn.connect();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileSize = conn.getContentLengthLong();
                } else {
                    fileSize = conn.getContentLength();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return fileSize;
    }

    public void pause() {
        Timber.d("pause task");
        if (state == STATE_STOPPED || state == STATE_PAUSED) {
            return;
        }
        state = STATE_PAUSED;
        // Interrupting the workers ends their read loops while keeping their blockLength, so
        // resume() can clone them and continue each range.
        monitor.interrupt();
        for (DownloadThread thread : threads) {
            if (thread != null) {
                thread.interrupt();
                Timber.d("interrupt thread: " + thread);
            }
        }
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void resume() {
        if (state == STATE_STOPPED || state == STATE_RUNNING) {
            return;
        }
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    state = STATE_STOPPED;
                    return;
                }
            }
            // Brings the file to the current fileLength. Before the first length fetch that value
            // is still 0, so an existing file is cut to empty.
            if (file.length() != fileLength) {
                RandomAccessFile raf = new RandomAccessFile(file, "rw");
                raf.setLength(fileLength);
                raf.close();
            }
            boolean needNewBlock = true;
            for (int i = 0; i < threadCount; i++) {
                if (threads[i] != null) {
                    needNewBlock = false;
                    // Each kept thread is replaced by its clone because a Thread that has already
                    // run cannot be started again. The clone keeps the block's progress.
                    threads[i] = (DownloadThread) threads[i].clone();
                    Timber.d("resume thread: %s", threads[i]);
                    threads[i].start();
                }
            }
            if (needNewBlock) {
                // Reached when no thread entries remain, which includes a later resume() after the
                // monitor has nulled every finished block.
                fileLength = fetchContentLength(url);
                if (fileLength <= 0) {
                    state = STATE_STOPPED;
                    return;
                }
                // Block length is rounded up so threadCount blocks cover the whole file. Example:
                // fileLength 10 and threadCount 3 give blockLength 4 and ranges 0-3, 4-7 and 8-11.
                // The server returns only 8-9 for the last range, and that thread shrinks its
                // blockLength to 2. Blocks that would start at or past the end get no thread.
                int offset = (int) (fileLength % threadCount);
                long blockLength = (fileLength / threadCount + (offset == 0 ? 0 : 1));
                for (int i = 0; i < threadCount && i * blockLength < fileLength; i++) {
                    threads[i] = new DownloadThread(url, file, i, blockLength, 0);
                    // Priority 7 is above Thread.NORM_PRIORITY, which is 5.
                    threads[i].setPriority(7);
                    threads[i].start();
                }
            }
            // Set only after the workers start, and before the monitor, which checks this field as
            // soon as it runs.
            state = STATE_RUNNING;
            monitor = new ProgressMonitor();
            monitor.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Runs on its own thread, so the listener's onProgress is called from that thread and not from
     * the caller of resume().
     */
    private class ProgressMonitor extends Thread {
        ProgressMonitor() {
        }

        @Override
        public void run() {
            // Covers a pause() that lands before this thread begins running.
            if (state == STATE_PAUSED) {
                return;
            }
            try {
                long currFileSize = fileLength;
                while (!isInterrupted() && currFileSize > 0) {
                    Thread.sleep(500);
                    // The remaining byte count is rebuilt from scratch on each 500 ms pass.
                    currFileSize = 0;
                    for (int i = 0; i < threadCount; i++) {
                        if (threads[i] != null) {
                            if (threads[i].isFinished()) {
                                String message = "task " + i + " is finished.";
                                BuildActivity.a();
                                threads[i].interrupt();
                                // A finished block is dropped so that a later resume() will not
                                // clone it.
                                threads[i] = null;
                            } else if (threads[i].isFailed()) {
                                BuildActivity.a();
                                // pause() interrupts this monitor as well, and the return ends the
                                // loop at once.
                                pause();
                                return;
                            } else {
                                currFileSize += threads[i].getBlockLength() - threads[i].getDownLength();
                            }
                        }
                    }
                    // Once no unfinished bytes remain, the loop condition fails and the download
                    // is final.
                    if (currFileSize == 0) {
                        state = STATE_STOPPED;
                    }
                    if (listener != null) {
                        // Example: fileLength 10 with 4 bytes still pending reports 1 - 4/10 =
                        // 0.6.
                        listener.onProgress(1.0f - (currFileSize * 1.0f / fileLength));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
