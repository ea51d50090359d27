/*
 * Loads the custom filter file on an IO thread into an in-memory list shown by a RecyclerView,
 * with the file's last line at the top. Filters are added from a toolbar button and edited by
 * tapping a row. They are deleted by swiping or through a long-press menu, with an undo offered
 * after each delete. Each change updates the list and adapter on the main thread at once and
 * queues the matching ad blocker call on RxJava's single scheduler, so rule updates reach the ad
 * blocker in the order they were made.
 */
package com.pelvevan.adblock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

import app.adblock.AdBlocker;
import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.dialog.ConfirmDialog;
import app.ui.util2.ToastUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Edits the user's custom filter rules stored in "custom.txt". Every change to filters is paired
 * with a matching addCustomRule or removeCustomRule on the ad blocker.
 */
public class CustomFilterFragment extends BaseRecyclerFragment {

    AdBlocker adBlocker;
    /**
     * The adapter is given this same list object, so every mutation here must be followed by a
     * matching notify call.
     */
    private List<String> filters;
    private String filePath;
    private SimpleListAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        filters = new ArrayList<>();
        adapter = new SimpleListAdapter<String>(-1, filters) {

            @Override
            protected void bindItem(ItemHolder holder, String item, int position) {
                holder.setText(ItemViews.ID_TITLE, item);
            }
        };

