package com.pelvevan.bookmark;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvevan.data.model.HistoryItem;

/**
 * Holds search page state; progress, title and entry are exposed read-only while only this class
 * writes them.
 */
public class BookmarkDialogViewModel
        extends ViewModel {
    private final MutableLiveData<Integer> progressSource = new MutableLiveData<>();
    LiveData<Integer> progress = progressSource;

    private final MutableLiveData<String> titleSource = new MutableLiveData<>();
    LiveData<String> title = titleSource;

    private final MutableLiveData<PageEntry> entrySource = new MutableLiveData<>();
    LiveData<PageEntry> entry = entrySource;
    private HistoryItem page;
    private int groupId;
    private String currentUrl;
    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getGroupId() {
        return groupId;
    }

    public HistoryItem getPage() {
        return page;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * An id of -1 marks an empty page; setPage must have been called first, or page is null here.
     */
    public boolean isEmpty() {
        return page.getId() == -1;
    }

    public void setProgress(int progress) {
        progressSource.setValue(progress);
    }

    public void setTitle(String title) {
        titleSource.setValue(title);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Publishing null lets observers tell that no entry is pending.
     */
    public void clearEntry() {
        entrySource.setValue(null);
    }

    /**
     * Takes the id and groupId from the last setPage call, so call setPage before posting.
     */
    public void postEntry(String url, String src, String title, boolean incognito) {
        entrySource.setValue(new PageEntry(page.getId(), url, src, title, groupId, incognito));
    }

    /**
     * Replaces both values together so later entries carry a matching id and groupId.
     */
    public void setPage(HistoryItem historyItem, int identity) {
        page = historyItem;
        groupId = identity;
    }

    public void setCurrentUrl(String url) {
        currentUrl = url;
    }

    public static class PageEntry {
        private final int entryId;
        private final String src;
        private final String url;
        private final String title;
        private final int groupId;
        private final boolean incognito;

        public PageEntry(int entryId, String url, String src, String title, int flags, boolean incognito) {
            this.entryId = entryId;
            this.src = src;
            this.url = url;
            this.title = title;
            this.groupId = flags;
            this.incognito = incognito;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getTitle() {
            return title;
        }

        public int getEntryId() {
            return entryId;
        }

        public String getSrc() {
            return src;
        }

        public String getUrl() {
            return url;
        }

        public boolean isIncognito() {
            return incognito;
        }
    }
}
