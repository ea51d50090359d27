/*
 * Downloads one byte range of a URL into a shared file at that range's own offset, so several
 * instances can fill one file in parallel. blockIndex and blockLength fix where the range starts
 * and ends. downLength counts the bytes written so far and becomes -1 on failure, which isFailed
 * reports. The volatile fields are read by other threads while run updates them. After an
 * interrupted run, clone() gives a fresh thread that continues from downLength, because a Java
 * Thread cannot be started twice.
 */
package com.pelvevan.download;

import android.support.v4.app.BuildActivity;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * class DownloadThread 下载线程
 */
public class DownloadThread extends Thread {
    private final String url;
    private final File file;
    private final int blockIndex;
    /**
     * Not final because run shrinks it to the bytes actually received when a range ends early, as
     * the last block of a file usually does.
     */
    private volatile long blockLength;
    /**
     * Bytes of this block written so far, or -1 once run has failed.
     */
    private volatile long downLength;

    public DownloadThread(final String downUrl, final File downFile, final int blockIndex, final long blockLength, final long downLength) {
        this.url = downUrl;
        this.file = downFile;
        this.blockIndex = blockIndex;
        this.blockLength = blockLength;
        this.downLength = downLength;
    }

    public long getBlockLength() {
        return blockLength;
    }

    public long getDownLength() {
        return downLength;
    }

    public boolean isFailed() {
        return downLength == -1;
    }

    @Override
    protected Object clone() {
        // Math.max turns the -1 failure mark into 0, so a failed block restarts from its first
        // byte while an interrupted one continues at downLength.
        return new DownloadThread(url, file, blockIndex, blockLength, Math.max(downLength, 0));
    }

    /**
     * True once every byte of the block is written, and also right after a normal finish, when run
     * sets blockLength to downLength.
     */
    public boolean isFinished() {
        return blockLength <= downLength;
    }

    @Override
    public void run() {
        // A block that is already complete sends no request.
        if (downLength >= blockLength) {
            return;
        }
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        InputStream in = null;
        try {
            URL url = new URL(this.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Referer", this.url);
            conn.setRequestProperty("Charset", "UTF-8");
            // Example: blockIndex 1, blockLength 4 and downLength 1 give startPos 5 and the header
            // bytes=5-7, so a resumed block asks only for what it still lacks.
            long startPos = blockIndex * blockLength + downLength;
            conn.setRequestProperty("Range", "bytes=" + startPos + "-" + (blockLength * (blockIndex + 1) - 1));
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 8.0.0; Pixel 2 XL Build/OPD1.170816.004) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.114 Mobile Safari/537.36");
            conn.setRequestProperty("Connection", "Keep-Alive");
            // Only 206 Partial Content is accepted; a plain 200 carrying the whole body, or any
            // other code, marks the block failed.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                in = conn.getInputStream();
                byte[] buffer = new byte[1024];
                int len;
                // "rwd" writes each change synchronously to storage, and seeking to startPos keeps
                // each thread inside its own region of the shared file.
                raf = new RandomAccessFile(file, "rwd");
                raf.seek(startPos);
                // Interruption is checked only between reads, so a read that is already blocked
                // still completes first.
                while (!isInterrupted()) {
                    if ((len = in.read(buffer, 0, buffer.length)) == -1) {
                        break;
                    }
                    raf.write(buffer, 0, len);
                    this.downLength += len;
                }
                // 未被中断时说明本块已读完,将blockLength设为实际下载长度;
                // 被中断时保留原blockLength,以便克隆后的线程继续下载剩余部分
                if (!isInterrupted()) {
                    this.blockLength = this.downLength;
                }
            } else {
                BuildActivity.a();
                this.downLength = -1;
            }
        } catch (Exception e) {
            // Any exception, such as a malformed URL or an I/O error, sets the same failure mark
            // as a wrong response code.
            this.downLength = -1;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (raf != null) {
                    raf.close();
                }
            } catch (Exception e) {
                // Do nothing.
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    public String toString() {
        return "SimpleDownloadThread{" +
                "downUrl='" + url + '\'' +
                ", downFile=" + file +
                ", blockIndex=" + blockIndex +
                ", blockLength=" + blockLength +
                ", downLength=" + downLength +
                '}';
    }
}
