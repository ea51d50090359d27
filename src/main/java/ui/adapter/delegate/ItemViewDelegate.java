/*
 * A delegate implements this to claim items and report a view type.
 */
package ui.adapter.delegate;

public interface ItemViewDelegate<T> {

    int getViewType();

    boolean isForViewType(T item, int position);

}
