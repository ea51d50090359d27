/*
 * Edits the size, corner radius and visibility flags of the favourites design held by the shared
 * HomeViewModel, using a list of sliders and checkboxes. onCreate takes the FavoritesDesignInfo
 * from the view model scoped to the parent fragment, and onCreateView builds the RecyclerView.
 * onViewCreated turns the design's values into rows and attaches an ItemAdapter. Row ids 0 to 4
 * tie each row to one design property in the listener, which mutates the same design object and
 * hands it back with updateFavoriteDesign. Width and height sliders are offset by 24 so that
 * slider position zero stands for a stored 0.
 */
package com.pelvevan.design.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.util.DataChecker;
import app.ui.core.view.ViewBuilder;
import com.pelvevan.home.HomeViewModel;
import com.pelvevan.ui.list.CheckItem;
import com.pelvevan.ui.list.Item;
import com.pelvevan.ui.list.ItemAdapter;
import com.pelvevan.ui.list.ItemListener;
import com.pelvevan.ui.list.SeekItem;
import com.pelvevan.ui.list.SpacerItem;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import timber.log.Timber;

import java.util.List;
import java.util.Locale;

public class FavoritesDesignFragment extends BaseFragment {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private HomeViewModel viewModel;
    /**
     * The same object is edited in place and passed back to the view model after each change.
     */
    private FavoritesDesignInfo design;
    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private String formatValue(final int val, final String suffix, final String defText) {
        // Returns defText for 0 when one is given, otherwise the number plus the suffix in the US
        // locale, e.g. (48, "px", text) gives "48px".
        if (val == 0 && defText != null)
            return defText;

        return String.format(Locale.US, "%d%s", val, suffix);
    }

    private String formatPixels(final int val) {
        return formatValue(val, "px", getString(R.string.am));
    }

    private String formatPercent(final int val) {
        // Scales a 0 to 127 value to a truncated percentage, e.g. 64 gives 64 / 127 * 100 = 50.39,
        // shown as "50%"; the null defText makes 0 print as "0%".
        final int percent = (int) ((val / 127.0f) * 100.0f);
        return formatValue(percent, "%", null);
    }

    private String formatPixelsWithDefault(final int val) {
        // Produces the same text as formatPixels; the width row uses this one and the height row
        // the other.
        return formatValue(val, "px", getString(R.string.am));
    }

    private void setupRecycler(final RecyclerView rv) {
        rv.setItemAnimator(null);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    // ------------------------------------------------------------------------
    // BaseFragment overrides
    // ------------------------------------------------------------------------

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final List<Item> items = new java.util.ArrayList<>();

        // The slider shows the stored width minus 24, clamped at 0, with maximum 56, so stored
        // widths 25 to 80 map to progress 1 to 56. A stored width of 60 gives progress 36 and
        // subtitle "60px"; widths 0 to 24 give progress 0 and the am text.
        final int iconWidth = Math.max(0, design.getWidth() - 24);
        items.add(new SeekItem(0, getString(R.string.kw), formatPixelsWithDefault(
                iconWidth == 0 ? 0 : iconWidth + 24), iconWidth, 56));

        final int iconHeight = Math.max(0, design.getHeight() - 24);
        items.add(new SeekItem(1, getString(R.string.eq), formatPixels(
                iconHeight == 0 ? 0 : iconHeight + 24), iconHeight, 56));

        final int iconRadius = design.getRadius();
        Timber.d("value: %d", iconRadius);
        // Radius uses the raw stored value on a 0 to 127 scale with no offset.
        items.add(new SeekItem(2, getString(R.string.c7), formatPercent(iconRadius), iconRadius, 127));

        // Ids 3 and 4 are the ids onCheckChanged acts on.
        items.add(new CheckItem(3, getString(R.string.dc), design.isIconDisabled()));
        items.add(new CheckItem(4, getString(R.string.da), design.isLabelDisabled()));
        items.add(new SpacerItem());

        adapter = new ItemAdapter(items);
        adapter.setListener(new ItemListener() {

            @Override
            protected void onCheckChanged(final int pos, final CheckItem item) {
                // Only the two known ids count as a change; any other check row leaves the design
                // and view model untouched.
                boolean valid = false;

                switch (item.getId()) {
                    case 3:
                        design.setIconDisabled(item.isChecked());
                        valid = true;
                        break;
                    case 4:
                        design.setLabelDisabled(item.isChecked());
                        valid = true;
                        break;
                }

                if (valid) {
                    // DataChecker.set(13) runs for checkbox changes only; slider changes skip it.
                    DataChecker.getInstance().set(13);
                    viewModel.updateFavoriteDesign(design);
                }
            }

            @Override
            protected void onSeekChanged(final int pos, final SeekItem item, final boolean end) {
                final int id = item.getId();
                final int val = item.getProgress();

                switch (id) {
                    case 0: {
                        // Reverses the offset from onViewCreated: progress 36 becomes 60, while 0
                        // stays 0.
                        final int seekValue = val == 0 ? 0 : val + 24;

                        // end true only refreshes the subtitle and rebinds the row; end false
                        // writes the value to the design and pushes it to the view model.
                        if (end) {
                            final String text = formatPixelsWithDefault(seekValue);
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            design.setWidth(seekValue);
                            viewModel.updateFavoriteDesign(design);
                        }
                        break;
                    }
                    case 1: {
                        final int seekValue = val == 0 ? 0 : val + 24;

                        if (end) {
                            final String text = formatPixels(seekValue);
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            design.setHeight(seekValue);
                            viewModel.updateFavoriteDesign(design);
                        }
                        break;
                    }
                    case 2:
                        if (end) {
                            final String text = formatPercent(val);
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            // Radius is stored as the raw progress, 0 to 127.
                            design.setRadius(val);
                            viewModel.updateFavoriteDesign(design);
                        }
                        break;
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(requireParentFragment()).get(HomeViewModel.class);
        // Read once here; the listener keeps mutating this reference rather than fetching it
        // again.
        design = viewModel.getFavoriteDesign();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final RecyclerView rv = new RecyclerView(requireContext());
        final ViewBuilder<RecyclerView> builder = new ViewBuilder<>(rv);
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.apply(this::setupRecycler);
        // Stored in the field so onViewCreated can attach the adapter.
        return recyclerView = builder.build();
    }
}
