/*
 * Shows the saved favorites as a grid of icon tiles and lets the user open them, delete them with
 * undo, and drag them into a new order. onCreate creates the store and the items list, and takes
 * the view model from the parent fragment. onViewCreated wires up the adapter, layout manager and
 * touch helper, then loads the favorites on an io thread and puts them into the list on the main
 * thread. Clicks and the done control go to the view model, and changedItem comes back from it to
 * replace the entry with the same id. Deletes and moves change the list and adapter first and the
 * store after that; the column count is worked out from screen width when the view is created and
 * on each configuration change.
 */
package com.pelvevan.favorites;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.IconCache;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.util2.UiUtils;
import app.ui.dialog.ConfirmDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is built on the items list itself, so items is only changed in place and never
 * reassigned after onCreate.
 */
public class FavoriteGridFragment extends BaseFragment {
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private BookmarkIconAdapter adapter;
    private FavoriteViewModel viewModel;
    private BookmarkDatabase store;
    /**
     * The adapter holds this same list, so every change to it is followed by the matching adapter
     * notify call to keep positions in step.
     */
    private List<HistoryItem> items;

    public FavoriteGridFragment() {
    }

    private void onDoneClick(View view) {
        viewModel.setDone(true);
    }

    /**
     * notifyDataSetChanged redraws every tile because no per-item difference is computed.
     */
    private void replaceItems(List<HistoryItem> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.notifyDataSetChanged();
    }

    private List<HistoryItem> loadItems() {
        return store.getFavorites();
    }

    /**
     * pos is the adapter position of the click, which equals the index in items because the two
     * always change together.
     */
    private void onItemClick(View view, int pos) {
        viewModel.selectItem(items.get(pos));
    }

    private void onItemDeleteClick(View view, int pos) {
        removeItem(pos);
    }

    /**
     * The item goes back into the list only when the store returns a positive id and isDetached() is
     * false. pos must still lie within 0..items.size() when undo runs.
     */
    private void restoreItem(HistoryItem item, int pos) {
        // The snapshot has no id, so the id the store returns is written back before the item is
        // shown again.
        long id = store.addFavorite(item);
        if (id > 0 && !isDetached()) {
            item.setId((int) id);
            items.add(pos, item);
            adapter.notifyItemInserted(pos);
        }
    }

