/*
 * Serializes the bookmark database to HTML. exportToFile picks a backup directory and opens a file
 * there, then hands the stream to exportToStream. exportToStream writes the header, the root
 * bookmarks, one block per folder and the closing tag, and reports success as 1 or 0. writeItems
 * emits one DT line per bookmark at the indent it is given, four spaces at the root and eight
 * inside a folder.
 */
package com.pelvevan.data.backup;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.FileUtils;

import timber.log.Timber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the bookmarks as a Netscape bookmark file, the HTML that browsers export and import:
 * the bookmarks without a folder first, then one H3 block per folder.
 */
public class HtmlBookmarks {

    /**
     * Both url and title pass through htmlEncode, so a title holding < or a url holding a double
     * quote cannot end the attribute or tag early.
     */
    private static void writeItems(Writer out, List<HistoryItem> items, String indent) throws java.io.IOException {
        for (HistoryItem item : items) {
            out.write(indent + "<DT><A HREF=\"" + TextUtils.htmlEncode(item.getUrl()) + "\">"
                    + TextUtils.htmlEncode(item.getTitle()) + "</A>\n");
        }
    }

    /**
     * Returns 1 when written, 0 on failure. The stream is closed.
     */
    public static Integer exportToStream(Context context, OutputStream stream) {
        BookmarkDatabase db = BookmarkDatabase.getInstance(context);
        // Closing the writer at the end of the try also closes the caller's stream, on success and
        // on failure alike. The UTF-8 encoding matches the charset the META line declares.
        try (Writer out = new OutputStreamWriter(stream, StandardCharsets.UTF_8)) {
            out.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n"
                    + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n"
                    + "<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
            writeItems(out, db.getFolderItems("", false), "    ");
            for (String folder : db.getFolderNames()) {
                out.write("    <DT><H3>" + TextUtils.htmlEncode(folder) + "</H3>\n    <DL><p>\n");
                writeItems(out, db.getFolderItems(folder, false), "        ");
                out.write("    </DL><p>\n");
            }
            out.write("</DL><p>\n");
            return 1;
        } catch (Exception e) {
            Timber.e(e);
            return 0;
        }
    }

    /**
     * Writes baseName.html into the backup folder; returns the status and the file's path.
     */
    public static Pair<Integer, String> exportToFile(Context context, String baseName) {
        try {
            // Above Android 9 the file goes to the app's external "backup" directory; on Android 9
            // and below it goes to FileUtils.getBackupDir.
            String dir = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ? FileUtils.getExternalDir(context, "backup")
                    : FileUtils.getBackupDir(context);
            File file = new File(dir, baseName + ".html");
            Integer status = exportToStream(context, new FileOutputStream(file));
            // The path is null when writing failed, so callers can test either half of the pair. A
            // failure to open the file is caught below and gives the same (0, null).
            return new Pair<>(status, status == 0 ? null : file.getAbsolutePath());
        } catch (Exception e) {
            Timber.e(e);
            return new Pair<>(0, null);
        }
    }
}
