/*
 * Content-free row at view type 8, drawn by the spacer layout.
 */
package com.pelvevan.ui.list;

public class SpacerItem extends Item {

    @Override
    int getViewType() {
        return 8;
    }
}
