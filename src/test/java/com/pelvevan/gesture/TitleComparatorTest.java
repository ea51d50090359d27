package com.pelvevan.gesture;

import static org.junit.Assert.assertEquals;

import com.pelvevan.data.model.HistoryItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TitleComparatorTest
{
    @Test
    public void foldersComeFirstThenTitlesByTheirPinyinIgnoringCase()
    {
        List<HistoryItem> items = new ArrayList<>(Arrays.asList(
                new HistoryItem("https://z.example/", "Zebra"),
                new HistoryItem("https://s.example/", "上海"),
                new HistoryItem("folder://news", "新闻"),
                new HistoryItem("https://b.example/", "北京"),
                new HistoryItem("folder://apps", "apps"),
                new HistoryItem("https://a.example/", "apple"),
                new HistoryItem("folder://", "Root")));
        items.sort(new TitleComparator());
        List<String> titles = new ArrayList<>();
        for (HistoryItem item : items)
            titles.add(item.getTitle());
        // The pages follow as apple, 北京 (BEIJING), 上海 (SHANGHAI), Zebra. That is alphabetical
        // order of those readings once case is ignored; with case, the capital Z would put Zebra
        // ahead of apple.
        assertEquals(Arrays.asList("Root", "apps", "新闻", "apple", "北京", "上海", "Zebra"), titles);
    }
}
