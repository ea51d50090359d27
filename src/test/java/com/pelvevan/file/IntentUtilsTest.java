package com.pelvevan.file;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntentUtilsTest {

    @Test
    public void siteKeyIsTheHostWithoutWww() {
        // Site settings, script hosts and icon files are all keyed by this.
        assertEquals("example.com", IntentUtils.normalizeUrl("https://WWW.Example.com/a?b=1", false));
        assertEquals("example.com", IntentUtils.normalizeUrl("example.com/page", false));
        assertEquals("www.example.com", IntentUtils.normalizeUrl("http://www.example.com", true));
        assertEquals("", IntentUtils.normalizeUrl(null, false));
        assertEquals(IntentUtils.getIconColor("http://a.example/x"), IntentUtils.getIconColor("https://www.a.example/y"));
    }

    @Test
    public void searchTermIsReadBackFromTheEngineUrl() {
        String template = "https://search.example/s?q=%s&ie=utf-8";
        assertEquals("a&b c", IntentUtils.extractQuery("https://search.example/s?q=a%26b+c&ie=utf-8", template));
        assertEquals("", IntentUtils.extractQuery("https://other.example/s?q=a&ie=utf-8", template));
    }
}
