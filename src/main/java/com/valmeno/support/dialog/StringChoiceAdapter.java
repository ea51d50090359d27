/*
 * Lists strings as centered text rows, marking chosen ones with a highlight background instead of
 * a check box. The selection is fixed by the constructor: a set of indices in multi-choice mode,
 * or a single index (-1 for none) otherwise. `getView` rebinds each row's text and highlight from
 * that state. While bound, rows are disabled and made non-focusable and non-clickable.
 */
package com.valmeno.support.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.ui.Ids;
import app.ui.LayoutIds;
import app.ui.ResourceIds;

import java.util.HashSet;
import java.util.List;

public class StringChoiceAdapter extends BaseAdapter {
    private List<String> items;
    private HashSet<Integer> checkedPositions;
    private boolean multiChoice;
    private int selectedPosition = -1;

    public StringChoiceAdapter(List<String> items, int[] selectedPositions, boolean multiChoice) {
        this.items = items;
        this.multiChoice = multiChoice;
        if (multiChoice) {
            checkedPositions = new HashSet<>();
            // Every given index is added, and duplicates collapse in the set, so {2, 2, 5} marks
            // rows 2 and 5.
            for (int pos : selectedPositions) {
                checkedPositions.add(pos);
            }
        } else {
            // Single-choice mode keeps only the first index; a null or empty array leaves -1, so
            // no row is highlighted.
            if (selectedPositions != null && selectedPositions.length > 0) {
                selectedPosition = selectedPositions[0];
            }
        }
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
        TextHolder holder;
        // A row is inflated only when no recycled view is offered; a recycled view brings its
        // `TextHolder` in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.listItem, parent, false);
            holder = new TextHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TextHolder) convertView.getTag();
        }
        bindView(holder, position);
        return convertView;
    }

    private void bindView(TextHolder holder, int index) {
        if (holder == null) {
            return;
        }
        holder.text.setEnabled(false);
        String item = items.get(index);
        holder.text.setText(item);

        boolean checked = false;
        if (multiChoice) {
            checked = checkedPositions.contains(index);
        } else {
            checked = (index == selectedPosition);
        }

        // Checked items are highlighted with a background color
        holder.text.setBackgroundColor(checked ? holder.text.getResources().getColor
                (ResourceIds.highlight) : Color.TRANSPARENT);
        holder.text.setFocusable(false);
        holder.text.setClickable(false);
    }

    private static class TextHolder {
        public TextView text;

        public TextHolder(View view) {
            text = view.findViewById(Ids.text);
            // Gravity is set once per holder, which means once per inflated view, since recycled
            // views keep it.
            text.setGravity(Gravity.CENTER);
        }
    }
}
