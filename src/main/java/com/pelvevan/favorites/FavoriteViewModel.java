package com.pelvevan.favorites;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.n;
import androidx.lifecycle.u;

import com.pelvevan.data.model.HistoryItem;

/**
 * Mode values are page indices for the sheet's pager: 0 is the grid and 1 is the edit page.
 */
public class FavoriteViewModel extends u {
    private final n<Integer> mutableMode = new n<>();
    LiveData<Integer> mode = mutableMode;

    private final n<HistoryItem> mutableSelectedItem = new n<>();
    LiveData<HistoryItem> selectedItem = mutableSelectedItem;

    private final n<HistoryItem> mutableRemovedItem = new n<>();
    LiveData<HistoryItem> removedItem = mutableRemovedItem;

    private final n<Boolean> mutableEditing = new n<>();
    LiveData<Boolean> editing = mutableEditing;

    public void setEditing(boolean editing) {
        mutableEditing.m(editing);
    }

    /**
     * count is a plain field, not LiveData, so a change is seen only by the next getCount call.
     */
    private int count = 0;
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * This always switches to mode 1. A null item keeps the previous selection.
     */
    public void selectItem(HistoryItem item) {
        if (item != null) {
            mutableSelectedItem.m(item);
        }
        mutableMode.m(1);
    }

    public void requestRemove(HistoryItem item) {
        if (item != null) {
            mutableRemovedItem.m(item);
        }
        mutableMode.m(0);
    }
}
