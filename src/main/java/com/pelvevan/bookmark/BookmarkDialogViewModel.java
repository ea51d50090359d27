package com.pelvevan.bookmark;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelvevan.data.model.HistoryItem;

/**
 * Holds the bookmark dialog's state; page, chosenFolder and entry are exposed read-only while only
 * this class writes them.
 */
public class BookmarkDialogViewModel
        extends ViewModel {
    private final MutableLiveData<Integer> pageSource = new MutableLiveData<>();
    LiveData<Integer> page = pageSource;

    private final MutableLiveData<String> chosenFolderSource = new MutableLiveData<>();
    LiveData<String> chosenFolder = chosenFolderSource;

    private final MutableLiveData<PageEntry> entrySource = new MutableLiveData<>();
    LiveData<PageEntry> entry = entrySource;
    private HistoryItem bookmark;
    private int position;
    private String currentFolder;
    private int pageHeight;

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPosition() {
        return position;
    }

    public HistoryItem getBookmark() {
        return bookmark;
    }

    public String getCurrentFolder() {
        return currentFolder;
    }

    /**
     * An id of -1 marks a new bookmark; setBookmark must have been called first, or bookmark is null
     * here.
     */
    public boolean isNewBookmark() {
        return bookmark.getId() == -1;
    }

    public void setPage(int page) {
        pageSource.setValue(page);
    }

    public void setChosenFolder(String folder) {
        chosenFolderSource.setValue(folder);
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }

    /**
     * Publishing null lets observers tell that no entry is pending.
     */
    public void clearEntry() {
        entrySource.setValue(null);
    }

    /**
     * Takes the id and position from the last setBookmark call, so call setBookmark before posting.
     */
    public void postEntry(String url, String src, String title, boolean incognito) {
        entrySource.setValue(new PageEntry(bookmark.getId(), url, src, title, position, incognito));
    }

    /**
     * Replaces both values together so later entries carry a matching id and position.
     */
    public void setBookmark(HistoryItem bookmark, int position) {
        this.bookmark = bookmark;
        this.position = position;
    }

    public void setCurrentFolder(String folder) {
        currentFolder = folder;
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
