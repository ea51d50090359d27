package com.pelvevan.data.model;

import com.pelvevan.file.TextCodec;

import java.io.File;

import timber.log.Timber;

public class OfflinePage {

    private final String path;

    private final String name;

    private final long lastModified;

    public OfflinePage(String path, String name, long lastModified) {
        this.path = path;
        this.name = name;
        this.lastModified = lastModified;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getFileUrl() {
        Timber.d("path: %s", path);
        return "file://" + path.substring(0, path.lastIndexOf(File.separatorChar) + 1) + TextCodec.urlEncode(name) + ".mht";
    }

    @Override
    public String toString() {
        return "OfflinePage{" +
                "path='" + path + '\'' +
                ", name='" + name + '\'' +
                ", lastModified='" + lastModified + '\'' +
                '}';
    }
}
