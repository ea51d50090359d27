/*
 * Shows a list of search design options in a RecyclerView and writes the user's choices to a view
 * model shared through the parent fragment. onCreate fetches the view model, the settings object
 * and the packed design flags. onCreateView builds the list view. onViewCreated fills the list and
 * attaches a listener. Check rows flip bits in the design object and push it back to the view
 * model. Text rows open dialogs that set the font, clear the icon cache or reset the design, and
 * each confirmed action calls the view model.
 */
package com.pelvevan.design.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.config.AppLocator;
import com.pelvevan.home.HomeViewModel;
import com.pelvevan.ui.list.CheckItem;
import com.pelvevan.ui.list.Item;
import com.pelvevan.ui.list.ItemAdapter;
import com.pelvevan.ui.list.ItemListener;
import com.pelvevan.ui.list.SpacerItem;
import com.pelvevan.ui.list.TextItem;
import com.pelvevan.design.model.SearchBarDesignInfo;
import com.pelvevan.file.IconCache;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.util2.ToastUtils;
import app.ui.core.view.ViewBuilder;
import app.ui.core.view.ViewCallbacks;

import java.util.ArrayList;
import java.util.List;

public class SearchDesignFragment extends BaseFragment {

    private RecyclerView recyclerView;

    private HomeViewModel viewModel;
    /**
     * Source and target of the font name that the font dialog shows and stores.
     */
    private AppConfig fontConfig;

    /**
     * Mutated in place by the check rows and then handed back to the view model whole.
     */
    private SearchBarDesignInfo searchDesignInfo;

    private void setupRecyclerView(RecyclerView view) {
        view.setItemAnimator(null);
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setLayoutManager(new LinearLayoutManager(this.requireContext()));
        view.setHasFixedSize(true);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Relies on searchDesignInfo and fontConfig from onCreate and recyclerView from onCreateView being set
        // first.
        List<Item> items = new ArrayList<>();

        // Item ids: 0 font, 1 search part hidden, 2 clear cache, 3 blur, 4 reset design
        items.add(new CheckItem(3, this.getString(R.string.kk), this.searchDesignInfo.isBlur()));
        items.add(new CheckItem(1, this.getString(R.string.iz), this.searchDesignInfo.isSearchPartHidden()));
        items.add(new TextItem(0, this.getString(R.string.cc), null));
        items.add(new TextItem(2, this.getString(R.string.bx), null));
        items.add(new TextItem(4, this.getString(R.string.hm), null));
        items.add(new SpacerItem());

        // Each row's id, not its position, decides what the listener does, so the rows can be
        // reordered without changing the handlers.
        ItemAdapter adapter = new ItemAdapter(items);
        adapter.setListener(new ItemListener() {

            // result.edits[0] is the text from the single edit field added in onTextClicked. The
            // font is stored before the reload is requested.
            private void onFontEntered(View view, DialogBuilder.Result result) {
                String font = result.edits[0];
                fontConfig.setFontName(font);
                DataChecker.getInstance().set(12);
                viewModel.requestReload();
            }

            private void onClearCacheConfirmed(View view, DialogBuilder.Result result) {
                // Nothing happens, not even the toast, unless the icon directory's storage reports
                // ready. Inside, the cache clear is requested before the reload.
                if (IconCache.isStorageReady(IconCache.getIconDir(SearchDesignFragment.this.requireContext()))) {
                    ToastUtils.show(SearchDesignFragment.this.requireContext(), R.string.ci);
                    viewModel.requestCacheClear();
                    viewModel.requestReload();
                }
            }

            @Override
            protected void onCheckChanged(int position, CheckItem item) {
                // Only ids 3 and 1 change a bit. Any other id returns early, so the view model is
                // not updated.
                switch (item.getId()) {
                    case 3:
                        searchDesignInfo.setBlur(item.isChecked());
                        break;
                    case 1:
                        searchDesignInfo.setSearchPartHidden(item.isChecked());
                        break;
                    default:
                        return;
                }
                // The whole packed object is sent after any one bit changes.
                viewModel.updateCustomDesign(searchDesignInfo);
            }

            @Override
            protected void onTextClicked(int position, TextItem item) {
                Context context = SearchDesignFragment.this.requireContext();
                int itemId = item.getId();
                if (itemId == 0) {
                    DialogBuilder builder = DialogBuilder.create(context);
                    builder.setTitleRes(R.string.cc);
                    // Pre-fills the edit field with the current font name, so confirming without
                    // typing keeps it.
                    builder.addEditTextHintRes(fontConfig.getFontName(), R.string.cc, 8);
                    // A touch outside the dialog does not dismiss it.
                    builder.setCanceledOnTouchOutside(false);
                    builder.setPositiveButtonRes(android.R.string.ok, this::onFontEntered);
                    builder.show();
                } else if (itemId == 2) {
                    // Id 2 clears the icon cache only after confirmation, through
                    // onClearCacheConfirmed.
                    ToastUtils.showConfirm(context, R.string.bx, R.string.by, this::onClearCacheConfirmed);
                } else if (itemId == 4) {
                    // The design is reset only when the confirm dialog reports a result. Its
                    // arguments are ignored.
                    ToastUtils.showConfirm(context, R.string.hm, R.string.d9, new DialogBuilder.ResultListener() {
                        @Override
                        public void onResult(View view, DialogBuilder.Result result) {
                            viewModel.resetDesign();
                        }
                    });
                }
            }
        });
        // recyclerView must already exist, so this runs only after onCreateView has returned it.
        this.recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The view model is scoped to the parent fragment, so the same HomeViewModel instance is
        // shared with other children of that parent that use it as owner.
        this.viewModel = new ViewModelProvider(this.requireParentFragment()).get(HomeViewModel.class);
        this.fontConfig = AppLocator.getSettings();
        this.searchDesignInfo = viewModel.getCustomDesign();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        ViewBuilder<RecyclerView> recyclerViewBuilder = new ViewBuilder<>(new RecyclerView(this.requireContext()));
        recyclerViewBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerViewBuilder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerViewBuilder.apply((ViewCallbacks.ViewCallback<RecyclerView>) this::setupRecyclerView);
        // The view is kept in a field so onViewCreated can attach the adapter.
        return this.recyclerView = recyclerViewBuilder.build();
    }
}
