package com.pelvevan.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextCleanerTest {

    @Test
    public void typedBookmarkTextBecomesAUrl() {
        assertEquals("", TextCleaner.cleanUrl(" \n ", 1));
        assertEquals("https://example.com/a", TextCleaner.cleanUrl(" https://example.com/a\n", 1));
        assertEquals("about:blank", TextCleaner.cleanUrl("about:blank", 1));
        assertEquals("http://example.com/path", TextCleaner.cleanUrl("example.com/path", 1));
        assertEquals("http://example.com:8080/x", TextCleaner.cleanUrl("example.com:8080/x", 1));
    }

    @Test
    public void filterListAddressGetsHttpsWhenItHasNoScheme() {
        assertTrue(TextCleaner.isValidUrl("lists.example/ads.txt"));
        assertFalse(TextCleaner.isValidUrl("not a list"));
        assertEquals("https://lists.example/ads.txt", TextCleaner.normalizeUrl(" lists.example/ads.txt "));
        assertEquals("http://lists.example/ads.txt", TextCleaner.normalizeUrl("http://lists.example/ads.txt"));
    }
}
