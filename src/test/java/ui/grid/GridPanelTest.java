/*
 * Robolectric tests that a GridPanel's cells follow changes to their GridItems. This holds both
 * when refreshItem redraws one position and when setItems is given the edited list again.
 */
package ui.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvevan.vrm.R;

import app.ui.Ids;
import app.ui.ResourceIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GridPanelTest
{
    /**
     * Measures and lays the grid out at 480 by 800 on every call, so the child at that index
     * exists and is bound before it is read. Then returns that cell's text view.
     */
    private static TextView cell(View grid, int index)
    {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return ((android.view.ViewGroup) grid).getChildAt(index).findViewById(Ids.grid_item);
    }

    @Test
    public void checkingAnItemOrEditingTheShownListRedrawsTheCell()
    {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.b);
        // The accent colour of theme R.style.b, which a checked cell's text is expected to use.
        int accent = ContextCompat.getColor(context, ResourceIds.accent);
        List<GridItem> items = new ArrayList<>(Arrays.asList(
                new GridItem(0, "Night", -1), new GridItem(0, "Add bookmark", -1)));
        GridPanel panel = GridPanel.create(context).setItems(items);
        View grid = panel.getView();
        // The first layout makes the cells before any item is changed.
        cell(grid, 0);

        // as the menu does when it hides
        items.get(0).setChecked(true);
        panel.refreshItem(0, items.get(0));
        assertEquals(accent, cell(grid, 0).getCurrentTextColor());

        // as the menu does when the page turns out to be bookmarked
        items.get(1).setChecked(true);
        items.get(1).setTitle("Bookmarked");
        // The same list object is passed again, after one of its items was edited in place.
        panel.setItems(items);
        TextView second = cell(grid, 1);
        assertEquals("Bookmarked", second.getText().toString());
        assertEquals(accent, second.getCurrentTextColor());
    }

    @Test
    public void anItemWhoseIconIsRemovedLosesTheShownIcon()
    {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.b);
        GridItem item = new GridItem(0, "Night", R.drawable.an);
        GridPanel panel = GridPanel.create(context).setItems(new ArrayList<>(Arrays.asList(item)));
        View grid = panel.getView();
        // Index 1 of the relative compound drawables is the top slot, where the icon is expected.
        assertNotNull(cell(grid, 0).getCompoundDrawablesRelative()[1]);

        // -1, the icon value the first test gives items without an icon, must clear the top slot
        // after refreshItem.
        item.setIconRes(-1);
        panel.refreshItem(0, item);
        assertNull(cell(grid, 0).getCompoundDrawablesRelative()[1]);
    }
}
