/*
 * Row with a title and a checked flag; view type 4 makes ItemAdapter show it with CheckViewHolder,
 * and a row tap flips the flag.
 */
package com.pelvevan.ui.list;

public class CheckItem extends Item {

    private boolean checked;

    public CheckItem(int id, String title, boolean checked) {
        setId(id);
        setTitle(title);
        setChecked(checked);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    int getViewType() {
        return 4;
    }
}
