package app.core.ui.menu;

import android.content.Context;

import ui.list.SettingItem;

/**
 * A row of a {@link ListBuilder} list. Its id is the string resource of its title.
 */
public class ListEntry extends SettingItem {

    private ListEntry(Context context, int titleRes, String subtitle) {
        super(titleRes, context.getString(titleRes), subtitle);
    }

    private ListEntry(Context context, int titleRes, boolean on) {
        super(titleRes, context.getString(titleRes), on);
    }

    public static ListEntry create(Context context, int titleRes) {
        return new ListEntry(context, titleRes, null);
    }

    public static ListEntry createWithSubtitle(Context context, int titleRes, int subtitleRes) {
        return new ListEntry(context, titleRes, context.getString(subtitleRes));
    }

    /**
     * The value (e.g. the chosen option) is shown as the subtitle.
     */
    public static ListEntry createWithValue(Context context, int titleRes, String value) {
        return new ListEntry(context, titleRes, value);
    }

    /**
     * A row with a check box; a tap flips it before the list's listener runs.
     */
    public static ListEntry createToggle(Context context, int titleRes, boolean on) {
        return new ListEntry(context, titleRes, on);
    }
}
