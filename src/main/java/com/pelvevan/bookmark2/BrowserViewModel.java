/*
 * Backs a bookmark and history browser screen: repository reads run on the io scheduler and land
 * on the main thread in LiveData (sortedItems for the current folder, items for the flat history
 * list, entries for saved offline pages), while writes go through Schedulers.single() or run on
 * the caller's thread. setPath is the hub: it stores currentPath, and reload, searchAndSort with
 * an empty keyword, setSortMode, a non-empty import and moveToFolder all funnel back into it. The
 * sorter, sortMode and folderCount together decide how shown positions map onto repository
 * positions in moveItem. The in-place insert, move and remove helpers edit the list held by a
 * LiveData without calling setValue, so observers are not told of those edits.
 */
package com.pelvevan.bookmark2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.pelvevan.browser.list.ItemComparator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.io.BookmarkImporter;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.model.OfflinePage;
import com.pelvevan.event.SingleLiveEvent;
import com.pelvevan.gesture.TitleComparator;
import com.pelvevan.file.TextCodec;
import com.pelvevan.event.url.UrlEntry;

import app.ui.util.Optional;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BrowserViewModel extends ViewModel {
    private final BookmarkDatabase repository;
    /**
     * URLs opened from the lists, one entry per URL as judged by UrlEntry's equals; getOpenedUrls
     * hands out this same list.
     */
    private final List<UrlEntry> openedUrls = new ArrayList<>();
    private final AppConfig preferences;
    private final SingleLiveEvent<Integer> scrollEvents = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> closeSignal = new SingleLiveEvent<>();
    private final SingleLiveEvent<Void> backgroundOpened = new SingleLiveEvent<>();
    private final MutableLiveData<Integer> selectedPageType = new MutableLiveData<>();
    /**
     * Read-only views handed to observers; only this class sets the mutable sources behind them.
     */
    LiveData<Integer> scrollEventsLive = this.scrollEvents;
    LiveData<Void> closeSignalLive = this.closeSignal;
    LiveData<Void> backgroundOpenedLive = this.backgroundOpened;
    LiveData<Integer> selectedPageTypeLive = this.selectedPageType;
    private final MutableLiveData<List<OfflinePage>> entries = new MutableLiveData<>();
    LiveData<List<OfflinePage>> entriesLive = this.entries;
    /**
     * Recomputed on each entries update, and unset until entries gets its first value.
     */
    LiveData<Boolean> entriesEmpty = Transformations.map(this.entries, List::isEmpty);
    private final MutableLiveData<List<HistoryItem>> items = new MutableLiveData<>();
    LiveData<List<HistoryItem>> itemsLive = this.items;
    LiveData<Boolean> itemsEmpty = Transformations.map(this.items, List::isEmpty);
    /**
     * Empty means the root; loadFolder then reads root items instead of a folder.
     */
    private String currentPath = "";
    private final MutableLiveData<List<HistoryItem>> sortedItems = new MutableLiveData<>();
    LiveData<List<HistoryItem>> sortedItemsLive = this.sortedItems;
    LiveData<Boolean> sortedItemsEmpty = Transformations.map(this.sortedItems, List::isEmpty);
    private final SingleLiveEvent<Integer> importedCount = new SingleLiveEvent<>();
    LiveData<Integer> importedCountLive = this.importedCount;
    private final MutableLiveData<String> pathChanged = new MutableLiveData<>();
    LiveData<String> pathChangedLive = this.pathChanged;
    /**
     * Built from the saved sort mode in initSorter; setSortMode changes its mode in place.
     */
    private ItemComparator sorter;
    private int sortMode;
    /**
     * Number of folder items at the head of sortedItems; moveItem uses it to map shown positions
     * onto repository positions.
     */
    private int folderCount;

    public BrowserViewModel(BookmarkDatabase repo, AppConfig pref) {
        this.repository = repo;
        this.preferences = pref;
        // Reads the persisted sort mode so the first folder load already sorts with it.
        initSorter();
    }

    private void deleteFromRepo(int id) {
        this.repository.removeVisit(id);
    }

    /**
     * Runs on the io thread inside loadFromStream; saves first, then returns how many items were
     * imported.
     */
    private Integer persistAndCount(List<HistoryItem> imported) {
        this.repository.saveAll(imported);
        return imported.size();
    }

    private void onCountLoaded(Integer size) {
        // Only a non-empty import reloads the folder, but the count is emitted either way,
        // including 0.
        if (size > 0) {
            reload();
        }
        this.importedCount.setValue(size);
    }

    private List<HistoryItem> loadFolder(String path) {
        return path.isEmpty() ? this.repository.getRootItems() : this.repository.getFolderItems(path, true);
    }

    private void applySort(List<HistoryItem> sorted) {
        // Sorts the fetched list in place; countFolders relies on folders being at the front
        // afterwards.
        Collections.sort(sorted, this.sorter);
        this.sortedItems.setValue(sorted);
        countFolders(sorted);
    }

    private List<HistoryItem> loadAll() {
        return this.repository.getLatest(1024);
    }

    private void setItems(List<HistoryItem> result) {
        this.items.setValue(result);
    }

    private void setEntries(List<OfflinePage> list) {
        this.entries.setValue(list);
    }

    private void moveInRepo(int fromPosition, int toPosition) {
        this.repository.moveItem(this.currentPath, fromPosition, toPosition);
    }

    private List<HistoryItem> searchFolder(String query) {
        return this.repository.searchInFolder(query, this.currentPath, 0);
    }

    /**
     * Search results use TitleComparator, not the mode comparator. folderCount becomes 0, so
     * moveItem mirrors over every item.
     */
    private void applySearchSort(List<HistoryItem> found) {
        Collections.sort(found, new TitleComparator());
        this.sortedItems.setValue(found);
        this.folderCount = 0;
    }

    private List<HistoryItem> searchRaw(String kw) {
        return this.repository.searchLatest(kw, 1024);
    }

    private void refreshAfterUpdate(List<HistoryItem> list) {
        reload();
    }

    private void recordOpenedUrl(String url, int operateType) {
        UrlEntry entry = new UrlEntry(url, operateType);
        // indexOf relies on UrlEntry's equals, so reopening a known URL updates its operate type
        // instead of adding a second entry.
        int index = this.openedUrls.indexOf(entry);
        if (index >= 0) {
            this.openedUrls.get(index).setWhere(operateType);
        } else {
            this.openedUrls.add(entry);
        }
    }

    // Collects the saved .mht pages of every present directory, newest first.
    private List<OfflinePage> scanMhtFiles(Optional[] sources) {
        List<OfflinePage> pages = new ArrayList<>();
        for (Optional source : sources) {
            if (source.isPresent()) {
                String path = (String) source.get();
                if (!path.isEmpty()) {
                    File root = new File(path);
                    // Sources that are files are skipped; listFiles returns null for a path that
                    // is missing or not a readable directory.
                    if (!root.isFile()) {
                        File[] children = root.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                String name = child.getName();
                                if (name.endsWith(".mht")) {
                                    // Drops the four characters of ".mht" and passes the rest
                                    // through TextCodec.urlDecode to form the title.
                                    String title = TextCodec.urlDecode(name.substring(0, name.length() - 4));
                                    String absolutePath = child.getAbsolutePath();
                                    pages.add(new OfflinePage(absolutePath, title, child.lastModified()));
                                }
                            }
                        }
                    }
                }
            }
        }
        Collections.sort(pages, (first, second) -> Long.compare(second.getLastModified(), first.getLastModified()));
        return pages;
    }

    private void flushRepo() {
        this.repository.clearLatest();
    }

    private void countFolders(List<HistoryItem> sorted) {
        int count = 0;
        Iterator<HistoryItem> it = sorted.iterator();
        // Stops at the first non-folder, so only leading folders count: [folder, folder, page,
        // folder] gives 2, and an empty list gives 0.
        while (it.hasNext() && it.next().isFolder()) {
            count++;
        }
        this.folderCount = count;
    }

    public void setPath(String path) {
        this.currentPath = path;
        // Published before the load starts, so path observers update at once while the list
        // arrives later.
        this.pathChanged.setValue(path);
        Single.just(path).map(value -> loadFolder(value)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> applySort(list), throwable -> Timber.e(throwable));
    }

    public int addItem(HistoryItem item) {
        // Runs the insert on the caller's thread and narrows the returned long id to int.
        return (int) this.repository.insert(item);
    }

    void loadAllItems() {
        Single.fromCallable(() -> loadAll()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> setItems(list), throwable -> Timber.e(throwable));
    }

    public void insertSortedItem(int index, HistoryItem item) {
        List<HistoryItem> list = this.sortedItems.getValue();
        // index may equal size to append; a missing list or other out-of-range index is ignored,
        // and the list changes without setValue.
        if (list != null && index >= 0 && index <= list.size()) {
            list.add(index, item);
        }
    }

    void loadFromPaths(Optional[] sources) {
        Observable.just(sources).map(paths -> scanMhtFiles(paths)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> setEntries(list), throwable -> Timber.e(throwable));
    }

    void insertUnsortedItem(int index, HistoryItem item) {
        List<HistoryItem> list = this.items.getValue();
        if (list != null && index >= 0 && index <= list.size()) {
            list.add(index, item);
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        final int from;
        final int to;
        // Equal positions and mode 2 skip the write; ItemComparator in mode 2 never compares
        // order, so there is no order to store.
        if (fromPosition != toPosition && this.sortMode != 2) {
            // Outside mode 0 the shown positions are mirrored over the non-folder items.
            if (this.sortMode == 0) {
                from = fromPosition;
                to = toPosition;
            } else {
                // Example: 10 items with 3 folders, a move from 0 to 2 becomes 6 to 4 (7 - 1 - 0
                // and 7 - 1 - 2).
                from = (getItemCount() - getFolderCount()) - 1 - fromPosition;
                to = (getItemCount() - getFolderCount()) - 1 - toPosition;
            }
            // Schedulers.single() runs queued tasks one at a time on one thread, so repository
            // writes keep the order they were issued in.
            Schedulers.single().scheduleDirect(() -> moveInRepo(from, to));
        }
    }

    void insertEntry(int index, OfflinePage entry) {
        List<OfflinePage> list = this.entries.getValue();
        if (list != null && index >= 0 && index <= list.size()) {
            list.add(index, entry);
        }
    }

    public void moveSortedItem(int fromPosition, int toPosition) {
        List<HistoryItem> list = this.sortedItems.getValue();
        if (list != null) {
            // Removal happens before insertion, so toPosition indexes the shortened list: moving 1
            // to 3 in [a, b, c, d] gives [a, c, d, b].
            list.add(toPosition, list.remove(fromPosition));
        }
    }

    void markItemAccessed(int position, int operateType) {
        List<HistoryItem> list = this.items.getValue();
        if (list != null && position >= 0 && position < list.size()) {
            // Takes the URL of the history row; recordAndNotify drops null or empty ones.
            recordAndNotify(list.get(position).getUrl(), operateType);
        }
    }

    void clearItems() {
        // The shown list is emptied at once; the repository clear follows on the single scheduler.
        this.items.setValue(new ArrayList());
        Schedulers.single().scheduleDirect(() -> flushRepo());
    }

    void markEntryAccessed(int position, int operateType) {
        List<OfflinePage> list = this.entries.getValue();
        if (list != null && position >= 0 && position < list.size()) {
            recordAndNotify(list.get(position).getFileUrl(), operateType);
        }
    }

    /**
     * Null or empty URLs are ignored. Operate type 2 fires backgroundOpened; every other type fires
     * closeSignal.
     */
    void recordAndNotify(String url, int operateType) {
        if (url != null && !url.isEmpty()) {
            recordOpenedUrl(url, operateType);
            if (operateType != 2) {
                this.closeSignal.send();
            } else {
                this.backgroundOpened.send();
            }
        }
    }

    void removeItemAsync(int id) {
        Schedulers.single().scheduleDirect(() -> deleteFromRepo(id));
    }

    public void reload() {
        // Re-runs the load of the current folder, sorting with the sorter's current mode.
        setPath(this.currentPath);
    }

    public HistoryItem getItem(int position) {
        List<HistoryItem> list = this.sortedItems.getValue();
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    public void removeRecord(int id) {
        this.repository.deleteById(id);
    }

    public int getItemCount() {
        // Stays 0 until the first folder load has published a list.
        return this.sortedItems.getValue() == null ? 0 : this.sortedItems.getValue().size();
    }

    HistoryItem removeSortedItem(int position) {
        List<HistoryItem> list = this.sortedItems.getValue();
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        // Keeps folderCount equal to the number of leading folders when a folder row is taken out.
        if (position < this.folderCount) {
            this.folderCount--;
        }
        return list.remove(position);
    }

    public String getPath() {
        return this.currentPath;
    }

    public boolean deleteSelected(int[] selected) {
        List<HistoryItem> list = this.sortedItems.getValue();
        if (list == null) {
            return false;
        }
        int count = 0;
        for (int position : selected) {
            // Positions are removed one after another, each against the list already shortened by
            // earlier removals, so descending order keeps every position on its original item;
            // each repository delete runs on the caller's thread.
            HistoryItem item = list.remove(position);
            this.repository.deleteById(item.getId());
            count++;
        }
        // Publishes once after all removals; an empty selection publishes nothing and returns
        // false.
        if (count > 0) {
            this.sortedItems.setValue(list);
        }
        return count > 0;
    }

    public int getFolderCount() {
        return this.folderCount;
    }

    HistoryItem removeItem(int position) {
        List<HistoryItem> list = this.items.getValue();
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        return list.remove(position);
    }

    String getItemUrl(int position) {
        List<HistoryItem> list = this.items.getValue();
        if (list == null || position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position).getUrl();
    }

    OfflinePage removeEntryAt(int index) {
        List<OfflinePage> list = this.entries.getValue();
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.remove(index);
    }

    public List<UrlEntry> getOpenedUrls() {
        return this.openedUrls;
    }

    public void searchAndSort(String keyword) {
        // An empty keyword restores the unfiltered folder view sorted with the mode comparator.
        if (keyword == null || keyword.isEmpty()) {
            reload();
            return;
        }
        Single.fromCallable(() -> searchFolder(keyword)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> applySearchSort(list), throwable -> Timber.e(throwable));
    }

    public int getSortMode() {
        return this.sortMode;
    }

    void search(String keyword) {
        // An empty keyword falls back to the full history list.
        if (keyword == null || keyword.isEmpty()) {
            loadAllItems();
            return;
        }
        Single.fromCallable(() -> searchRaw(keyword)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> setItems(list), throwable -> Timber.e(throwable));
    }

    public void loadFromStream(InputStream is) {
        // Parsing and saving both run on the io thread; if parse returns null the Maybe completes
        // empty and onCountLoaded is not called.
        Maybe.fromCallable(() -> BookmarkImporter.parse(is)).map(list -> persistAndCount(list)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> onCountLoaded(integer), throwable -> Timber.e(throwable));
    }

    public void setSelectedPageType(int pageType) {
        this.selectedPageType.setValue(Integer.valueOf(pageType));
    }

    void initSorter() {
        // The field and the comparator take the same saved mode, so moveItem's mapping and the
        // sort order agree.
        this.sortMode = this.preferences.getSortMode();
        this.sorter = ItemComparator.forMode(this.sortMode);
    }

    /**
     * Only in-range positions are moved. The moved items go to repository.saveAll, then the
     * folder is reloaded.
     */
    public void moveToFolder(int[] selected, String folder) {
        // Positions refer to this snapshot of sortedItems, whose items are changed in place by
        // setFolder before saving.
        final List<HistoryItem> items = this.sortedItems.getValue();
        if (items != null) {
            // Wrapping the array in another makes Observable emit it as one item rather than
            // element by element.
            Observable.fromArray(new int[][]{selected}).map(positions -> {
                List<HistoryItem> moved = new ArrayList<>();
                for (int position : selected) {
                    if (position >= 0 && position < items.size()) {
                        HistoryItem item = items.get(position);
                        item.setFolder(folder);
                        moved.add(item);
                    }
                }
                return moved;
            }).doOnNext(this.repository::saveAll).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(list -> refreshAfterUpdate(list), throwable -> Timber.e(throwable));
        }
    }

    public void setSortMode(int mode) {
        this.sortMode = mode;
        // The mode is saved even when unchanged; only a real change of the comparator's mode
        // triggers a reload.
        this.preferences.setSortMode(mode);
        if (this.sorter.setMode(mode)) {
            reload();
        }
    }
}
