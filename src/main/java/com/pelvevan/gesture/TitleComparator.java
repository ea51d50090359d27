package com.pelvevan.gesture;

import com.pelvevan.data.model.HistoryItem;

import java.util.Comparator;
import com.github.promeg.pinyinhelper.Pinyin;

public class TitleComparator implements Comparator<HistoryItem> {

    @Override
    public int compare(HistoryItem o1, HistoryItem o2) {
        boolean dir1 = o1.isFolder();
        boolean dir2 = o2.isFolder();
        if (dir1 || dir2) {
            if (!dir1) return 1;
            else if (!dir2) return -1;
            if ("folder://".equals(o1.getUrl())) return -1;
            else if ("folder://".equals(o2.getUrl())) return 1;
        }
        // Upper-casing makes "apple" sort before "Banana"; Pinyin turns Chinese characters into
        // Latin letters so they sort among Latin titles.
        String left = Pinyin.toPinyin(o1.getTitle().toUpperCase(), "");
        String right = Pinyin.toPinyin(o2.getTitle().toUpperCase(), "");
        return left.compareTo(right);
    }

}