        // Swiping an item toward the start edge deletes the filter.
        ItemTouchHelper helper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START) {

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                          RecyclerView.ViewHolder target) {
                        // Rows cannot be reordered; this callback only enables swipes.
                        return false;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                        int position = viewHolder.getAdapterPosition();
                        deleteFilter(position);
                    }
                });
        helper.attachToRecyclerView(recyclerView);

        adapter.setOnItemClickListener((view1, position) -> onEditFilter(view1, position));
        adapter.setOnItemLongClickListener((view1, position) -> onFilterLongClick(view1, position));

        recyclerView.setAdapter(adapter);

        // filePath is set in onCreate, which runs before onViewCreated. A read error is only
        // logged and leaves the list empty.
        Single.just(filePath)
                .map(FileUtils::readLines)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(list -> onFiltersLoaded(list),
                        Timber::e);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout toolbar) {
        super.onHeaderCreated(toolbar);
        ToolbarHelper.setTitleFromResource(toolbar, R.string.ce);

        // The help entry is text-only with a generated view id, while the add entry uses an icon
        // and a string resource.
        TitleBarLayout.MenuItem item = new TitleBarLayout.MenuItem(ViewUtils.generateViewId(), 0, null, getString(R.string.er));
        toolbar.addMenuItem(item, view -> onHelpClick(view));

        item = TitleBarLayout.MenuItem.create(requireContext(), R.drawable.ak, R.string.z);
        toolbar.addMenuItem(item, view -> onAddClick(view));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.ViewInjectorComponentBuilder builder = ViewInjectorComponent.builder();
        builder.setAppComponent(BrowserApp.getAppComponent());
        builder.build().inject(this);
        filePath = FileUtils.getFiltersFilePath(requireContext(), "custom.txt");
    }

    private void addFilters(String filtersText, int startPos) {
        // Each non-blank line becomes its own filter, and the filters are inserted in order from
        // startPos. For example, "a\n\n b " at startPos 0 adds "a" at 0 and "b" at 1, so count is
        // 2 and a single insert of 2 rows is reported.
        String[] filterArray = filtersText.split("\n");
        int count = 0;
        for (String filter : filterArray) {
            filter = filter.trim();
            if (!filter.isEmpty()) {
                saveFilterInBackground(filter);
                filters.add(startPos + count, filter);

                count++;
            }
        }

        adapter.notifyItemRangeInserted(startPos, count);
        updateEmptyState();
    }

    private void addFilter() {
        // An index of -1 puts showFilterDialog into add mode.
        showFilterDialog(-1);
    }

    private void saveFilterInBackground(String filter) {
        // The single scheduler runs tasks one at a time in submission order. During an edit, the
        // remove is queued before the add, so it reaches the ad blocker first.
        Schedulers.single().scheduleDirect(() -> saveFilter(filter));
    }

    private void removeFilterInBackground(String filter) {
        Schedulers.single().scheduleDirect(() -> removeFilter(filter));
    }

    private void deleteFilter(int index) {
        // The row and the rule are removed right away, and the dialog only offers to undo.
        // undoDelete puts the filter back at its old index and queues the rule again.
        String filter = filters.remove(index);
        removeFilterInBackground(filter);
        adapter.notifyItemRemoved(index);
        updateEmptyState();
        new ConfirmDialog(requireActivity(), getString(R.string.ff, filter), getString(R.string.k6), () -> undoDelete(filter, index)).show();
    }

    private void showFilterDialog(int index) {
        boolean addMode = index < 0;
        String filter = "";
        if (!addMode) {
            filter = filters.get(index);
        }

        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.cd);
        builder.addEditTextRes(1, filter, R.string.cd, 5);

        // filter is reassigned above, so the lambda needs this effectively final copy.
        String oldFilter = filter;
        builder.setPositiveButtonRes(android.R.string.ok, (view, data) -> onFilterDialogOk(addMode, oldFilter,
                index, view, data));
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    private void showHelpDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.er);
        builder.setMessageRes(R.string.in);
        builder.setPositiveButtonRes(android.R.string.ok, null);
        builder.setNeutralButtonRes(R.string.fo, view -> openHelpLink(view));
        builder.show();
    }

    private void saveFilter(String filter) {
        adBlocker.addCustomRule(filter);
    }

    private void removeFilter(String filter) {
        adBlocker.removeCustomRule(filter);
    }

    private void undoDelete(String filter, int index) {
        saveFilterInBackground(filter);
        filters.add(index, filter);
        adapter.notifyItemInserted(index);
        updateEmptyState();
    }

    private void onFilterDialogOk(boolean addMode, String oldFilter, int index, View view, DialogBuilder.Result result) {
        String[] data = result.edits;
        // The dialog adds exactly one edit field, so one value is expected. Null or blank input is
        // ignored.
        if (data.length == 1) {
            String filter = data[0];
            if (filter != null && !filter.trim().isEmpty()) {
                if (addMode) {
                    addFilters(filter, 0);
                } else {
                    // An unchanged edit does nothing. A changed edit removes the old rule and row,
                    // then inserts the new text at the same index. For example, "b\nc" replacing
                    // "a" at index 2 leaves b at 2 and c at 3.
                    if (!oldFilter.equals(filter)) {
                        removeFilterInBackground(oldFilter);

                        filters.remove(index);
                        adapter.notifyItemRemoved(index);

                        addFilters(filter, index);
                    }
                }
            }
        }
    }

    private void openHelpLink(View view) {
        String url = "https://help.eyeo.com/en/adblockplus/how-to-write-filters";
        IntentUtils.openUrl(requireContext(), url);
    }

    private void onFilterMenuItem(int filterIndex, AdapterView parent, View view, int itemIndex, long id) {
        String filter = filters.get(filterIndex);
        // Positions follow the menu array built in onFilterLongClick: 0 copies the filter text,
        // and 1 deletes the filter with the same undo offer as a swipe.
        switch (itemIndex) {
            case 0:
                ToastUtils.copyText(requireContext(), filter, R.string.ju);
                break;
            case 1:
                deleteFilter(filterIndex);
                break;
        }
    }

    private void onEditFilter(View view, int index) {
        showFilterDialog(index);
    }

    private boolean onFilterLongClick(View view, int index) {
        DialogBuilder menuBuilder = DialogBuilder.create(requireContext());
        String[] items = new String[] {requireContext().getString(R.string.k), requireContext().getString(R.string.l)};
        menuBuilder.setItemsArray(items, (parent, clickedView, position, itemId)
                -> onFilterMenuItem(index, parent, clickedView, position, itemId));
        menuBuilder.showAnchored(view);
        // Returning true marks the long click as handled.
        return true;
    }

    private void onFiltersLoaded(List<String> list) {
        // The reversal puts the file's last line first, consistent with new filters being inserted
        // at position 0. clear followed by addAll keeps the list object the adapter holds.
        Collections.reverse(list);
        filters.clear();
        filters.addAll(list);
        adapter.notifyDataSetChanged();
        setEmptyState(list.isEmpty());
    }

    private void onHelpClick(View view) {
        showHelpDialog();
    }

    private void onAddClick(View view) {
        addFilter();
    }

    private void updateEmptyState() {
        setEmptyState(filters.isEmpty());
    }
}
