/*
 * Builds a five-column GridView over a list of GridItem cells and draws each cell from its state.
 * The view is created lazily on the first getView(), which reads fullHeight and the current items
 * at that point, so setItems and setItemClickListener may be called before or after it. A tap
 * reaches the listener only for an enabled item. The tapped cell is then redrawn only if its
 * changed flag is set, and each bind clears that flag.
 */
package ui.grid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.valmeno.support.widget.ImageTextView;

import app.ui.Ids;
import app.ui.LayoutIds;
import app.ui.ResourceIds;
import app.ui.ResourceIdsExtra;
import app.ui.ThemeAttrs;
import app.ui.adapter.EmptyAwareAdapter;
import app.ui.adapter.ViewHolder;
import app.ui.util2.ChoiceUtils;
import ui.adapter.lookup.ListViewHolders;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid View 管理板面
 */
public class GridPanel {

    private final Context context;
    private GridView gridView;
    private EmptyAwareAdapter<GridItem> adapter;
    private GridItemListener itemClickListener;
    private boolean fullHeight;

    private List<GridItem> items = new ArrayList<>();

    private GridPanel(Context context) {
        this.context = context;
    }

    private void createGridView() {
        gridView = new GridView(new ContextThemeWrapper(context, ResourceIdsExtra.grid_theme));
        gridView.setId(79);
        gridView.setNumColumns(5);
        gridView.setSelector(android.R.color.transparent);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        // Every row bind goes through bindItem, which also clears the item's changed flag.
        adapter = new EmptyAwareAdapter<GridItem>(context, LayoutIds.grid_item, items) {
            @Override
            protected void bindView(ViewHolder holder, GridItem item, int position) {
                GridPanel.this.bindItem(holder, item);
            }
        };
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GridItem item = adapter.getItem(position);
                if (item.isEnabled() && itemClickListener != null) {
                    itemClickListener.onItemClick(view, item, position);
                }
                // This runs even for disabled items or when there is no listener, but it redraws
                // only when the item's changed flag is still set.
                refreshItem(position, item);
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GridItem item = adapter.getItem(position);
                if (item.isEnabled() && itemClickListener != null) {
                    itemClickListener.onItemLongClick(view, item, position);
                }
                // The long press is always consumed, so no normal click follows it, even when no
                // listener was called.
                return true;
            }
        });
    }

    public static GridPanel create(Context context) {
        return new GridPanel(context);
    }

    private void bindItem(ViewHolder holder, GridItem item) {
        // getViewHolderAt returns null for a cell outside the visible range, so refreshing an
        // off-screen item does nothing.
        if (holder == null || item == null) {
            return;
        }

        ImageTextView itemView = holder.findView(Ids.grid_item);

        itemView.setText(item.getTitle());
        Drawable drawable = null;

        int drawableRes = item.getIconRes();
        // Without a drawable, the compound drawables are cleared so a recycled cell shows no
        // leftover icon.
        if (drawableRes != -1) {
            drawable = ContextCompat.getDrawable(context, drawableRes);
        }

        if (drawable != null) {
            // Checked items use the accent color for both icon and text; other items take the
            // theme's iconTint and textColor attributes.
            int color = item.isChecked()
                    ? ContextCompat.getColor(context, ResourceIds.accent)
                    : ChoiceUtils.resolveColor(context, ThemeAttrs.iconTint);
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView, null, drawable, null, null);
            itemView.setDrawableTint(color);
        } else {
            TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView, null, null, null, null);
        }
        itemView.setTextColor(item.isChecked()
                ? ContextCompat.getColor(context, ResourceIds.accent)
                : ChoiceUtils.resolveColor(context, ThemeAttrs.textColor));
        itemView.setEnabled(item.isEnabled());
        // Disabled items are drawn half transparent and their views are disabled.
        itemView.setAlpha(item.isEnabled() ? 1.0f : 0.5f);
        // Because the flag is cleared after binding, a later refreshItem redraws only if a setter
        // reports a change again.
        item.clearChanged();
    }

    public GridPanel setItems(List<GridItem> items) {
        // Only the list's identity is compared. The same instance again, edited in place, is
        // redrawn without being set again.
        if (this.items != items) {
            this.items = items;
            if (adapter != null) {
                adapter.setItems(items);
            }
        } else if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return this;
    }

    public GridPanel setItemClickListener(GridItemListener itemOnClickListener) {
        this.itemClickListener = itemOnClickListener;
        return this;
    }

    public void refreshItem(int position, GridItem item) {
        if (item.isChanged()) {
            // getView() must have run first, since gridView is passed straight to the
            // visible-holder lookup.
            bindItem(ListViewHolders.getViewHolderAt(gridView, position), item);
        }
    }

    public View getView() {
        if (gridView == null) {
            createGridView();
        }
        return gridView;
    }
}
