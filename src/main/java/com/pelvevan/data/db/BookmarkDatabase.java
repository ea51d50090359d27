/*
 * Keeps four SQLite tables behind one shared helper that is obtained through getInstance.
 * Bookmarks and favorites share a schema and go through the same select, add and reorder helpers,
 * so both are ordered by the position column. History is ordered by _id instead. Scripts store a
 * Base64 source plus an include list derived from it on every save. The read helpers turn cursors
 * into lists and close the cursors themselves; only queryByUrl and query hand an open cursor to
 * the caller, who must close it.
 */
package com.pelvevan.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvevan.data.model.AddonPointer;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.model.UserScriptEntity;
import com.pelvevan.file.TextCodec;
import com.pelvevan.userscript.ScriptPointer;
import com.pelvevan.vrm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's database: bookmarks (one folder level, '' = root), history, favorites (the home
 * page's quick-access tiles) and user scripts. Folders exist only as the folder column; lists
 * show them as rows with url "folder://" + the encoded name and an id of 0 or less.
 */
public class BookmarkDatabase extends SQLiteOpenHelper {

    private static final String BOOKMARKS = "bookmarks";
    private static final String HISTORY = "history";
    private static final String FAVORITES = "favorites";
    private static final String SCRIPTS = "scripts";
    /**
     * The order here fixes the cursor indexes that readItems reads: 0 _id, 1 url, 2 title, 3
     * folder, 4 position.
     */
    private static final String COLUMNS = "_id, url, title, folder, position";
    private static final Pattern INCLUDE = Pattern.compile("^\\s*//\\s*@(?:include|match)\\s+(\\S+)", Pattern.MULTILINE);

    /**
     * instance and owner are only read and replaced inside the synchronized getInstance, so they
     * change together.
     */
    private static BookmarkDatabase instance;
    // The application the instance belongs to (see AppConfig.getInstance).
    private static Context owner;

    private BookmarkDatabase(Context context) {
        super(context, "browser.db", null, 1);
    }

