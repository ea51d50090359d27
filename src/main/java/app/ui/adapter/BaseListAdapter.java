/*
 * Adapts a list to a ListView-style widget. Each row's layout comes from the registered delegates,
 * and subclasses fill rows by overriding bindView. getView inflates a layout only when no recycled
 * view is given. A fresh ViewHolder tags itself onto the new view, so a recycled view yields the
 * same holder again with only its position updated. Delegates should be added before the adapter
 * is attached: getViewTypeCount reports the delegate count, and getItemViewType asks the same
 * delegates.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ui.adapter.delegate.DelegateManager;
import ui.adapter.delegate.ItemViewDelegate;

/**
 * Base adapter to simplify the holder declaration.
 *
 */
public class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items;
    /**
     * Holds the registered row delegates; one call picks the delegate for an item and position.
     */
    private DelegateManager<T> typeSupport;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
        this.typeSupport = new DelegateManager<>();
    }

    private boolean hasDelegates() {
        return typeSupport.getDelegateCount() > 0;
    }

    /**
     * Returns this so that several delegates can be chained onto one adapter.
     */
    public BaseListAdapter<T> addItemType(ItemViewDelegate<T> delegate) {
        typeSupport.addDelegate(delegate);
        return this;
    }

    /**
     * Subclasses must override this binder.
     */
    protected void bindView(ViewHolder holder, T item, int position) {
        throw new NullPointerException();
    }

    /**
     * User may add initialization listeners to the views after creation,
     * so override this <code>hook</code> method.
     *
     * @param holder the newly generated ViewHolder
     * @param view   the created view
     */
    public void onViewHolderCreated(ViewHolder holder, View view) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so an id changes whenever items shift.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (hasDelegates()) {
            return typeSupport.getItemViewType(items.get(position), position);
        }
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The chosen delegate's getViewType is used as the layout resource to inflate, not as a
        // type index.
        int layoutId = typeSupport.getDelegate(items.get(position), position).getViewType();
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(context, convertView, parent, position);
            // Runs only for newly inflated rows, so listeners set here are attached once per view
            // rather than on every bind.
            onViewHolderCreated(holder, holder.getItemView());
        } else {
            // The ViewHolder constructor stored itself as the view's tag, so the cast returns the
            // holder made when this view was first inflated.
            holder = (ViewHolder) convertView.getTag();
            holder.position = position;
        }
        bindView(holder, getItem(position), position);

        return holder.getItemView();
    }

    @Override
    public int getViewTypeCount() {
        if (hasDelegates()) {
            return typeSupport.getDelegateCount();
        }
        return super.getViewTypeCount();
    }

}
