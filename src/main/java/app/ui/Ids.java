/*
 * Holds the view ids of the kit's layouts under shorter names. Code that finds views in those
 * layouts uses these constants.
 */
package app.ui;

import com.pelvevan.vrm.R;

/**
 * View ids of the kit's layouts (dialog_builder, list_item, check_item, setting_item, grid_item).
 */
public final class Ids {
    /**
     * title, summary and checkbox refer to the setting_ ids.
     */
    public static final int title = R.id.setting_title;
    public static final int summary = R.id.setting_summary;
    public static final int checkbox = R.id.setting_checkbox;
    public static final int text = R.id.item_text;
    public static final int checkItem = R.id.check_item;
    public static final int grid_item = R.id.grid_item;
    public static final int dialogTitle = R.id.dialog_title;
    public static final int dialogMessage = R.id.dialog_message;
    /**
     * A few names differ from their resource names: dialogContentContainer is dialog_content,
     * dialogCustomViewContainer is dialog_custom and dialogCheckBoxWrapper is dialog_checkbox_row.
     */
    public static final int dialogContentContainer = R.id.dialog_content;
    public static final int dialogList = R.id.dialog_list;
    public static final int dialogCustomViewContainer = R.id.dialog_custom;
    public static final int dialogCheckBoxText = R.id.dialog_checkbox_text;
    public static final int dialogCheckBox = R.id.dialog_checkbox;
    public static final int dialogCheckBoxWrapper = R.id.dialog_checkbox_row;
    public static final int dialogConfirm = R.id.dialog_confirm;
    public static final int dialogCancel = R.id.dialog_cancel;
    public static final int dialogNeutral = R.id.dialog_neutral;
}
