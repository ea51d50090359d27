/*
 * Exports bookmarks and ad-block rules with BookmarkIo, changes both stores, then imports the
 * exported data to check that both come back. Each AdBlocker lives in its own folder, so the
 * importing blocker starts without the exported rule.
 */
package com.pelvevan.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvevan.adblock.Screens;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;

import app.adblock.AdBlocker;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookmarkIoTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AdBlocker adBlocker(String dir)
    {
        // Custom and subscribed rules go to files under the given folder name, and load() runs
        // before the blocker is used.
        AdBlocker blocker = AdBlocker.create(RuntimeEnvironment.getApplication(),
                new File(folder.getRoot(), dir + "/custom.txt").getPath(),
                new File(folder.getRoot(), dir + "/subscribed.txt").getPath(), true);
        blocker.load();
        return blocker;
    }

    @Test
    public void importingTheExportedDataRestoresBookmarksAndAdblockRules() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        BookmarkDatabase db = BookmarkDatabase.getInstance(context);
        // The quoted title checks that quotes survive the export and the JSON string.
        db.insert(new HistoryItem("https://a.example/", "A \"quoted\"", ""));
        db.insert(new HistoryItem("https://b.example/", "B", "Work"));
        db.insert(new HistoryItem("https://c.example/", "C", ""));
        // A snapshot of the stored bookmarks, compared again after the import.
        List<String> before = Screens.stored(db.searchInFolder("", "", 0));
        AdBlocker source = adBlocker("one");
        source.addCustomRule("||ads.example.net^");

        Map<String, String> fields = BookmarkIo.exportData(context, source, true);
        // Removes the row with id 1, taken to be the first insert, and then adds one the export
        // never saw.
        db.deleteById(1);
        db.insert(new HistoryItem("https://local.example/", "local only", ""));
        AdBlocker target = adBlocker("two");
        assertFalse(target.shouldBlockUrl("https://ads.example.net/x.js", "https://page.example/"));
        BookmarkIo.importData(context, new JSONObject(fields).toString(), target);

        // Equality with the snapshot means the import restored the deleted row and dropped the
        // local-only one.
        assertEquals(before, Screens.stored(db.searchInFolder("", "", 0)));
        assertTrue(target.shouldBlockUrl("https://ads.example.net/x.js", "https://page.example/"));
    }
}
