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
    public void postEntry(String url, String title, String folder, boolean addToHome) {
        entrySource.setValue(new PageEntry(bookmark.getId(), url, title, folder, position, addToHome));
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
        private final String title;
        private final String url;
        private final String folder;
        private final int position;
        private final boolean addToHome;

        public PageEntry(int entryId, String url, String title, String folder, int position, boolean addToHome) {
            this.entryId = entryId;
            this.title = title;
            this.url = url;
            this.folder = folder;
            this.position = position;
            this.addToHome = addToHome;
        }

        public int getPosition() {
            return position;
        }

        public String getFolder() {
            return folder;
        }

        public int getEntryId() {
            return entryId;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }

        public boolean isAddToHome() {
            return addToHome;
        }
    }
}
