/*
 * ListView adapter for SettingItem rows. Each row shows a title, an optional summary, an optional
 * checkbox and a dimmed state. Rows can be found by position or by the item's id, and a single
 * visible row can be rebound in place without notifying the whole list. Disabled items also report
 * isEnabled false to the list, so the list does not treat them as clickable.
 */
package ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import app.ui.Ids;
import app.ui.LayoutIds;
import app.ui.adapter.ViewHolder;
import ui.adapter.lookup.ListViewHolders;

import java.util.List;

public class SettingAdapter extends BaseAdapter {

    private final Context context;
    private List<SettingItem> items;

    public SettingAdapter(Context context, List<SettingItem> items) {
        this.context = context;
        this.items = items;
    }

    private void bindView(ViewHolder holder, SettingItem item, int position) {
        holder.setText(Ids.title, item.getTitle());
        holder.setText(Ids.summary, item.getSubtitle());
        // The summary is hidden when it is null or empty.
        holder.setVisible(Ids.summary, !TextUtils.isEmpty(item.getSubtitle()));
        holder.setChecked(Ids.checkbox, item.isSelected());
        // The checkbox shows only for items built with the checked flag; selected sets whether it
        // is ticked.
        holder.setVisible(Ids.checkbox, item.isCheckedFlag());
        holder.getItemView().setAlpha(item.isEnabled() ? 1.0f : 0.5f);
    }

    public int findPositionById(int id) {
        final int count = getCount();
        // A linear scan in which the first match wins for duplicate ids; it returns -1 when
        // nothing matches.
        for (int position = 0; position < count; position++) {
            SettingItem item = items.get(position);
            if (item.getId() == id)
                return position;
        }

        return -1;
    }

    @Override
    public SettingItem getItem(int position) {
        if (position < 0 || position >= items.size())
            throw new ArrayIndexOutOfBoundsException();

        return items.get(position);
    }

    public SettingItem getItemById(int id) {
        // An unknown id gives -1, which getItem rejects with ArrayIndexOutOfBoundsException.
        return getItem(findPositionById(id));
    }

    public void refreshItem(ListView listView, int position) {
        ViewHolder holder = ListViewHolders.getViewHolderAt(listView, position);
        if (holder == null)
            return;

        bindView(holder, getItem(position), position);
    }

    public void refreshItemById(ListView listView, int id) {
        // An unknown id gives -1, which the visible-holder lookup treats as not visible, so
        // nothing is redrawn.
        refreshItem(listView, findPositionById(id));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Uses the item's id as the row id, without the bounds check that getItem has.
        return items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(LayoutIds.setting_item, parent, false);
            holder = new ViewHolder(context, convertView, parent, position);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, getItem(position), position);
        return holder.getItemView();
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
