/*
 * Turns a bookmark-export HTML document into HistoryItem entries. One regex walks the text and
 * finds H3 headings, A links, and DL open and close tags, in document order. A stack of folder
 * names tracks nesting. A heading's name waits in pending until the next DL opening pushes it, and
 * each DL closing pops a name. Each link with a double-quoted HREF becomes an item carrying its
 * unescaped URL, its title and the folder on top of the stack.
 */
package com.pelvevan.data.io;

import com.pelvevan.data.model.HistoryItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Netscape bookmark file (what browsers export). A bookmark takes the name of the
 * innermost folder around it; those outside any folder get "".
 */
public class BookmarkImporter {

    /**
     * Group 1 is the tag name, group 2 its attributes and group 3 the text up to the matching
     * close tag. That text match is reluctant and, with DOTALL, may span lines. Otherwise group 4
     * is "/" for a closing DL or "" for an opening one.
     */
    private static final Pattern TAG = Pattern.compile(
            "<(H3|A)\\b([^>]*)>(.*?)</\\1\\s*>|<(/?)DL\\b[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Only double-quoted values are captured. A link whose HREF is single-quoted or unquoted finds
     * no match and is skipped.
     */
    private static final Pattern HREF = Pattern.compile("HREF\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Inner tags are stripped before entities are decoded, so an escaped "&lt;b&gt;" survives as
     * text. &amp; goes last, so "&amp;lt;" yields "&lt;" rather than "<".
     */
    static String unescape(String text) {
        return text.replaceAll("<[^>]*>", "").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /**
     * The stream is read whole and closed.
     */
    public static List<HistoryItem> parse(InputStream stream) throws IOException {
        // The whole stream is buffered and then decoded as UTF-8. The loop ends when read returns
        // -1 at end of stream.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = stream) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        List<HistoryItem> items = new ArrayList<>();
        Deque<String> folders = new ArrayDeque<>();
        // Holds the name of the last H3 not yet claimed by a DL. A later H3 before any DL replaces
        // it.
        String pending = null;
        Matcher m = TAG.matcher(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        while (m.find()) {
            // Read before the tag is handled, so a link gets the innermost folder open at that
            // point.
            String folder = folders.isEmpty() ? "" : folders.peek();
            if ("/".equals(m.group(4))) {
                // Pops the innermost folder. poll on an empty deque returns null, so an extra
                // closing tag does no harm.
                folders.poll();
            } else if (m.group(4) != null) {
                // A DL with no heading before it repeats the current folder. Its closing tag then
                // pops that copy and keeps pushes and pops balanced.
                folders.push(pending != null ? pending : folder);
                pending = null;
            } else if (m.group(1).equalsIgnoreCase("H3")) {
                pending = unescape(m.group(3));
            } else {
                Matcher href = HREF.matcher(m.group(2));
                if (href.find()) {
                    items.add(new HistoryItem(unescape(href.group(1)), unescape(m.group(3)), folder));
                }
            }
        }
        return items;
    }
}
