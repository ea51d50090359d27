/*
 * Shows `DialogBuilder.ListItem` entries as text rows, reusing recycled views through a holder
 * kept in each view's tag. Item ids come from each item's own index rather than its list position,
 * so click callbacks receive that index as the id. A missing item yields -1. `setBold` picks the
 * typeface for rows inflated after it is called.
 */
package com.valmeno.support.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.Ids;
import app.ui.LayoutIds;

import java.util.List;

public class ItemAdapter extends ArrayAdapter<DialogBuilder.ListItem> {
    private boolean bold = false;

    public ItemAdapter(Context context, List<DialogBuilder.ListItem> objects) {
        // Resource id 0 is passed because `getView` inflates its own row layout instead of relying
        // on the default one.
        super(context, 0, objects);
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    @Override
    public long getItemId(int position) {
        DialogBuilder.ListItem item = getItem(position);
        return item != null ? item.getIndex() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogBuilder.ListItem item = getItem(position);
        ViewHolder holder = null;
        View view = convertView;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(LayoutIds.listItem, parent, false);
            holder.text = view.findViewById(Ids.text);
            // The typeface is set only when a view is inflated. Recycled views keep theirs, so
            // call setBold before rows are first shown.
            holder.text.setTypeface(Typeface.defaultFromStyle(bold ? Typeface.BOLD : Typeface.NORMAL));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Only the text is rebound on each call; a recycled row keeps the typeface it got when
        // inflated.
        holder.text.setText(item.getText());
        return view;
    }

    private static class ViewHolder {
        public TextView text;
    }
}
