/*
 * Row with a title and subtitle at view type 1, which ItemAdapter maps to TextViewHolder.
 */
package com.pelvevan.ui.list;

public class TextItem extends Item {

    public TextItem(int id, String title, String subtitle) {
        setId(id);
        setTitle(title);
        setSubtitle(subtitle);
    }

    @Override
    int getViewType() {
        return 1;
    }
}
