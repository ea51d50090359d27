package com.pelvevan.favorites;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvevan.data.model.HistoryItem;

/**
 * Mode values are page indices for the sheet's pager: 0 is the grid and 1 is the edit page.
 */
public class FavoriteViewModel extends ViewModel {
    private final MutableLiveData<Integer> mutableMode = new MutableLiveData<>();
    LiveData<Integer> mode = mutableMode;

    private final MutableLiveData<HistoryItem> mutableSelectedItem = new MutableLiveData<>();
    LiveData<HistoryItem> selectedItem = mutableSelectedItem;

    private final MutableLiveData<HistoryItem> mutableRemovedItem = new MutableLiveData<>();
    LiveData<HistoryItem> removedItem = mutableRemovedItem;

    private final MutableLiveData<Boolean> mutableEditing = new MutableLiveData<>();
    LiveData<Boolean> editing = mutableEditing;

    public void setEditing(boolean editing) {
        mutableEditing.setValue(editing);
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
            mutableSelectedItem.setValue(item);
        }
        mutableMode.setValue(1);
    }

    public void requestRemove(HistoryItem item) {
        if (item != null) {
            mutableRemovedItem.setValue(item);
        }
        mutableMode.setValue(0);
    }
}
