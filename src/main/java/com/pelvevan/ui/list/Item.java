/*
 * Base for ItemAdapter rows: an id, a title and an optional subtitle, plus the package-private
 * view type each subclass returns to pick its layout and holder.
 */
package com.pelvevan.ui.list;

public abstract class Item {

    private int id;

    private String title;

    private String subtitle;

    public int getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    abstract int getViewType();

    public void setId(int id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
