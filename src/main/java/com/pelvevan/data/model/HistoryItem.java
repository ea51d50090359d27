/*
 * Holds a url and title with a folder name, icon resource, sort order and id. Each constructor
 * fills a different subset and leaves the rest at their defaults: empty strings, 0, and order -1.
 * equals and hashCode cover id, url, title and iconRes, while compareTo orders by title alone, so
 * sorting and equality can disagree.
 */
package com.pelvevan.data.model;

import android.text.TextUtils;

public class HistoryItem implements Comparable<HistoryItem> {

    private int id = 0;

    private String url = "";

    private String title = "";

    private String folder = "";

    private int iconRes = 0;

    /**
     * Stays -1 unless set by the four-argument constructor or setOrder.
     */
    private int order = -1;

    public HistoryItem() {
    }

    public HistoryItem(String url, String title) {
        this.url = url;
        this.title = title;
    }

    public HistoryItem(String url, String title, String folder) {
        this.url = url;
        this.title = title;
        this.folder = folder;
    }

    public HistoryItem(String url, String title, String folder, int order) {
        this.url = url;
        this.title = title;
        this.folder = folder;
        this.order = order;
    }

    public HistoryItem(int id, String url, String title) {
        this.id = id;
        this.url = url;
        this.title = title;
    }

    public HistoryItem(int id, String url, String title, int iconRes) {
        this.id = id;
        this.url = url;
        this.title = title;
        this.iconRes = iconRes;
    }

    /**
     * Uses case-sensitive String.compareTo on the raw title field, so "Apple" sorts before "apple"
     * and a title set to null through setTitle throws here. Items with equal titles compare as 0
     * even when their ids or urls differ.
     */
    @Override
    public int compareTo(HistoryItem o) {
        return this.title.compareTo(o.title);
    }

    public String getFolder() {
        return folder;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || HistoryItem.class != obj.getClass()) {
            return false;
        }
        HistoryItem other = (HistoryItem) obj;
        // Compares id, iconRes, title and url; folder and order are ignored. The title and url
        // fields must be non-null here.
        return (id == other.id) && (iconRes == other.iconRes) && (title.equals(other.title)) && (url.equals(other.url));
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getOrder() {
        return order;
    }

    /**
     * Null-safe read, since setTitle(null) is allowed; compareTo, equals and hashCode still read
     * the raw field.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * Combines the same four fields as equals with the usual 31 multiplier, so equal items hash
     * alike.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + url.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + iconRes;
        return result;
    }

    public String getUrl() {
        return url == null ? "" : url;
    }

    public boolean isFolder() { return this.url != null && this.url.startsWith("folder://"); }

    public boolean isUrlEmpty() {
        return TextUtils.isEmpty(this.url);
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return "HistoryItem{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", folder='" + folder + '\'' +
                ", order=" + order +
                '}';
    }
}
