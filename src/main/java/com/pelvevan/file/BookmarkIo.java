package com.pelvevan.file;

import android.content.Context;

import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.adblock.AdBlocker;

import timber.log.Timber;

/**
 * The sync data. exportData gives the form fields to upload: "bookmark", a JSON array of
 * [title, url, folder] in each folder's order, and "adblock", AdBlocker.toJson(). The server hands
 * the fields back as one JSON object, which importData reads: its bookmarks replace the local
 * ones and its ad-block rules are merged in.
 */
public class BookmarkIo {

    public static Map<String, String> exportData(Context context, AdBlocker adBlocker, boolean withAdblock) {
        JSONArray bookmarks = new JSONArray();
        // an empty search text matches every bookmark of every folder
        for (HistoryItem item : BookmarkDatabase.getInstance(context).searchInFolder("", "", 0)) {
            bookmarks.put(new JSONArray().put(item.getTitle()).put(item.getUrl()).put(item.getFolder()));
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("bookmark", bookmarks.toString());
        if (withAdblock) {
            fields.put("adblock", adBlocker.toJson().toString());
        }
        return fields;
    }

    public static void importData(Context context, String data, AdBlocker adBlocker) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has("bookmark")) {
                JSONArray bookmarks = new JSONArray(json.getString("bookmark"));
                List<HistoryItem> items = new ArrayList<>();
                for (int i = 0; i < bookmarks.length(); i++) {
                    JSONArray b = bookmarks.getJSONArray(i);
                    items.add(new HistoryItem(b.getString(1), b.getString(0), b.getString(2)));
                }
                BookmarkDatabase.getInstance(context).replaceBookmarks(items);
            }
            if (json.has("adblock")) {
                adBlocker.importJson(json.getString("adblock"));
            }
        } catch (JSONException e) {
            Timber.e(e);
        }
    }
}
