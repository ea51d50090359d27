package com.pelvevan.favorites;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvevan.data.model.HistoryItem;

/**
 * Page values are indices for the sheet's pager: 0 is the grid and 1 is the edit page.
 */
public class FavoriteViewModel extends ViewModel {
    private final MutableLiveData<Integer> mutablePage = new MutableLiveData<>();
    LiveData<Integer> page = mutablePage;

    private final MutableLiveData<HistoryItem> mutableSelectedItem = new MutableLiveData<>();
    LiveData<HistoryItem> selectedItem = mutableSelectedItem;

    private final MutableLiveData<HistoryItem> mutableChangedItem = new MutableLiveData<>();
    LiveData<HistoryItem> changedItem = mutableChangedItem;

    private final MutableLiveData<Boolean> mutableDone = new MutableLiveData<>();
    LiveData<Boolean> done = mutableDone;

    public void setDone(boolean done) {
        mutableDone.setValue(done);
    }

    /**
     * minColumns is a plain field, not LiveData, so a change is seen only by the next getMinColumns
     * call.
     */
    private int minColumns = 0;
    public int getMinColumns() {
        return minColumns;
    }

    public void setMinColumns(int minColumns) {
        this.minColumns = minColumns;
    }

    /**
     * This always switches to page 1. A null item keeps the previous selection.
     */
    public void selectItem(HistoryItem item) {
        if (item != null) {
            mutableSelectedItem.setValue(item);
        }
        mutablePage.setValue(1);
    }

    public void returnToGrid(HistoryItem changedItem) {
        if (changedItem != null) {
            mutableChangedItem.setValue(changedItem);
        }
        mutablePage.setValue(0);
    }
}
