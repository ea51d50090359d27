/*
 * Exercises TabManager's selection bookkeeping with a stub factory that makes a PlainTab for each
 * tab. A PlainTab's activate and deactivate calls flip a flag, so isSelected shows which tab the
 * manager last activated. One test adds a tab after closeAll, the other adds a selected tab at
 * index 0, in front of the current one.
 */
package com.pelvevan.j.tabs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.pelvevan.browser.callback.Tab;
import com.pelvevan.j.tabstate.UrlTabInfo;

import org.junit.Test;

public class TabManagerTest {

    @Test
    public void tabAddedAfterCloseAllIsSelected() {
        // The factory ignores its source argument and returns a fresh PlainTab on every call.
        TabManager manager = new TabManager(source -> new PlainTab());
        manager.addTab(new UrlTabInfo("https://a.example/"), true, 0);
        manager.closeAll();
        manager.addTab(new UrlTabInfo("https://b.example/"), true, 0);
        assertTrue(manager.getSelectedTab().isSelected());
    }

    @Test
    public void tabAddedSelectedBeforeTheSelectedOneTakesOver() {
        TabManager manager = new TabManager(source -> new PlainTab());
        manager.addTab(new UrlTabInfo("https://a.example/"), true, 0);
        PlainTab first = (PlainTab) manager.getSelectedTab();
        manager.addTab(new UrlTabInfo("https://b.example/"), true, 0);
        // The second tab was inserted at index 0, so it must now be first in the list and
        // selected, and the earlier tab must have been deactivated.
        assertSame(manager.getTabs().get(0), manager.getSelectedTab());
        assertTrue(manager.getSelectedTab().isSelected());
        assertFalse(first.isSelected());
    }

    /**
     * destroy also clears the flag, so a tab closed while selected reads as unselected afterwards.
     */
    private static class PlainTab implements Tab {
        private int id;
        private boolean selected;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public void activate() { selected = true; }
        public void deactivate() { selected = false; }
        public void destroy() { selected = false; }
        public boolean isSelected() { return selected; }
        public String getTitle() { return null; }
        public String getUrl() { return null; }
        public Bitmap getIcon() { return null; }
    }
}
