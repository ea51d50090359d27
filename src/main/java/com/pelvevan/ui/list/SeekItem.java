/*
 * Row holding a progress value and its maximum, shown with a SeekBar at view type 2.
 */
package com.pelvevan.ui.list;

public class SeekItem extends Item {

    private int progress;

    private int max;

    public SeekItem(int id, String title, String subtitle, int progress, int max) {
        setId(id);
        setTitle(title);
        setSubtitle(subtitle);
        setMax(max);
        // Max is set first because setProgress caps at the current max, which starts at 0.
        setProgress(progress);
    }

    public int getMax() {
        return max;
    }

    public int getProgress() {
        return progress;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setProgress(int progress) {
        // Caps only from above: progress 150 with max 100 stores 100.
        this.progress = Math.min(getMax(), progress);
    }

    @Override
    int getViewType() {
        return 2;
    }
}
