/*
 * Tracks which item positions are selected and whether selection mode is on, and reports changes
 * to one optional listener. The positions live in an unordered set. move remaps them when an item
 * is dragged to a new place, and getSelectedPositions turns them into an array. Only toggle and
 * the range methods report count changes. select and move change the set without any callback, and
 * setSelectionMode reports only the mode.
 */
package app.ui.adapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Centralized details manager of item selection.
 *
 */
public class SelectionManager {

    public interface SelectionListener {
        void onSelectionCountChanged(int size);

        void onSelectionModeChanged(boolean selected);
    }

    /**
     * Item positions; selectionMode is a separate flag and is not derived from this set.
     */
    private final HashSet<Integer> selected;
    private boolean selectionMode = false;
    private SelectionListener listener;

    public SelectionManager() {
        selected = new HashSet<>();
        listener = null;
    }

    public int size() {
        return selected.size();
    }

    /**
     * With reverse false the order is the set's iteration order, which is unspecified. With
     * reverse true the positions are sorted and then swapped end to end, so {2, 7, 4} becomes [7,
     * 4, 2]. Descending order suits removing items by index without shifting the ones not yet
     * removed.
     */
    public int[] getSelectedPositions(boolean reverse) {
        int size = selected.size();
        int position = 0;
        int[] selectedArray = new int[size];
        Iterator<Integer> iterator = selected.iterator();
        while (iterator.hasNext()) {
            selectedArray[position] = iterator.next();
            position++;
        }
        if (!reverse) return selectedArray;
        Arrays.sort(selectedArray);
        for (int i = 0, j = selectedArray.length - 1; i < j; i++, j--) {
            int temp = selectedArray[i];
            selectedArray[i] = selectedArray[j];
            selectedArray[j] = temp;
        }
        return selectedArray;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    public void move(int srcPos, int dstPos) {
        // Nothing to remap when no position is selected or the item stays put.
        if (srcPos == dstPos || selected.isEmpty()) return;

        int[] selectedArray = getSelectedPositions(false);
        // Shift positions in [dstPos, srcPos) up by one; srcPos moves to dstPos.
        if (srcPos > dstPos) {
            for (int i = 0; i < selectedArray.length; ++i) {
                if (selectedArray[i] >= dstPos && selectedArray[i] <= srcPos) {
                    // Example: srcPos 5, dstPos 2, selected {2, 5, 6}. 2 becomes 3, 5 becomes 2,
                    // and 6 is outside the range and stays, giving {3, 2, 6}.
                    selectedArray[i] = selectedArray[i] == srcPos ? dstPos : selectedArray[i] + 1;
                }
            }
        }
        // Shift positions in (srcPos, dstPos] down by one; srcPos moves to dstPos.
        else if (dstPos > srcPos) {
            for (int i = 0; i < selectedArray.length; ++i) {
                if (selectedArray[i] >= srcPos && selectedArray[i] <= dstPos) {
                    // Example: srcPos 1, dstPos 4, selected {1, 3, 5}. 1 becomes 4, 3 becomes 2,
                    // and 5 stays, giving {4, 2, 5}.
                    selectedArray[i] = selectedArray[i] == srcPos ? dstPos : selectedArray[i] - 1;
                }
            }
        }
        // The set is rebuilt from the remapped array. The shift within the range is one-to-one, so
        // no two positions merge.
        selected.clear();
        for (int i : selectedArray) {
            selected.add(i);
        }
    }

    /**
     * end is exclusive, so selectRange(2, 5) adds 2, 3 and 4. The listener fires even when every
     * position was already selected.
     */
    public void selectRange(int begin, int end) {
        for (int child = begin; child < end; child++) {
            selected.add(child);
        }
        if (listener != null) {
            listener.onSelectionCountChanged(size());
        }
    }

    public void deselectRange(int begin, int end) {
        for (int child = begin; child < end; child++) {
            selected.remove(child);
        }
        if (listener != null) {
            listener.onSelectionCountChanged(size());
        }
    }

    /**
     * Returns whether the position was newly added, and does not call the listener.
     */
    public boolean select(int position) {
        if (isSelected(position)) {
            return false;
        }
        selected.add(position);
        return true;
    }

    public boolean toggle(int position) {
        // The local name hides the field, so the set is reached through this.selected below.
        boolean selected = !isSelected(position);
        if (selected) {
            this.selected.add(position);
        } else {
            this.selected.remove(position);
        }
        if (listener != null) {
            listener.onSelectionCountChanged(size());
        }
        return selected;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setSelectionMode(boolean yes) {
        // Clearing removes every position, but setting true adds none; callers read isSelectionMode
        // for that state. Only the selection-mode callback fires.
        if (selectionMode == yes) return;
        selectionMode = yes;
        if (!yes) selected.clear();
        if (listener != null) listener.onSelectionModeChanged(yes);
    }

}
