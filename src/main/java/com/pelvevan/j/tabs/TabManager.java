/*
 * Keeps the ordered list of tabs and the index of the selected one, or -1 when none is selected.
 * New tabs come from a TabFactory and receive increasing ids. addTab and removeTab shift
 * selectedIndex so it keeps pointing at the same tab, and selectTab deactivates the old tab before
 * activating the new one. When the selected tab is removed, removeTab destroys it, clears the
 * selection and returns the index the caller should pass to selectTab next.
 */
package com.pelvevan.j.tabs;

import com.pelvevan.browser.callback.Tab;
import com.pelvevan.j.tabstate.HasUrl;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TabManager {

    private final List<Tab> tabs = new ArrayList<>();
    private final TabFactory factory;
    private int selectedIndex = -1;
    /**
     * Incremented for each new tab and never reset, not even by closeAll, so ids are not reused
     * within one manager.
     */
    private int nextId = 0;

    public TabManager(TabFactory factory) {
        this.factory = factory;
    }

    /**
     * Returns (false, -1) for an out-of-range index, otherwise (true, next index to select).
     * Example with four tabs and tab 2 selected: removing 2 returns 1 and leaves nothing selected;
     * removing 0 returns 1 and the selection becomes 1, the same tab.
     */
    public Pair<Boolean, Integer> removeTab(int index) {
        int count = this.tabs.size();
        if (index < 0 || index >= count) {
            return new Pair<>(Boolean.FALSE, -1);
        }

        int newIndex = this.selectedIndex;
        if (index == this.selectedIndex) {
            // opt to select PREVIOUS
            if (this.selectedIndex > 0) {
                newIndex = this.selectedIndex - 1;
            } else {
                // With the first tab selected and another after it, that next tab shifts into
                // index 0; with only one tab left there is nothing to select, so -1.
                newIndex = this.selectedIndex < (count - 1) ? this.selectedIndex : -1;
            }

            // Cleared so the caller's later selectTab(newIndex) neither bails out on index ==
            // selectedIndex nor deactivates the removed tab.
            this.selectedIndex = -1;
        } else if (index < this.selectedIndex) {
            // Tabs after the removed one move down by one
            newIndex = this.selectedIndex - 1;
            this.selectedIndex = newIndex;
        }

        Tab oldTab = this.tabs.get(index);
        // Destroyed before leaving the list, so the manager never keeps a reference to a destroyed
        // tab.
        oldTab.destroy();
        this.tabs.remove(index);

        return new Pair<>(Boolean.TRUE, newIndex);
    }

    /**
     * Linear search by id, returning -1 when no tab has it.
     */
    public int indexOfId(int tabId) {
        int count = tabs.size();
        for (int i = 0; i < count; i++) {
            Tab tab = tabs.get(i);
            if (tab.getId() == tabId) {
                return i;
            }
        }
        return -1;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Tab getSelectedTab() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.tabs.size()) {
            return null;
        }
        return this.tabs.get(this.selectedIndex);
    }

    public List<Tab> getTabs() {
        // Returns the live list, not a copy, so every holder sees additions and removals made
        // here.
        return this.tabs;
    }

    public int getCount() {
        return tabs.size();
    }

    /**
     * Accepts index == size to append. Example with tab 2 selected: inserting at 1 or at 2 pushes
     * that tab to 3, so selectedIndex becomes 3.
     */
    public boolean addTab(HasUrl hasUrl, boolean autoSelect, int index) {
        if (index < 0 || index > this.tabs.size()) {
            return false;
        }

        Tab tab = this.factory.createTab(hasUrl);
        tab.setId(nextId++);

        tabs.add(index, tab);

        // Maintain relative selected index.
        if (index <= selectedIndex) {
            selectedIndex = selectedIndex + 1;
        }
        if (autoSelect) {
            selectTab(index);
        } else {
            // New tabs that are not selected are deactivated right away.
            tab.deactivate();
        }

        return true;
    }

    /**
     * Destroys every tab and empties the list; no tab stays selected.
     */
    public void closeAll() {
        for (Tab tab : tabs) {
            if (tab != null) {
                tab.destroy();
            }
        }
        tabs.clear();
        selectedIndex = -1;
    }

    public boolean selectTab(int index) {
        // Returns false without changing anything when the tab is already selected or the index is
        // out of range.
        if (index == this.selectedIndex || index < 0 || index >= this.tabs.size()) {
            return false;
        }

        Tab selectedTab = getSelectedTab();
        if (selectedTab != null) {
            selectedTab.deactivate();
        }
        this.selectedIndex = index;
        tabs.get(index).activate();

        return true;
    }

    public interface TabFactory {
        Tab createTab(HasUrl hasUrl);
    }
}
