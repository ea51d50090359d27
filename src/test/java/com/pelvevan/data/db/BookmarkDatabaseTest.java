package com.pelvevan.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.data.model.UserScriptEntity;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.TextCodec;
import com.pelvevan.userscript.ScriptPointerManager;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarkDatabaseTest
{
    private BookmarkDatabase db;

    /**
     * Reduces items to their titles in order, so listings compare as plain string lists.
     */
    static List<String> titles(List<HistoryItem> items)
    {
        List<String> titles = new ArrayList<>();
        for (HistoryItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Before
    public void setUp() throws Exception
    {
        db = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void foldersShowAsRowsAndMovesStayInTheirFolder()
    {
        db.insert(new HistoryItem("https://r.example/", "root", ""));
        db.insert(new HistoryItem("https://a.example/", "a", "News & more"));
        db.insert(new HistoryItem("https://b.example/", "b", "News & more"));
        db.insert(new HistoryItem("https://c.example/", "c", "News & more"));
        db.insert(new HistoryItem("https://w.example/", "w", "Work"));

        List<HistoryItem> root = db.getRootItems();
        assertEquals(List.of("root", "News & more", "Work"), titles(root));
        assertEquals("folder://" + TextCodec.urlEncode("News & more"), root.get(1).getUrl());
        assertTrue(root.get(1).getId() <= 0 && root.get(2).getId() <= 0);

        // Moves the item at index 2 of the folder (c) to index 0, giving c, a, b, while Work keeps
        // its own order.
        db.moveItem("News & more", 2, 0);
        List<HistoryItem> folder = db.getFolderItems("News & more", true);
        assertEquals("folder://", folder.get(0).getUrl());
        assertEquals(List.of("..", "c", "a", "b"), titles(folder));
        assertEquals(List.of("w"), titles(db.getFolderItems("Work", false)));
    }

    @Test
    public void searchMatchesTitleOrUrlInOneFolderOrAll()
    {
        db.insert(new HistoryItem("https://news.example/", "Daily", "Reading"));
        db.insert(new HistoryItem("https://shop.example/", "News shop", ""));
        db.insert(new HistoryItem("https://other.example/", "Other", "Reading"));

        // With an empty folder the search covers every folder; "news" matches Daily by its URL and
        // "News shop" by its title, so case is ignored.
        assertEquals(List.of("Daily", "News shop"), titles(db.searchInFolder("news", "", 0)));
        assertEquals(List.of("Daily"), titles(db.searchInFolder("news", "Reading", 0)));
        // All three items match "example", and a third argument of 1 returns a single one.
        assertEquals(1, db.searchInFolder("example", "", 1).size());
    }

    @Test
    public void historyIsNewestFirstAndAVisitAgainMovesToTheTop()
    {
        db.recordVisit("https://a.example/", "A");
        db.recordVisit("https://b.example/", "B");
        db.recordVisit("https://a.example/", "A again");

        // Visiting a.example again updates that entry's title and moves it to the top instead of
        // adding a third entry.
        assertEquals(List.of("A again", "B"), titles(db.getLatest(10)));
        assertEquals(List.of("B"), titles(db.searchLatest("b.ex", 10)));
        assertEquals(List.of("A again"), titles(db.getLatest(1)));
    }

    /**
     * Stores the script source base64-encoded and returns the id that insertScript gives it.
     */
    private int addScript(String source)
    {
        UserScriptEntity script = new UserScriptEntity();
        script.setName("s");
        script.setEncodedValue(TextCodec.encodeBase64(source));
        return db.insertScript(script);
    }

    @Test
    public void scriptsRunWhereTheirHeaderIncludesThemUnlessDisabled()
    {
        addScript("// ==UserScript==\n// @match *example.com/*\n// ==/UserScript==\nfirst();");
        addScript("// ==UserScript==\n// @include https://other.org/*\n// ==/UserScript==\nsecond();");
        // With no header block this script is expected on any URL, which is why it can be seen on
        // both sites until it is disabled.
        int everywhere = addScript("third();");
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        ScriptPointerManager manager = new ScriptPointerManager(db, config);
        // The handler runs reloadPointers' io work on this thread, so the pointers are ready
        // before findScriptsForUrl is called.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            manager.reloadPointers();
            String js = manager.findScriptsForUrl("https://www.example.com/page");
            assertTrue(js.contains("first();") && js.contains("third();") && !js.contains("second();"));

            // Disabled ids are read on reload, so the header-less script drops out only after the
            // second reloadPointers.
            config.setDisabledIds(new int[]{everywhere});
            manager.reloadPointers();
            js = manager.findScriptsForUrl("https://other.org/x");
            assertTrue(js.contains("second();") && !js.contains("third();"));
        } finally {
            // Reset in finally, so an assertion failure cannot leave the handler in place for
            // later tests.
            RxJavaPlugins.reset();
        }
    }
}
