/*
 * Callbacks from ItemAdapter, each given the adapter position and the item; the empty bodies let a
 * subclass override only what it needs.
 */
package com.pelvevan.ui.list;

public class ItemListener {

    protected void onCheckChanged(int position, CheckItem check) {
    }

    protected void onSeekChanged(int position, SeekItem seek, boolean dragging) {
    }

    protected void onTextClicked(int position, TextItem text) {
    }

    protected void onToggleChanged(int position, ToggleItem toggle) {
    }
}
