/*
 * Receives taps and long presses on grid cells; GridPanel calls it only for enabled items.
 */
package ui.grid;

import android.view.View;

public class GridItemListener {

    public void onItemClick(View view, GridItem item, int position) {
        throw null;
    }

    public void onItemLongClick(View view, GridItem item, int position) {
        throw null;
    }
}
