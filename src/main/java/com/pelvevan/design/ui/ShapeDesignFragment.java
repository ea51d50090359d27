/*
 * Lets the user edit shape styling through sliders and a switch, and stores the result in a view
 * model shared through the parent fragment. onCreate loads a ShapeDesignInfo from that view model.
 * onViewCreated builds one slider per packed field, with a maximum equal to that field's largest
 * value, plus a check row for the line bit. While a slider moves under the user's hand, only its
 * subtitle is refreshed. The packed field is written and the object sent to the view model only on
 * seek events where fromUser is false.
 */
package com.pelvevan.design.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.home.HomeViewModel;
import com.pelvevan.ui.list.CheckItem;
import com.pelvevan.ui.list.Item;
import com.pelvevan.ui.list.ItemAdapter;
import com.pelvevan.ui.list.ItemListener;
import com.pelvevan.ui.list.SeekItem;
import com.pelvevan.ui.list.SpacerItem;
import com.pelvevan.design.model.ShapeDesignInfo;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import app.ui.core.view.ViewBuilder;
import app.ui.core.view.ViewCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ShapeDesignFragment extends BaseFragment {

    private RecyclerView recyclerView;
    private ItemAdapter adapter;

    private HomeViewModel viewModel;
    private ShapeDesignInfo designInfo;

    /**
     * Maps the 0-127 field range to a whole percent, truncated. For example, 64 gives 64 / 127 *
     * 100 = 50.39, which shows as "50%", and 127 shows as "100%".
     */
    private String formatPercent(int factor) {
        float percent = factor / 127.0F * 100.0F;
        return String.format(Locale.US, "%d%%", (int) percent);
    }

    /**
     * For example, 3 shows as "3px". Only the stroke width row uses this format.
     */
    private String formatPixels(int factor) {
        return String.format(Locale.US, "%dpx", factor);
    }

    private void setupRecyclerView(RecyclerView view) {
        // With no item animator, notifyItemChanged redraws a row in place without a change animation.
        view.setItemAnimator(null);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        view.setHasFixedSize(true);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Relies on designInfo from onCreate and recyclerView from onCreateView already being set.
        List<Item> items = new ArrayList<>();

        // Item ids: 0 stroke width, 1 stroke opacity, 2 radius, 3 opacity, 4 line switch
        int radius = this.designInfo.getRadius();
        // A maximum of 127 matches the 7-bit field, so the radius setter's upper check is never
        // exceeded by the slider.
        items.add(new SeekItem(2, this.getString(R.string.c7), formatPercent(radius), radius, 127));

        int backgroundOpacity = this.designInfo.getOpacity();
        items.add(new SeekItem(3, this.getString(R.string.gq), formatPercent(backgroundOpacity), backgroundOpacity, 127));

        int strokeWidth = this.designInfo.getStrokeWidth();
        // A maximum of 7 matches the 3-bit stroke width field.
        items.add(new SeekItem(0, this.getString(R.string.jd), formatPixels(strokeWidth), strokeWidth, 7));

        int strokeOpacity = this.designInfo.getStrokeOpacity();
        items.add(new SeekItem(1, this.getString(R.string.jc), formatPercent(strokeOpacity), strokeOpacity, 127));

        items.add(new CheckItem(4, this.getString(R.string.kl), this.designInfo.isUsingLine()));
        items.add(new SpacerItem());

        // The adapter is also kept in a field so the seek handler can refresh a single row.
        ItemAdapter adapter = this.adapter = new ItemAdapter(items);
        adapter.setListener(new ItemListener() {

            @Override
            protected void onCheckChanged(int position, CheckItem item) {
                if (item.getId() == 4) {
                    designInfo.setUsingLine(item.isChecked());
                    // Only id 4 is handled. Other check rows do nothing.
                    viewModel.updateSearchBarDesign(designInfo);
                }
            }

            @Override
            protected void onSeekChanged(int position, SeekItem item, boolean fromUser) {
                int itemId = item.getId();
                int progress = item.getProgress();
                // During a user drag, only the label is updated and the method returns early, so
                // the model is not touched on each step.
                if (fromUser) {
                    item.setSubtitle(itemId == 0 ? formatPixels(progress) : formatPercent(progress));
                    // Redraws just this row so its new subtitle shows.
                    ShapeDesignFragment.this.adapter.notifyItemChanged(position);
                    return;
                }
                // Unknown ids return before the update call, so only the four slider ids push to
                // the view model.
                switch (itemId) {
                    case 2:
                        designInfo.setRadius(progress);
                        break;
                    case 3:
                        designInfo.setOpacity(progress);
                        break;
                    case 0:
                        designInfo.setStrokeWidth(progress);
                        break;
                    case 1:
                        designInfo.setStrokeOpacity(progress);
                        break;
                    default:
                        return;
                }
                // Sends the whole mutated object after one field changes.
                viewModel.updateSearchBarDesign(designInfo);
            }
        });
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The view model comes from the parent fragment's scope, so the design object is shared
        // with it.
        this.viewModel = new ViewModelProvider(this.requireParentFragment()).get(HomeViewModel.class);
        this.designInfo = this.viewModel.getSearchBarDesign();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewBuilder<RecyclerView> recyclerViewBuilder = new ViewBuilder<>(new RecyclerView(this.requireContext()));
        recyclerViewBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerViewBuilder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerViewBuilder.apply((ViewCallbacks.ViewCallback<RecyclerView>) this::setupRecyclerView);
        // Assigned here so onViewCreated, which runs after this method, can set the adapter.
        return this.recyclerView = recyclerViewBuilder.build();
    }
}
