/*
 * Keeps an in-memory list of script pointers and answers which stored scripts apply to a page URL.
 * reloadPointers reads the disabled ids from settings, gets pointers from the repository on an io
 * thread and swaps in the whole list. Until the first reload finishes the list is empty, so every
 * lookup returns null. findScriptsForUrl tests each pointer's includes in order and passes the
 * matched ids to the repository to get their sources.
 */
package com.pelvevan.userscript;

import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.file.IntentUtils;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptPointerManager {
    private final BookmarkDatabase repository;
    // Replaced whole by setPointers on an io thread while pages are matched against it.
    private volatile List<ScriptPointer> pointers;
    private final AppConfig settings;

    public ScriptPointerManager(BookmarkDatabase repository, AppConfig settings) {
        this.repository = repository;
        this.settings = settings;
        this.pointers = new ArrayList<>();
    }

    /**
     * Finds the scripts whose include patterns match the url.
     *
     * @param url page url
     * @return the repository's result for the matched script ids, or null if none match
     */
    public String findScriptsForUrl(String url) {
        // Reads the volatile field once, so one lookup sees a single list even if a reload swaps
        // it meanwhile.
        List<ScriptPointer> pointers = this.pointers;
        String sources = null;
        if (url != null && !url.isEmpty() && !pointers.isEmpty()) {
            String host = IntentUtils.getHost(url, false);
            // Sized to the pointer count; the break below adds each pointer at most once, so pos
            // cannot exceed it.
            int[] scriptIds = new int[pointers.size()];
            int pos = 0;
            for (ScriptPointer pointer : pointers) {
                String[] includes = pointer.getInclude();
                for (String item : includes) {
                    if (item == null || item.isEmpty()) {
                        continue;
                    }
                    // An include matches if it is "*", equals the host exactly, or matches the URL
                    // as a case-sensitive substring glob.
                    if (!("*".equals(item) || item.equals(host) || matchesPattern(item, url))) {
                        continue;
                    }
                    Timber.d("match script, match: %s, url: %s", item, url);
                    scriptIds[pos] = pointer.getId();
                    ++pos;
                    break;
                }
            }
            Timber.d("match result: %s", Arrays.toString(Arrays.copyOf(scriptIds, pos)));
            if (pos != 0) {
                sources = repository.getScriptSources(Arrays.copyOf(scriptIds, pos));
            }
        }
        return sources;
    }

    public void reloadPointers() {
        Single.fromCallable(settings::getDisabledIds)
                .map(repository::getScriptPointers)
                .subscribeOn(Schedulers.io())
                .subscribe(this::setPointers, Timber::e);
    }

    private void setPointers(List<ScriptPointer> list) {
        pointers = new ArrayList<>(list);
        Timber.d("load all pointers: %s", pointers);
    }

    private boolean matchesPattern(String match, String url) {
        if (match == null || match.isEmpty()) {
            return false;
        }
        if (match.charAt(0) != '*') {
            match = "*" + match;
        }
        if (match.charAt(match.length() - 1) != '*') {
            match = match + "*";
        }
        return matchesGlob(match, url);
    }

    /**
     * Wildcard match in which '*' covers any run of characters, empty included, and every other
     * character must match exactly. On a mismatch it backtracks to the last '*' and lets it absorb
     * one more URL character. Trace of "*b*" against "abc": the first '*' takes "a", 'b' matches,
     * and the last '*' takes "c", so the result is true.
     */
    private static boolean matchesGlob(String glob, String url) {
        // two pointers
        int globIndex = 0, urlIndex = 0;
        // globStar: last position of '*' in glob
        // urlStar: last position of url matched by '*' in glob
        int globStar = -1, urlStar = -1;
        int globLength = glob.length(), urlLength = url.length();

        while (urlIndex < urlLength) {
            if (globIndex < globLength && glob.charAt(globIndex) == url.charAt(urlIndex)) {
                globIndex++;
                urlIndex++;
            } else if (globIndex < globLength && glob.charAt(globIndex) == '*') {
                urlStar = urlIndex;
                globStar = globIndex;
                globIndex++;
            } else if (globStar != -1) {
                globIndex = globStar + 1;
                urlStar++;
                urlIndex = urlStar;
            } else {
                return false;
            }
        }

        // Trailing stars can match nothing, so they are skipped before checking that the whole
        // glob was used.
        while (globIndex < globLength && glob.charAt(globIndex) == '*') {
            globIndex++;
        }

        return globIndex == globLength;
    }
}
