/*
 * Backs a list of check boxes for single- or multi-choice picking. The constructor seeds the
 * selection, and `attach` installs the adapter and a click listener. Each click then toggles the
 * state and rebinds only the rows still on screen, through `holderAt` and `refreshItem`. In
 * multi-choice mode the checked indices live in a set; in single-choice mode one index is kept,
 * with -1 meaning none. `getCheckedPositions` reads the result back, sorted in multi-choice mode.
 */
package com.valmeno.support.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import app.ui.Ids;
import app.ui.LayoutIds;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CheckableListAdapter extends BaseAdapter {
    private List<String> items;
    /**
     * Used only in multi-choice mode and null otherwise, so every read of it is guarded by
     * `multiChoice`.
     */
    private HashSet<Integer> checkedPositions;
    private boolean multiChoice;
    /**
     * Single-choice index; -1 means nothing is selected, and `getCheckedPositions` then returns
     * {-1}.
     */
    private int selectedPosition = -1;

    public CheckableListAdapter(List<String> items, int[] selectedPositions, boolean
            multiChoice) {
        this.items = items;
        this.multiChoice = multiChoice;
        if (multiChoice) {
            checkedPositions = new HashSet<>();
            if (selectedPositions != null) {
                for (int pos : selectedPositions) {
                    checkedPositions.add(pos);
                }
            }
        } else {
            // Single-choice mode uses only the first entry, so {4, 7} selects row 4; a null or
            // empty array leaves -1.
            if (selectedPositions != null && selectedPositions.length > 0) {
                selectedPosition = selectedPositions[0];
            }
        }
    }

    // Returns the holder of the item only if it is currently visible
    public static CheckHolder holderAt(AbsListView listView, int position) {
        int firstIndex = listView.getFirstVisiblePosition();
        int lastIndex = listView.getLastVisiblePosition();
        if (position < firstIndex || position > lastIndex) {
            return null;
        }
        // Child views are indexed from the first visible row, so with rows 10 to 15 on screen,
        // position 12 is child 2. The tag is the `CheckHolder` set in `getView`.
        return (CheckHolder) listView.getChildAt(position - firstIndex).getTag();
    }

    private void toggle(AbsListView listView, int index) {
        if (multiChoice) {
            if (checkedPositions.contains(index)) {
                checkedPositions.remove(index);
            } else {
                checkedPositions.add(index);
            }
        } else {
            int old = selectedPosition;
            // Tapping the row that is already selected keeps it selected rather than clearing it.
            if (index == old) {
                return;
            }

            selectedPosition = index;
            // The previous row is rebound so its box unchecks. When old is -1 it lies before the
            // first visible row, so `holderAt` returns null and nothing is rebound.
            refreshItem(listView, old);
        }
        refreshItem(listView, index);
    }

    private void bindView(CheckHolder holder, int index) {
        if (holder == null) {
            return;
        }
        holder.checkBox.setEnabled(false);
        String item = items.get(index);
        holder.checkBox.setText(item);
        if (multiChoice) {
            holder.checkBox.setChecked(checkedPositions.contains(index));
        } else {
            holder.checkBox.setChecked(index == selectedPosition);
        }
        // Focus and clicks are left to the row, so the list's item click listener fires and
        // `toggle` drives the checked state instead of the box itself.
        holder.checkBox.setFocusable(false);
        holder.checkBox.setClickable(false);
    }

    public void attach(final AbsListView listView, final AdapterView.OnItemClickListener clickListener) {
        listView.setAdapter(this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // State is toggled before the caller's listener runs, so that listener already
                // sees the new selection through `getCheckedPositions`.
                toggle(listView, position);
                if (clickListener != null) {
                    clickListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CheckHolder holder = null;
        View view = convertView;
        // Only freshly inflated rows get a new holder; recycled rows reuse the one in their tag,
        // which `holderAt` also reads.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.checkItem, parent,
                    false);
            holder = new CheckHolder(view);
            view.setTag(holder);
        } else {
            holder = (CheckHolder) view.getTag();
        }
        bindView(holder, position);
        return view;
    }

    public int[] getCheckedPositions() {
        if (multiChoice) {
            int[] checked = new int[checkedPositions.size()];

            int k = 0;
            for (int v : checkedPositions) {
                checked[k++] = v;
            }
            // `HashSet` order is unspecified, so the indices are sorted ascending; for example {5,
            // 1, 3} becomes [1, 3, 5].
            Arrays.sort(checked);
            return checked;
        }
        return new int[]{selectedPosition};
    }

    public boolean isMultiChoice() {
        return multiChoice;
    }

    /**
     * Rows off screen are skipped; `getView` binds them again with the current state when they
     * scroll into view.
     */
    public void refreshItem(AbsListView listView, int index) {
        CheckHolder holder = holderAt(listView, index);
        if (holder != null) {
            bindView(holder, index);
        }
    }

    private static class CheckHolder {
        public CheckBox checkBox;

        public CheckHolder(View view) {
            checkBox = view.findViewById(Ids.checkItem);
        }
    }
}
