package app.ui.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

/**
 * ViewHolder designed for easy use
 *
 */

public class ViewHolder {

    /**
     * Store the view in the item.
     */
    private SparseArray<View> views;
    private View itemView;

    /**
     * field used by {@link BaseListAdapter}.
     */
    protected int position;

    public ViewHolder(Context context, View itemView, ViewGroup parent, int position) {
        this.itemView = itemView;
        this.views = new SparseArray<>();
        // BaseListAdapter reads this tag back when recycling, so no other code may replace it.
        this.itemView.setTag(this);
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Try got the view by the id,
     * and the view will be cached.
     *
     * @param viewId the id of view
     * @param <T>    the type of view
     * @return a {@link View} with given type.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findView(int viewId) {
        // Lookups are cached per id; an id that is not found is stored as null and searched again
        // on the next call.
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller, and a
        // missing id returns null.
        return (T) view;
    }

    /**
     * Check the view of current.
     *
     * @param viewId  id
     * @param checked check
     * @return this
     */
    public ViewHolder setChecked(int viewId, boolean checked) {
        ((Checkable) findView(viewId)).setChecked(checked);
        return this;
    }

    /**
     * Set the text of a TextView.
     *
     * @param viewId  id
     * @param content content
     * @return this
     */
    public ViewHolder setText(int viewId, String content) {
        ((TextView) findView(viewId)).setText(content);
        return this;
    }

    /**
     * Set the visibility of a view.
     *
     * @param viewId  id
     * @param visible true: visible, false: gone
     * @return this
     */
    public ViewHolder setVisible(int viewId, boolean visible) {
        // Hiding uses GONE, so the view also gives up its space.
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

}
