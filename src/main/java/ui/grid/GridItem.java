/*
 * Model for one grid cell: a title with its string resource, an optional icon, and enabled and
 * checked states. Setters record in a changed flag whether their own call altered a value, and
 * GridPanel reads that flag to decide whether to redraw a cell.
 */
package ui.grid;

import android.content.Context;

public class GridItem {

    private String title;
    private int titleRes;

    /**
     * -1 marks "no icon", and bindItem then shows no drawable.
     */
    private int iconRes = -1;
    private boolean enabled = true;
    private boolean checked = false;
    private boolean changed = false;

    public GridItem(int titleRes, String title, int iconRes) {
        setTitleRes(titleRes);
        setTitle(title);
        setIconRes(iconRes);
    }

    public static GridItem of(Context context, int titleRes, int iconRes) {
        return new GridItem(titleRes, context.getString(titleRes), iconRes);
    }

    public static GridItem ofChecked(Context context, int titleRes, int iconRes, boolean checked) {
        GridItem item = new GridItem(titleRes, context.getString(titleRes), iconRes);
        item.setChecked(checked);
        return item;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChecked(boolean checked) {
        // This overwrites the flag rather than adding to it: setChecked(true) followed by
        // setEnabled(true) on an enabled item leaves changed false.
        changed = checked != this.checked;
        this.checked = checked;
    }

    public void setIconRes(int iconRes) {
        changed = iconRes != this.iconRes;
        this.iconRes = iconRes;
    }

    public void setEnabled(boolean enabled) {
        changed = enabled != this.enabled;
        this.enabled = enabled;
    }

    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public void setTitle(String title) {
        // A null title always counts as a change, even when the old title was null too.
        changed = title == null || !title.equals(this.title);
        this.title = title;
    }

    public void clearChanged() {
        changed = false;
    }


}
