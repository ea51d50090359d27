/*
 * Lists saved offline pages held by the BrowserViewModel that belongs to the parent fragment, and
 * lets the user open, delete or restore each one. onCreate fetches that shared view model,
 * onCreateView builds a FrameLayout holding a RecyclerView and an empty-state TextView in code,
 * and onViewCreated attaches the adapter, observes entriesLive and entriesEmpty, then asks the
 * view model to load from two optional directories. A click or a menu choice reaches
 * markEntryAccessed with a mode number. A delete takes the row out of both the view model and the
 * adapter at once; the file on disk is removed only if the confirm dialog's second action runs.
 * onViewCreated depends on viewModel, recyclerView and emptyView having been set by onCreate and
 * onCreateView.
 */
package com.pelvevan.bookmark2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.model.OfflinePage;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.RelativeTimeFormatter;
import com.pelvevan.vrm.R;

import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.dialog.ConfirmDialog;
import app.ui.util.Optional;
import app.ui.util2.ChoiceUtils;
import app.ui.core.util2.EmptyViews;
import app.ui.core.view.ViewBuilder;

import com.pelvevan.file.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends Fragment {
    private RecyclerView recyclerView;
    private SimpleListAdapter<OfflinePage> listAdapter;
    private TextView emptyView;

    private BrowserViewModel viewModel;


    /**
     * A plain click sends mode 0 for the clicked position.
     */
    private void onItemClicked(View view, int position) {
        viewModel.markEntryAccessed(position, 0);
    }

    /**
     * Opens a three-item menu anchored to the pressed row. The lambda captures the row position so
     * the chosen index can be mapped back to it. Returning true reports the long press as handled.
     */
    private boolean onItemLongClicked(View view, int position) {
        final DialogBuilder dialog = DialogBuilder.create(requireContext());

        dialog.setItemsArray(new String[] { getString(R.string.a2), getString(R.string.a3),
                        getString(R.string.l) },
                (parent, v, which, id) -> onMenuItemSelected(position, parent, v, which, id));

        dialog.showAnchored(view);
        return true;
    }

    private void onMenuItemSelected(int position, AdapterView parent, View view, int which, long id) {
        // Same mapping as the history tab: index 0 sends mode 2, index 1 sends mode 1, and a plain
        // click sends 0.
        switch (which) {
            case 0:
            case 1: {
                viewModel.markEntryAccessed(position,
                        which != 0 ? 1 : 2);
                break;
            }
            // Index 2, the third menu entry, starts the undoable delete.
            case 2:
                showDeleteDialog(position);
                break;
        }
    }

    /**
     * The entry leaves the view model first; when the view model returns null there is nothing to
     * remove, so the adapter is left alone and no dialog opens.
     */
    private void showDeleteDialog(int position) {
        final OfflinePage entry = viewModel.removeEntryAt(position);
        if (entry == null) {
            return ;
        }
        // The adapter loses the same position, which keeps adapter positions aligned with the view
        // model's list.
        listAdapter.removeItem(position);
        // The first action puts the entry back at its old index. The second deletes the file on a
        // cached background thread, so the disk access stays off the main thread.
        new ConfirmDialog(requireActivity(), getString(R.string.ff, entry.getName()),
                getString(R.string.k6), () -> restoreEntry(position, entry),
                () -> ThreadHelper.executeOnCachedThread(() -> {
                   // The file is located through the entry's stored path and is deleted only if it
                   // is still present.
                   final File file = new File(entry.getPath());
                   if (file.exists()) {
                        file.delete();
                   }
                })).show();
    }

    /**
     * Reinserts the entry at the same index in the view model and then in the adapter, so the two
     * lists stay in step.
     */
    private void restoreEntry(int position, OfflinePage entry) {
        viewModel.insertEntry(position, entry);
        listAdapter.addItem(position, entry);
    }

    /**
     * Every value emitted by entriesLive replaces the adapter's whole contents.
     */
    private void updateList(List items) {
        listAdapter.setItems(items);
    }

    /**
     * The observed Boolean is unboxed here, so entriesEmpty must emit non-null values.
     */
    private void updateEmptyVisibility(Boolean empty) {
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewInflated tints the icon and sets its drawable once for each inflated row. bindItem
        // fills the title and a relative-time subtitle on every bind.
        listAdapter = new SimpleListAdapter<OfflinePage>(-4, new ArrayList<>()) {
            @Override
            protected void onViewInflated(View view) {
                super.onViewInflated(view);
                final ImageView imageView = view.findViewById(ItemViews.ID_ICON);
                imageView.setColorFilter(ChoiceUtils.resolveColor(view.getContext(), R.attr.a0));
                imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(),
                        R.drawable.ax));
            }
            @Override
            protected void bindItem(ItemHolder holder, OfflinePage entry, int index) {
                holder.setText(ItemViews.ID_TITLE, entry.getName());
                holder.setText(ItemViews.ID_SUBTITLE, RelativeTimeFormatter
                        .formatRelativeTime(FileListFragment.this.requireContext(), entry.getLastModified()));
            }
        };

        listAdapter.setOnItemClickListener(this::onItemClicked);
        listAdapter.setOnItemLongClickListener(this::onItemLongClicked);
        recyclerView.setAdapter(listAdapter);

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // even though the fragment lives on.
        viewModel.entriesLive.observe(getViewLifecycleOwner(), this::updateList);
        viewModel.entriesEmpty.observe(getViewLifecycleOwner(), this::updateEmptyVisibility);
        // Either directory helper may return null; wrapping each result in an Optional passes the
        // view model an empty slot rather than a null.
        viewModel.loadFromPaths(new Optional[] { Optional.ofNullable(FileUtils.getOfflineDir(requireContext())),
                Optional.ofNullable(AppInfo.getDataDir(requireContext())) });
    }

    /**
     * The view model is scoped to the parent fragment, so every tab shares the instance
     * PagerFragment creates. Without a parent this throws immediately.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Fragment parent = getParentFragment();
        if (parent == null) {
            throw new IllegalArgumentException("Container view model is null");
        }
        viewModel = new ViewModelProvider(parent, AppLocator.getViewModelFactory())
                .get(BrowserViewModel.class);
    }

    /**
     * The layout is built in code, so the inflater and container are not used.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ViewBuilder<FrameLayout> layoutBuilder = new ViewBuilder<>(
                new FrameLayout(requireContext()));

        layoutBuilder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final FrameLayout layout = layoutBuilder.build();

        final ViewBuilder<RecyclerView> recyclerViewBuilder = new ViewBuilder<>(
                new RecyclerView(requireContext()));

        recyclerViewBuilder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        recyclerViewBuilder.apply(view -> {
            view.setLayoutManager(new LinearLayoutManager(view.getContext()));
            // The list fills its parent, so item changes never resize the RecyclerView itself.
            view.setHasFixedSize(true);
            view.setOverScrollMode(View.OVER_SCROLL_NEVER);
            view.setItemAnimator(new DefaultItemAnimator());
        });

        recyclerView = recyclerViewBuilder.build();

        emptyView = EmptyViews.create(requireContext(),
                AppInfo.getAppName(), getString(R.string.saved_pages_empty));

        // The empty view starts hidden until entriesEmpty reports true. It is added after the
        // list, so the FrameLayout draws it on top.
        emptyView.setVisibility(View.GONE);
        layout.addView(recyclerView);
        layout.addView(emptyView);
        return layout;
    }
}
