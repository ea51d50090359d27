package ui.adapter.lookup;

import android.view.View;
import android.widget.AbsListView;

import app.ui.adapter.ViewHolder;

public class ListViewHolders {
    /**
     * Returns the holder of a row only while it is on screen. A negative or off-screen position
     * gives null, which callers use to mean there is nothing to rebind.
     */
    public static ViewHolder getViewHolderAt(AbsListView listView, int position) {
        if (position < 0) {
            return null;
        }

        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();

        if (position < first || position > last) {
            // requested item is not in visible range, just return null
            return null;
        } else {
            // requested item is in range
            View child = listView.getChildAt(position - first);
            return (ViewHolder) child.getTag();
        }
    }
}
