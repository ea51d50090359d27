/*
 * Checks that OpenPageHandler reads the title, src and url strings from a message's data bundle
 * and gives each to the listener parameter of the same name. The three values all differ, so
 * swapping any two would fail the array comparison.
 */
package com.pelvevan.search;

import static org.junit.Assert.assertArrayEquals;

import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class OpenPageHandlerTest {

    @Test
    public void eachValueReachesTheParameterOfItsName() {
        String[] got = new String[3];
        OpenPageHandler handler = new OpenPageHandler().setListener((title, src, url) -> {
            got[0] = title;
            got[1] = src;
            got[2] = url;
        });
        Message msg = Message.obtain();
        msg.getData().putString("url", "https://a.example/page");
        msg.getData().putString("src", "https://a.example/");
        msg.getData().putString("title", "Page");
        handler.handleMessage(msg);
        assertArrayEquals(new String[]{"Page", "https://a.example/", "https://a.example/page"}, got);
    }
}
