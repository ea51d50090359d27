/*
 * Holds one setting row's id, title and subtitle, with three boolean states packed into a flags
 * int. The constructors differ only in their defaults. Those without a selected argument create an
 * item with no checkbox, while those with one turn the checkbox on. Every item starts enabled.
 */
package ui.list;

/**
 * 对应单个设置选项条目
 */
public class SettingItem {

    /**
     * This state is stored inverted, so a zero flags value means enabled.
     */
    private static final int FLAG_DISABLED = 0x01;
    private static final int FLAG_SELECTED = 0x01 << 1;
    /**
     * The bits 0x01, 0x02 and 0x04 do not overlap, so each state changes on its own.
     */
    private static final int FLAG_CHECKED_FLAG = 0x04;

    private int id;
    private String title, subtitle;
    private int flags;

    public SettingItem(int id, String title) {
        this(id, title, null, false, false);
    }

    public SettingItem(int id, String title, String summary) {
        this(id, title, summary, false, false);
    }

    public SettingItem(int id, String title, String summary, boolean selected) {
        this(id, title, summary, true, selected);
    }

    public SettingItem(int id, String title, boolean selected) {
        this(id, title, null, true, selected);
    }

    public SettingItem(int id, String title, String summary, boolean checkedFlag, boolean selected) {
        setId(id);
        setTitle(title);
        setSubtitle(summary);
        setCheckedFlag(checkedFlag);
        setSelected(selected);
    }

    private boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

    private void setFlag(int flag, boolean on) {
        // Example: flags 0x05 with setFlag(0x04, false) gives 0x05 & ~0x04 = 0x01.
        flags = on ? (flags | flag) : (flags & ~flag);
    }

    public int getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return hasFlag(FLAG_SELECTED);
    }

    public boolean isCheckedFlag() {
        return hasFlag(FLAG_CHECKED_FLAG);
    }

    public boolean isEnabled() {
        return !hasFlag(FLAG_DISABLED);
    }

    public void setSelected(boolean selected) {
        setFlag(FLAG_SELECTED, selected);
    }

    public void setCheckedFlag(boolean checkedFlag) {
        setFlag(FLAG_CHECKED_FLAG, checkedFlag);
    }

    public void setEnabled(boolean enabled) {
        setFlag(FLAG_DISABLED, !enabled);
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean toggleSelected() {
        // Returns the new state, for example true when an unselected item is toggled.
        boolean newSelected = !isSelected();
        setSelected(newSelected);
        return newSelected;
    }

}
