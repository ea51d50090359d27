/*
 * Holds the layout resource ids of the kit's dialog and list rows under shorter names.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * Layouts of the kit's dialogs and lists.
 */
public final class LayoutIds {
    public static final int dialogBuilder = R.layout.dialog_builder;
    public static final int listItem = R.layout.list_item;
    public static final int checkItem = R.layout.check_item;
    public static final int setting_item = R.layout.setting_item;
    public static final int grid_item = R.layout.grid_item;
}