    public static synchronized BookmarkDatabase getInstance(Context context) {
        // The comparison uses the application context, so activities and services of one
        // application share a single instance; a context from another application object replaces
        // it.
        if (instance == null || owner != context.getApplicationContext()) {
            owner = context.getApplicationContext();
            instance = new BookmarkDatabase(owner);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Bookmarks and favorites get identical columns, which lets select, add, values and
        // reorder serve both tables.
        for (String table : new String[]{BOOKMARKS, FAVORITES}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,"
                    + " title TEXT, folder TEXT NOT NULL DEFAULT '', position INTEGER NOT NULL DEFAULT 0)");
        }
        // The UNIQUE url keeps one row per address; recordVisit deletes the old row before
        // inserting, so the insert never conflicts.
        db.execSQL("CREATE TABLE " + HISTORY + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL UNIQUE,"
                + " title TEXT)");
        db.execSQL("CREATE TABLE " + SCRIPTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                + " description TEXT, source TEXT, include TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The cursor is closed in finally even if a read throws. The id comes from column 0 and is set
     * after construction; columns 1 to 4 go to the constructor.
     */
    private static List<HistoryItem> readItems(Cursor cursor) {
        List<HistoryItem> items = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                HistoryItem item = new HistoryItem(cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4));
                item.setId(cursor.getInt(0));
                items.add(item);
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    /**
     * Callers pass "1" as where to select every row. Results always come sorted by position
     * ascending.
     */
    private List<HistoryItem> select(String table, String where, String... args) {
        return readItems(getReadableDatabase().rawQuery(
                "SELECT " + COLUMNS + " FROM " + table + " WHERE " + where + " ORDER BY position", args));
    }

    /**
     * Position is left out on purpose: an update through these values keeps the row's place, and
     * add puts the position in itself. A null folder is stored as '' because the column is NOT
     * NULL.
     */
    private static ContentValues values(HistoryItem item) {
        ContentValues values = new ContentValues();
        values.put("url", item.getUrl());
        values.put("title", item.getTitle());
        values.put("folder", item.getFolder() == null ? "" : item.getFolder());
        return values;
    }

    /**
     * An item's order of 0 or more is kept (undo puts a row back in place); otherwise it goes last.
     */
    private long add(String table, HistoryItem item) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = values(item);
        int order = item.getOrder();
        if (order < 0) {
            // An empty table gives IFNULL(NULL, -1) + 1 = 0; a table whose largest position is 4
            // gives 5, one past the last row.
            try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(position), -1) + 1 FROM " + table, null)) {
                c.moveToFirst();
                order = c.getInt(0);
            }
        }
        values.put("position", order);
        // SQLiteDatabase.insert returns the new row id, or -1 if the row could not be inserted.
        return db.insert(table, null, values);
    }

    /**
     * Moves the row at index from to index to, counted in position order among the given rows; the
     * rows keep their set of positions.
     */
    private void reorder(String table, List<HistoryItem> rows, int from, int to) {
        // An index outside the list leaves every position unchanged.
        if (from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
            return;
        }
        List<HistoryItem> moved = new ArrayList<>(rows);
        moved.add(to, moved.remove(from));
        SQLiteDatabase db = getWritableDatabase();
        // All position writes share one transaction, so a failure midway leaves the old order
        // intact.
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.size(); i++) {
                ContentValues values = new ContentValues();
                // Row i of the new order takes the position row i had before. Example: A, B, C at
                // 0, 1, 2, moving from 0 to 2, gives B, C, A, so B gets 0, C gets 1 and A gets 2.
                values.put("position", rows.get(i).getOrder());
                db.update(table, values, "_id = ?", new String[]{String.valueOf(moved.get(i).getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Builds a contains pattern for LIKE: "news" becomes "%news%".
     */
    private static String like(String text) {
        return "%" + text + "%";
    }

    // Bookmarks

    public HistoryItem getBookmark(int id) {
        // Returns null when no bookmark has that id.
        List<HistoryItem> items = select(BOOKMARKS, "_id = ?", String.valueOf(id));
        return items.isEmpty() ? null : items.get(0);
    }

    public long insert(HistoryItem item) {
        return add(BOOKMARKS, item);
    }

    public boolean update(int id, String url, String title, String folder) {
        // True only when a row with that id was changed; position is not among the written values,
        // so the bookmark keeps its place.
        return getWritableDatabase().update(BOOKMARKS, values(new HistoryItem(url, title, folder)),
                "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public void deleteById(int id) {
        getWritableDatabase().delete(BOOKMARKS, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * The bookmarks without a folder, then one row per folder.
     */
    public List<HistoryItem> getRootItems() {
        // Folder rows get ids 0, -1, -2 and so on, in the alphabetical order getFolderNames
        // returns, so they never collide with stored ids, which start at 1.
        List<HistoryItem> items = select(BOOKMARKS, "folder = ''");
        String[] folders = getFolderNames();
        for (int i = 0; i < folders.length; i++) {
            items.add(new HistoryItem(-i, "folder://" + TextCodec.urlEncode(folders[i]), folders[i]));
        }
        return items;
    }

    /**
     * With withUpRow the list starts with the row back to the root, url "folder://".
     */
    public List<HistoryItem> getFolderItems(String folder, boolean withUpRow) {
        // The up row has id 0 and is put at index 0, ahead of the folder's bookmarks.
        List<HistoryItem> items = select(BOOKMARKS, "folder = ?", folder);
        if (withUpRow) {
            items.add(0, new HistoryItem(0, "folder://", ".."));
        }
        return items;
    }

    /**
     * Title or url containing the text, in the folder or, for folder "", in all folders; a limit
     * of 0 means none.
     */
    public List<HistoryItem> searchInFolder(String text, String folder, int limit) {
        // For folder "" the filter on folder is dropped and two arguments are bound; otherwise a
        // third argument, the folder, fills the extra placeholder.
        String where = "(title LIKE ? OR url LIKE ?)" + (folder.isEmpty() ? "" : " AND folder = ?");
        String[] args = folder.isEmpty() ? new String[]{like(text), like(text)}
                : new String[]{like(text), like(text), folder};
        List<HistoryItem> items = select(BOOKMARKS, where, args);
        // Example: limit 5 with 8 hits returns the first 5 by position. The result is then a
        // subList view of the full list.
        return limit > 0 && items.size() > limit ? items.subList(0, limit) : items;
    }

    public void moveItem(String folder, int from, int to) {
        // from and to count only the rows of this folder, in position order, not positions across
        // the whole table.
        reorder(BOOKMARKS, select(BOOKMARKS, "folder = ?", folder), from, to);
    }

    /**
     * Items with an id above 0 are updated, the others added.
     */
    public void saveAll(List<HistoryItem> items) {
        // add calls getWritableDatabase, which returns this same database object, so inserts made
        // inside the loop belong to this transaction.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HistoryItem item : items) {
                if (item.getId() > 0) {
                    ContentValues values = values(item);
                    // A negative order leaves the stored position as it is.
                    if (item.getOrder() >= 0) {
                        values.put("position", item.getOrder());
                    }
                    db.update(BOOKMARKS, values, "_id = ?", new String[]{String.valueOf(item.getId())});
                } else {
                    // Rows with an id of 0 or less, such as folder rows or new items, are
                    // inserted.
                    add(BOOKMARKS, item);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * All bookmarks become the given ones (a sync download).
     */
    public void replaceBookmarks(List<HistoryItem> items) {
        // The delete and every insert share this transaction, and saveAll's transaction nests
        // inside it. If saving throws, the delete is rolled back as well.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(BOOKMARKS, null, null);
            saveAll(items);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * DISTINCT over the folder column, sorted by name, with the root '' excluded. A folder
     * therefore exists only while at least one bookmark names it.
     */
    public String[] getFolderNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT DISTINCT folder FROM " + BOOKMARKS + " WHERE folder != '' ORDER BY folder", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Renaming onto a name already in use merges both folders' bookmarks under that name.
     */
    public void renameFolder(String folder, String newName) {
        ContentValues values = new ContentValues();
        values.put("folder", newName);
        getWritableDatabase().update(BOOKMARKS, values, "folder = ?", new String[]{folder});
    }

    /**
     * Removes every bookmark whose folder equals the name; root bookmarks are untouched unless
     * folder is "".
     */
    public void deleteFolder(String folder) {
        getWritableDatabase().delete(BOOKMARKS, "folder = ?", new String[]{folder});
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor queryByUrl(String url) {
        return getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + BOOKMARKS + " WHERE url = ?",
                new String[]{url});
    }

    /**
     * The bookmarks table for BookmarksProvider: columns _id, url, title, folder, position.
     */
    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The arguments go to SQLiteDatabase.query unchanged; a null projection returns all five
        // columns.
        return getReadableDatabase().query(BOOKMARKS, projection, selection, selectionArgs, null, null, sortOrder);
    }

    // History, newest first; a visit again moves the page to the top.

    public void recordVisit(String url, String title) {
        // AUTOINCREMENT never reuses an id, so the delete and re-insert give the page a larger _id
        // than any before it, which puts it first in _id DESC order.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(HISTORY, "url = ?", new String[]{url});
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        db.insert(HISTORY, null, values);
    }

    /**
     * where is either empty or starts with a space. limit is appended as a number; LIMIT 0 returns
     * no rows.
     */
    private List<HistoryItem> history(String where, String[] args, int limit) {
        List<HistoryItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, url, title FROM " + HISTORY + where
                + " ORDER BY _id DESC LIMIT " + limit, args)) {
            while (c.moveToNext()) {
                // iconRes carries the suggestion icon (SearchFragment)
                items.add(new HistoryItem(c.getInt(0), c.getString(1), c.getString(2), R.drawable.b0));
            }
        }
        return items;
    }

    public List<HistoryItem> getLatest(int limit) {
        return history("", null, limit);
    }

    public List<HistoryItem> searchLatest(String text, int limit) {
        // Matches the text anywhere in the title or the url.
        return history(" WHERE title LIKE ? OR url LIKE ?", new String[]{like(text), like(text)}, limit);
    }

    public List<HistoryItem> findByTitle(String text, int limit) {
        return history(" WHERE title LIKE ?", new String[]{like(text)}, limit);
    }

    public List<HistoryItem> findByUrl(String text, int limit) {
        return history(" WHERE url LIKE ?", new String[]{like(text)}, limit);
    }

    public void removeVisit(int id) {
        getWritableDatabase().delete(HISTORY, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void clearLatest() {
        // Deletes every visit; new rows keep counting up from the last _id.
        getWritableDatabase().delete(HISTORY, null, null);
    }

    // Favorites

    public long addFavorite(HistoryItem item) {
        return add(FAVORITES, item);
    }

    public List<HistoryItem> getFavorites() {
        // "1" selects every favorite, in position order.
        return select(FAVORITES, "1");
    }

    public HistoryItem getFavorite(int id) {
        List<HistoryItem> items = select(FAVORITES, "_id = ?", String.valueOf(id));
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * The favorite of that address, or a new unsaved one for it.
     */
    public HistoryItem getFavoriteByUrl(String url) {
        List<HistoryItem> items = select(FAVORITES, "url = ?", url);
        // When no favorite has this address, the returned item is not stored; it is only written
        // if a caller saves it.
        return items.isEmpty() ? new HistoryItem(url, "") : items.get(0);
    }

    /**
     * Adds an item with an id of 0 or less, else updates it; returns the id, or -1 on failure.
     */
    public long saveFavorite(HistoryItem item) {
        // Example: an item with id 0 is inserted and its new row id is returned; an item with id 7
        // updates row 7 and returns 7, or -1 if no row 7 exists.
        if (item.getId() <= 0) {
            return addFavorite(item);
        }
        int rows = getWritableDatabase().update(FAVORITES, values(item), "_id = ?",
                new String[]{String.valueOf(item.getId())});
        return rows > 0 ? item.getId() : -1;
    }

    public void deleteFavorite(int id) {
        getWritableDatabase().delete(FAVORITES, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void moveFavorite(int from, int to) {
        // from and to are indexes into the favorites in position order, as shown on the home page.
        reorder(FAVORITES, getFavorites(), from, to);
    }

    // User scripts. The source is stored in Base64; include holds the @include and @match
    // patterns of the script's header, comma-separated, "*" when it has none.

    private static ContentValues values(UserScriptEntity script) {
        // The include column is rebuilt from the decoded source on every insert or update, so
        // editing a script's header updates its patterns. Example: two @match lines with patterns
        // p1 and p2 store "p1,p2"; no such line stores "*".
        ContentValues values = new ContentValues();
        values.put("name", script.getName());
        values.put("description", script.getDescription());
        values.put("source", script.getEncodedValue());
        List<String> includes = new ArrayList<>();
        Matcher m = INCLUDE.matcher(TextCodec.decodeBase64(script.getEncodedValue()));
        while (m.find()) {
            includes.add(m.group(1));
        }
        values.put("include", includes.isEmpty() ? "*" : String.join(",", includes));
        return values;
    }

    /**
     * where and args come from the callers; rows are ordered by _id DESC, so the newest script
     * comes first.
     */
    private List<UserScriptEntity> scripts(String where, String... args) {
        List<UserScriptEntity> scripts = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, name, description, source FROM " + SCRIPTS
                + " WHERE " + where + " ORDER BY _id DESC", args)) {
            while (c.moveToNext()) {
                UserScriptEntity script = new UserScriptEntity();
                script.setId(c.getInt(0));
                script.setName(c.getString(1));
                script.setDescription(c.getString(2));
                script.setEncodedValue(c.getString(3));
                scripts.add(script);
            }
        }
        return scripts;
    }

    /**
     * Each pointer carries the row id and the stored include list, with the script's name as its
     * remark.
     */
    private List<AddonPointer> pointers(String where, String... args) {
        List<AddonPointer> pointers = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, include, name FROM " + SCRIPTS
                + " WHERE " + where + " ORDER BY _id DESC", args)) {
            while (c.moveToNext()) {
                AddonPointer pointer = new AddonPointer(c.getInt(0), c.getString(1));
                pointer.setRemark(c.getString(2));
                pointers.add(pointer);
            }
        }
        return pointers;
    }

    public int insertScript(UserScriptEntity script) {
        // The new row id is cast to int; a failed insert gives -1.
        return (int) getWritableDatabase().insert(SCRIPTS, null, values(script));
    }

    public boolean updateScript(UserScriptEntity script) {
        return getWritableDatabase().update(SCRIPTS, values(script), "_id = ?",
                new String[]{String.valueOf(script.getId())}) > 0;
    }

    public UserScriptEntity getScript(int id) {
        List<UserScriptEntity> scripts = scripts("_id = ?", String.valueOf(id));
        return scripts.isEmpty() ? null : scripts.get(0);
    }

    /**
     * Newest first.
     */
    public List<UserScriptEntity> loadAll() {
        return scripts("1");
    }

    public void deleteByValue(String encodedValue) {
        // Deletes every script whose stored Base64 source equals the given text exactly.
        getWritableDatabase().delete(SCRIPTS, "source = ?", new String[]{encodedValue});
    }

    public List<AddonPointer> getAllPointers() {
        return pointers("1");
    }

    public AddonPointer getPointer(int id) {
        List<AddonPointer> pointers = pointers("_id = ?", String.valueOf(id));
        return pointers.isEmpty() ? null : pointers.get(0);
    }

    public void deletePointer(int id) {
        getWritableDatabase().delete(SCRIPTS, "_id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * No ORDER BY is given, so pointers come in the order SQLite returns the rows. Ids listed in
     * disabledIds are left out.
     */
    public List<ScriptPointer> getScriptPointers(int[] disabledIds) {
        List<ScriptPointer> pointers = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, include FROM " + SCRIPTS, null)) {
            // The label lets a match in the inner loop skip straight to the next row.
            outer:
            while (c.moveToNext()) {
                for (int id : disabledIds) {
                    if (id == c.getInt(0)) {
                        continue outer;
                    }
                }
                pointers.add(new ScriptPointer(c.getInt(0), c.getString(1)));
            }
        }
        return pointers;
    }

    /**
     * The scripts' text, each in its own try block so that one failing script leaves the others
     * running.
     */
    public String getScriptSources(int[] ids) {
        // Ids with no script are skipped. Each source is wrapped in its own try block, and the
        // newline before the closing brace keeps a trailing line comment in a script from hiding
        // that brace.
        StringBuilder js = new StringBuilder();
        for (int id : ids) {
            UserScriptEntity script = getScript(id);
            if (script != null) {
                js.append("try {\n").append(TextCodec.decodeBase64(script.getEncodedValue())).append("\n} catch (e) {}\n");
            }
        }
        return js.toString();
    }
}
