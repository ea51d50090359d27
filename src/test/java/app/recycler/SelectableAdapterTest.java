/*
 * Checks SelectableAdapter inside a RecyclerView laid out at 480 by 800 pixels: taps open rows
 * outside selection mode and toggle them inside it, canSelect refuses row 1, selectAll skips
 * refused rows, and leaving the mode clears the selection. The listener fields record every
 * clicked position and the latest selection count.
 */
package app.recycler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.vrm.R;

import app.ui.adapter.SelectionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SelectableAdapterTest
{
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Starts at -1 so a test can tell the selection listener never reported.
     */
    private int count = -1;
    private RecyclerView list;
    private SelectableAdapter<String> adapter;
    /**
     * Mutable, because the last test edits this very list and passes it to setItems again.
     */
    private final List<String> items = new ArrayList<>(Arrays.asList("a", "b", "c", "d"));

    @Before
    public void setUp()
    {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.b);
        // Row 1 can't be selected, as a running download can't.
        adapter = new SelectableAdapter<String>(-1, items)
        {
            @Override
            protected void bindItem(ItemHolder holder, String item, int position)
            {
                holder.setText(ItemViews.ID_TITLE, item);
            }

            @Override
            protected boolean canSelect(int position)
            {
                return position != 1;
            }
        };
        adapter.setOnItemClickListener((view, position) -> clicks.add(position));
        adapter.setSelectionListener(new SelectionManager.SelectionListener()
        {
            @Override
            public void onSelectionCountChanged(int size)
            {
                // Only the latest count is kept, so assertions see the count after the final
                // change.
                count = size;
            }

            @Override
            public void onSelectionModeChanged(boolean selected)
            {
            }
        });
        list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(adapter);
        // The first layout creates the view holders that tap() looks up.
        layout();
    }

    /**
     * RecyclerView binds rows only during layout, so this runs after every change before rows are
     * looked up; 800 pixels is tall enough that the last test expects all five rows.
     */
    private void layout()
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private void tap(int position)
    {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Laying out again rebinds rows changed by the click before the next lookup.
        layout();
    }

    @Test
    public void inSelectionModeTapsToggleRowsInsteadOfOpeningThem()
    {
        tap(0);
        adapter.setSelectionMode(true);
        tap(3);
        tap(0);
        tap(1);
        tap(2);
        tap(2);
        // Only the tap before selection mode reaches the click listener. In selection mode rows 3
        // and 0 are selected, row 1 is refused, and row 2 is selected then deselected, leaving a
        // count of 2.
        assertEquals(Arrays.asList(0), clicks);
        assertEquals(2, count);
        assertArrayEquals(new int[]{3, 0}, adapter.getSelectedPositions(true));
    }

    @Test
    public void selectAllSkipsRefusedRowsAndLeavingTheModeClearsTheSelection()
    {
        adapter.selectAll();
        // Outside selection mode selectAll selects nothing.
        assertArrayEquals(new int[0], adapter.getSelectedPositions(true));
        adapter.setSelectionMode(true);
        adapter.selectAll();
        // All four rows except refused row 1, giving 3 positions.
        assertArrayEquals(new int[]{3, 2, 0}, adapter.getSelectedPositions(true));
        assertEquals(3, count);
        adapter.setSelectionMode(false);
        adapter.setSelectionMode(true);
        // Switching the mode off and on again leaves nothing selected.
        assertArrayEquals(new int[0], adapter.getSelectedPositions(true));
    }

    @Test
    public void theShownListEditedAndSetAgainKeepsItsRows()
    {
        items.add("e");
        adapter.setItems(items);
        layout();
        // The adapter is expected to show the added fifth row even though it gets back the list it
        // was built with.
        assertEquals(5, list.getChildCount());
    }
}
