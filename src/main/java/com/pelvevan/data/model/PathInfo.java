package com.pelvevan.data.model;

import com.pelvevan.event.config.AppConstants;
import com.pelvevan.file.IntentUtils;

/**
 * Bit 0 holds the isFile flag passed in. Bit 1 is set when the name is a supported file or the
 * path is a directory.
 */
public class PathInfo {

    private int flags;

    private String path, name, date;

    public PathInfo(String path, boolean isFile) {
        flags = 0;

        setPath(path);
        setFile(isFile);
    }

    private void setFile(boolean flag) {
        flags |= (flag ? 1 : 0) << 0;
    }

    public String getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isFile() {
        return (1 & (flags)) == 1;
    }

    public boolean isSupported() {
        return (2 & (flags)) == 2;
    }

    public void setPath(String path) {
        this.path = path;
        name = IntentUtils.getFileName(this.path).toLowerCase();
        // The date records when setPath ran, not the file's own timestamp.
        date = AppConstants.TIME_FORMAT.format(System.currentTimeMillis());
        // Bit 1 follows the new path; bit 0 is kept.
        flags = (flags & ~2) | (IntentUtils.isSupportedFile(name) || IntentUtils.isDirectory(this.path) ? 1 : 0) << 1;
    }
}
