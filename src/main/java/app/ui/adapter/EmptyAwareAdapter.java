/*
 * Shows every item with one fixed layout and tells a listener when the list turns empty or
 * non-empty. Every notifyDataSetChanged, including the one setItems makes, re-checks getCount and
 * calls the listener only when the answer differs from the stored flag. Setting a listener pushes
 * the current state to it right away.
 */
package app.ui.adapter;

import android.content.Context;

import java.util.List;

import ui.adapter.delegate.ItemViewDelegate;

/**
 * Base adapter with an indicator of if the data is empty.
 */
public abstract class EmptyAwareAdapter<T> extends BaseListAdapter<T> {

    public interface OnEmptyChangeListener {
        void onEmptyChanged(boolean isEmpty);
    }

    /**
     * Starts false, so an adapter created with an empty list reports nothing until a notify or a
     * listener is set.
     */
    private boolean isEmpty = false;
    private OnEmptyChangeListener listener;

    public EmptyAwareAdapter(Context context, int singleLayoutId, List<T> items) {
        super(context, items);
        // A single delegate that matches every item, so each row inflates singleLayoutId and the
        // view type count is one.
        addItemType(new ItemViewDelegate<T>() {
            @Override
            public int getViewType() {
                return singleLayoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                return true;
            }
        });
    }

    private void setEmpty(boolean empty) {
        isEmpty = empty;
        if (listener != null) listener.onEmptyChanged(empty);
    }

    /**
     * Fires only on a change. For example, going from 3 items to 0 calls the listener with true
     * once, and a second notify with 0 items calls nothing.
     */
    public void updateEmptyState() {
        boolean empty = getCount() == 0;
        if (isEmpty != empty) {
            setEmpty(empty);
        }
    }

    /**
     * The inner list instance will be refreshed.
     *
     * @param items items
     */
    public void setItems(List<T> items) {
        // Replaces the reference without copying, so later changes to the caller's list show up
        // after the next notify.
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Set a {@link OnEmptyChangeListener} listener.
     *
     * @param listener the listener
     */
    public void setOnEmptyChangeListener(OnEmptyChangeListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Here isEmpty() is the inherited adapter method, which returns getCount() == 0, not
            // the field. The new listener therefore gets the real state at once, and the field is
            // brought in line with it.
            setEmpty(isEmpty());
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateEmptyState();
    }

}
