/*
 * Builds a ListView whose SettingAdapter reads the builder's own items list, so setItems refills
 * that list in place and tells the adapter. setItems may come before or after build, because the
 * adapter reads the same list; getView is null until build runs. A tap on a toggle row flips it
 * and redraws only that row before the listener is called.
 */
package app.core.ui.menu;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.pelvevan.vrm.R;

import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain settings-style list of {@link ListEntry} rows (a ListView over SettingAdapter).
 */
public class ListBuilder {

    public interface OnItemClickListener {
        void onItemClick(ListEntry item, int position);
    }

    private final Context context;
    /**
     * The adapter gets this very list, so clearing and refilling it here is what changes the rows
     * it shows.
     */
    private final List<SettingItem> items = new ArrayList<>();
    private OnItemClickListener listener;
    private SettingAdapter adapter;
    private ListView listView;

    private ListBuilder(Context context) {
        this.context = context;
    }

    public static ListBuilder create(Context context) {
        return new ListBuilder(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public View build() {
        listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.setDividerHeight(0);
        listView.setSelector(R.drawable.list_selector);
        adapter = new SettingAdapter(context, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The cast holds because setItems only ever adds ListEntry rows.
            ListEntry entry = (ListEntry) items.get(position);
            // A toggle row flips before the listener reads it.
            if (entry.isCheckedFlag()) {
                entry.toggleSelected();
                // Only the tapped row is redrawn, not the whole list.
                adapter.refreshItem(listView, position);
            }
            if (listener != null) listener.onItemClick(entry, position);
        });
        return listView;
    }

    public View getView() {
        return listView;
    }

    /**
     * Shows these rows; the caller may hand in the same (changed) list again.
     */
    public void setItems(List<ListEntry> entries) {
        // items is the builder's own list, so clearing it leaves the caller's list intact even
        // when the same list is passed in again.
        items.clear();
        items.addAll(entries);
        // Before build there is no adapter yet; build reads the filled list when it makes one.
        if (adapter != null) adapter.notifyDataSetChanged();
    }
}
