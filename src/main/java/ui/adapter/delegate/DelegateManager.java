/*
 * Holds item-view delegates keyed by the order they were added and finds the one that claims an
 * item. Lookups scan newest first, so a later match wins, and they throw when no delegate matches.
 */
package ui.adapter.delegate;

import android.util.SparseArray;

public class DelegateManager<T> {

    SparseArray<ItemViewDelegate<T>> delegates = new SparseArray<>();

    public DelegateManager<T> addDelegate(ItemViewDelegate<T> delegate) {
        // The key is the current count, so keys run 0, 1, 2; a null delegate is skipped and uses
        // no key.
        int viewType = delegates.size();
        if (delegate != null) {
            delegates.put(viewType, delegate);
        }
        return this;
    }

    public ItemViewDelegate getDelegate(T item, int position) {
        for (int i = delegates.size() - 1; i >= 0; i--) {
            ItemViewDelegate<T> delegate = delegates.valueAt(i);
            if (delegate.isForViewType(item, position)) {
                return delegate;
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate added that matches position=" + position + " in data source");
    }

    public int getDelegateCount() {
        return delegates.size();
    }

    public int getItemViewType(T item, int position) {
        for (int i = delegates.size() - 1; i >= 0; i--) {
            ItemViewDelegate<T> del = delegates.valueAt(i);
            if (del.isForViewType(item, position)) {
                // Returns the key from addDelegate, not the delegate's own getViewType().
                return delegates.keyAt(i);
            }
        }
        throw new IllegalArgumentException("No ItemViewDelegate added that matches position=" + position + " in data source");
    }
}