    private void loadItemsAsync() {
        // The query runs on an io thread and the result is applied on the main thread, with the
        // subscription tied to this fragment's lifecycle; a failure is only logged and leaves
        // items as it was.
        Single.fromCallable(this::loadItems)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::replaceItems, Timber::e);
    }

    private void removeItem(int pos) {
        // List and adapter are updated before the store, so the tile disappears at once.
        final HistoryItem item = items.remove(pos);
        // Copies url, title, folder and order but not the id, since the stored row is deleted next
        // and undo inserts a new one.
        HistoryItem snapshot = new HistoryItem(item.getUrl(), item.getTitle(), item.getFolder(), item.getOrder());

        adapter.notifyItemRemoved(pos);
        store.deleteFavorite(item.getId());
        DataChecker.getInstance().set(1);
        // The undo action puts the snapshot back at the same index it was removed from.
        ConfirmDialog snackbar = new ConfirmDialog(requireActivity(), getString(R.string.ff, item.getTitle()), getString(R.string.k6), () -> {
            restoreItem(snapshot, pos);
        });
        snackbar.show();
    }

    private void updateItem(HistoryItem newItem) {
        if (newItem == null) return;

        // Scans from the end, so with duplicate ids the last match is replaced; an id that is not
        // in the list is ignored.
        int pos = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            HistoryItem item = items.get(i);
            if (item.getId() == newItem.getId()) {
                pos = i;
                break;
            }
        }

        if (pos >= 0) {
            items.set(pos, newItem);
            adapter.notifyItemChanged(pos);
        }
    }

    /**
     * Worked example with 1 px per dp and a 72 px item: cellWidth is 90 and maxCount is 540 / 90 = 6. On
     * a 400 px screen with the spare column, i = 3 is the first fit (90 * 4 = 360 px), giving
     * three columns and (400 - 270) / 2 = 65 px of padding on each side.
     */
    private void updateColumnCount() {
        // Returns early if it is called before onViewCreated has assigned these fields.
        if (recyclerView == null || layoutManager == null) return;

        int screenWidth = UiUtils.getScreenWidth(requireContext());
        // Each cell is the tile width plus 18 dp of spacing.
        int cellWidth = adapter.getTileWidth() + UiUtils.dpToPx(requireContext(), 3 * 6);

        // maxCount, the number of cells that fit in 540 dp, is where the search below starts.
        int maxCount = UiUtils.dpToPx(requireContext(), 1080 / 2) / cellWidth;
        // one spare column unless the grid option is enabled
        int spareColumns = !AppLocator.getSettings().isGridOptionEnabled() ? 1 : 0;
        // This fallback stays only if no count fits, for example when the screen is narrower than
        // one cell while the spare column applies.
        int countAfterCalc = maxCount / 2;

        // largest column count (plus the spare one) that fits the screen width
        for (int i = maxCount; i >= 0; i--) {
            if (screenWidth >= cellWidth * (i + spareColumns)) {
                countAfterCalc = i;
                break;
            }
        }

        Timber.d("calc count: %d, pass count: %d", countAfterCalc, viewModel.getMinColumns());
        // The view model's minColumns is a floor: the grid may show more columns than that, but never
        // fewer.
        int viewCount = Math.max(countAfterCalc, viewModel.getMinColumns());

        // When minColumns forces more columns than fit, this is negative and the padding falls
        // back to 0.
        int paddingX = (screenWidth - (cellWidth * viewCount)) / 2;
        if (paddingX > 0) {
            recyclerView.setPadding(paddingX, 0, paddingX, 0);
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
        }

        layoutManager.setSpanCount(viewCount);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The done control only signals the view model; the fragment observing done reacts to it.
        view.findViewById(R.id.dg).setOnClickListener(this::onDoneClick);

        recyclerView = view.findViewById(R.id.cc);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Gets items itself rather than a copy, which is why items must never be replaced.
        adapter = new BookmarkIconAdapter(items, IconCache.getIconDir(requireContext()),
                AppLocator.getSettings().getFavoriteDesign(), requireContext().getResources());
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnDeleteClickListener(this::onItemDeleteClick);

        // 4 is only a starting span; updateColumnCount sets the real one right away.
        layoutManager = new GridLayoutManager(requireContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // Called after recyclerView and layoutManager are assigned, so its null check passes.
        updateColumnCount();
        RecyclerView.ItemAnimator anim = new DefaultItemAnimator();
        anim.setChangeDuration(100L);
        recyclerView.setItemAnimator(anim);

        recyclerView.setAdapter(adapter);

        // drag up, down, start and end; no swipe directions
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END, 0) {
            // dragFrom is the position where the drag began and lastPos the latest target; both
            // carry across onMoved calls until the drag ends.
            private boolean dragging;
            private int dragFrom, lastPos;

            private void persistMove() {
                store.moveFavorite(dragFrom, lastPos);
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder vh, int actionState) {
                super.onSelectedChanged(vh, actionState);
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && vh != null) {
                    // Only a drag sets dragging, so only a drag leads to a store write when the
                    // helper returns to idle.
                    dragging = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
                    // For a drag from 2 through 3 and 4 to 5, dragFrom stays 2 and lastPos ends at
                    // 5, so persistMove writes one move from 2 to 5.
                    dragFrom = lastPos = vh.getAdapterPosition();
                }
                if (dragging && actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                    dragging = false;
                    // A drag that ends where it started writes nothing. Otherwise store.move is
                    // posted through Schedulers.io() instead of being called directly.
                    if (dragFrom != lastPos) {
                        DataChecker.getInstance().setAll(13, 1);
                        Schedulers.io().createWorker().schedule(() -> persistMove());
                    }
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder vh, int direction) {
                // Goes through removeItem, the same delete and undo path as the delete button.
                int pos = vh.getAdapterPosition();
                removeItem(pos);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                              RecyclerView.ViewHolder target) {
                // Only the adapter is told here; ItemTouchHelper calls onMoved after this returns
                // true, and items is reordered there.
                int fromPos = source.getAdapterPosition();
                int toPos = target.getAdapterPosition();

                // swap
                adapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                           int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                // After the base call, remove then add moves one element and shifts the ones
                // between, e.g. [A, B, C] moved from 0 to 2 gives [B, C, A].
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);

                // swap
                HistoryItem item = items.remove(fromPos);
                items.add(toPos, item);
                // Recorded so the single store write at the end uses the final target.
                this.lastPos = toPos;
            }
        });
        itemTouchHelper.attachToRecyclerView(recyclerView);

        // Loading starts after the adapter is attached, so replaceItems can notify it.
        loadItemsAsync();
        // changedItem is set by returnToGrid, which also switches the page back to 0; the observer
        // is bound to the view lifecycle.
        viewModel.changedItem.observe(getViewLifecycleOwner(), this::updateItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // items must exist before onViewCreated hands it to the adapter. viewModel stays null when getParentFragment() is
        // null.
        store = BookmarkDatabase.getInstance(requireContext());
        items = new ArrayList<>();

        // reuse the parent's view model
        if (getParentFragment() != null) {
            // The parent is the fragment whose child manager created this page, so selection and
            // done reach that fragment's observers.
            viewModel = new ViewModelProvider(getParentFragment())
                    .get(FavoriteViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.t, container, false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Configuration oldConfig = requireContext().getResources().getConfiguration();
        Timber.d("old: %d, new: %d", oldConfig.orientation, newConfig.orientation);

        super.onConfigurationChanged(newConfig);
        if (viewModel != null && recyclerView != null && layoutManager != null) {
            // Dropping the floor lets the new width alone decide the column count.
            viewModel.setMinColumns(0);
            updateColumnCount();
        }
    }
}
