/*
 * Orders HistoryItem rows for the folder view, putting folders ahead of everything else and
 * breaking ties by Pinyin of the upper-cased titles. The mode sets how non-folder items compare by
 * getOrder, and setMode lets one instance switch modes in place.
 */
package com.pelvevan.browser.list;

import com.pelvevan.data.model.HistoryItem;

import com.github.promeg.pinyinhelper.Pinyin;

import java.util.Comparator;

public class ItemComparator implements Comparator<HistoryItem> {
    private int mode;

    private ItemComparator(int mode) {
        this.mode = mode;
    }

    public static ItemComparator forMode(int mode) {
        return new ItemComparator(mode);
    }

    // Folders come before other items, the "folder://" entry first; ties fall back to the titles.
    @Override
    public int compare(HistoryItem lhs, HistoryItem rhs) {
        boolean isFolderL = lhs.isFolder();
        boolean isFolderR = rhs.isFolder();
        int result = 0;
        if (!isFolderL && !isFolderR) {
            // Mode 1 puts higher order values first, mode 2 skips order so titles alone decide,
            // and any other mode puts lower values first.
            if (this.mode == 1) {
                result = rhs.getOrder() - lhs.getOrder();
            } else if (this.mode != 2) {
                result = lhs.getOrder() - rhs.getOrder();
            }
        } else {
            if (!isFolderL) {
                return 1;
            }
            if (!isFolderR) {
                return -1;
            }
            if ("folder://".equals(lhs.getUrl())) {
                return -1;
            }
            if ("folder://".equals(rhs.getUrl())) {
                return 1;
            }
        }
        if (result == 0) {
            return Pinyin.toPinyin(lhs.getTitle().toUpperCase(), "").compareTo(Pinyin.toPinyin(rhs.getTitle().toUpperCase(), ""));
        }
        return result;
    }

    public boolean setMode(int mode) {
        // Returns whether the mode changed, so callers can skip a re-sort when it did not.
        if (this.mode == mode) {
            return false;
        }
        this.mode = mode;
        return true;
    }
}
