/*
 * Round-trips bookmarks through HtmlBookmarks.exportToStream and BookmarkImporter.parse, writing
 * into a byte array and reading it straight back. Titles, URLs and folder names hold ampersands,
 * quotes, apostrophes and angle brackets, and every one must return unchanged and in its own
 * folder. The export's result is expected to be 1, and the parsed items are compared as
 * "folder|title|url" strings, root items with an empty folder first.
 */
package com.pelvevan.data.backup;

import static org.junit.Assert.assertEquals;

import com.pelvevan.adblock.Screens;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.io.BookmarkImporter;
import com.pelvevan.data.model.HistoryItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HtmlBookmarksTest
{
    @Test
    public void anExportIsReadBackWholeByTheImport() throws Exception
    {
        BookmarkDatabase db = BookmarkDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.insert(new HistoryItem("https://a.example/?q=1&r=<2>", "Tom & \"Jerry\" <it's>", ""));
        db.insert(new HistoryItem("https://b.example/", "B", "Dev <tools>"));
        db.insert(new HistoryItem("https://c.example/", "C", "Dev <tools>"));
        db.insert(new HistoryItem("https://d.example/", "D", "Reading"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        assertEquals(1, (int) HtmlBookmarks.exportToStream(RuntimeEnvironment.getApplication(), out));
        List<HistoryItem> read = BookmarkImporter.parse(new ByteArrayInputStream(out.toByteArray()));

        assertEquals(List.of("|Tom & \"Jerry\" <it's>|https://a.example/?q=1&r=<2>",
                "Dev <tools>|B|https://b.example/", "Dev <tools>|C|https://c.example/",
                "Reading|D|https://d.example/"), Screens.stored(read));
    }
}
