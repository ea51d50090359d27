/*
 * Shows browsing history from the shared BrowserViewModel, with a search field, a clear-all
 * control and a per-item action menu. The layout is inflated from a resource. onViewCreated finds
 * the views, builds the adapter, sends every search edit to viewModel.search, observes itemsLive,
 * itemsEmpty and selectedPageTypeLive, registers the back callback and finally calls loadAllItems.
 * The back callback is enabled only while the selected page type is 2, and a back press first
 * clears a non-empty query before letting the activity handle back. A deleted item leaves the list
 * at once; it comes back only if the query is unchanged, and it is removed from storage only
 * through removeItemAsync.
 */
package com.pelvevan.bookmark2;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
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
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FileOpener;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.vrm.R;

import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.dialog.ConfirmDialog;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.StringUtils;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private View clearButton;
    private EditText searchInput;
    private SimpleListAdapter<HistoryItem> listAdapter;
    private TextView emptyView;
    private BrowserViewModel viewModel;

    /**
     * When the query is non-empty, a back press only clears it and drops focus. Otherwise the
     * callback disables itself before calling onBackPressed; while still enabled, the dispatcher
     * would hand the same press back to this callback and recurse.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            boolean exit = false;
            if (searchInput.getText().length() > 0) {
                searchInput.setText("");
                searchInput.clearFocus();
            } else {
                exit = true;
            }

            if (exit) {
                setEnabled(false);
                HistoryFragment.this.requireActivity().onBackPressed();
            }
        }
    };

    /**
     * Opens a confirmation; its callback is onClearConfirmed.
     */
    private void confirmClear() {
        ToastUtils.showConfirm(requireContext(), R.string.m,
                R.string.d9, this::onClearConfirmed);
    }

    /**
     * Clears every item through the view model. The view and result arguments are not read.
     */
    private void onClearConfirmed(View view, DialogBuilder.Result result) {
        viewModel.clearItems();
    }

    /**
     * A plain click sends mode 0 for the row.
     */
    private void onItemClicked(View view, int position) {
        viewModel.markItemAccessed(position, 0);
    }

    /**
     * The five entries line up with indexes 0 to 4 in onMenuItemSelected.
     */
    private boolean onItemLongClicked(View view, int position) {
        final DialogBuilder dialog = DialogBuilder.create(view.getContext());

        dialog.setItemsArray(new String[] { getString(R.string.a2), getString(R.string.a3),
                        getString(R.string.l), getString(R.string.h), getString(R.string.ae) },
                (parent, v, which, id) -> onMenuItemSelected(position, parent, v, which, id));

        dialog.showAnchored(view);

        return true;
    }

    /**
     * A position of -1 means there is no row, so the menu does nothing.
     */
    private void onMenuItemSelected(int position, AdapterView parent, View view, int which, long id) {
        if (position == -1) {
            return ;
        }

        switch (which) {
            case 0:
            case 1: {
                // Index 1 sends mode 1 and index 0 sends mode 2, the same mapping the file tab
                // uses.
                viewModel.markItemAccessed(position, which == 1 ? 1 : 2);
                break;
            }
            case 2: {
                confirmDeleteItem(position);
                break;
            }
            case 3: {
                // Copies the item's URL; the resource id selects the confirmation message.
                ToastUtils.copyText(requireContext(), viewModel.getItemUrl(position), R.string.jv);
                break;
            }
            case 4: {
                // Hands the item's URL to FileOpener.openWith.
                FileOpener.openWith(requireContext(), viewModel.getItemUrl(position));
                break;
            }
        }
    }

    /**
     * The item leaves the view model and the adapter before the dialog opens. The dialog's first
     * action puts it back. The second deletes the stored entry through removeItemAsync.
     */
    private void confirmDeleteItem(final int position) {
        final HistoryItem item = viewModel.removeItem(position);
        if (item == null) {
            return ;
        }

        listAdapter.removeItem(position);
        // The current query is captured when the item is deleted so that undo can tell whether the
        // list is still the same filtered list.
        String query = searchInput.getText().toString();
        new ConfirmDialog(requireActivity(), getString(R.string.ff, item.getTitle()),
                getString(R.string.k6), () -> restoreItemIfUnchanged(query, position, item), () -> deleteItem(item)).show();
    }

    /**
     * Restores the item only when the search text still equals the captured query. For example, an
     * item deleted at position 3 under "news" is not reinserted if the text has become "newsx",
     * because index 3 would then point into a different result list. The item is then only missing
     * from the view model and has not been removed from storage.
     */
    private void restoreItemIfUnchanged(String query, int position, HistoryItem item) {
        if (query.equals(searchInput.getText().toString())) {
            viewModel.insertUnsortedItem(position, item);
            listAdapter.addItem(position, item);
        }
    }

    /**
     * The item is deleted by id, so changes in list position after the dialog opened do not
     * matter.
     */
    private void deleteItem(HistoryItem item) {
        viewModel.removeItemAsync(item.getId());
    }

    private void onClearClicked(View view) {
        confirmClear();
    }

    private void updateList(List items) {
        listAdapter.setItems(items);
    }

    /**
     * The clear button is changed only while the search field is empty; during a search
     * afterTextChanged keeps it hidden. The empty view always follows the flag.
     */
    private void updateEmptyState(Boolean empty) {
        if (searchInput.getText().length() == 0) {
            clearButton.setVisibility(empty ? View.GONE : View.VISIBLE);
        }
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    /**
     * Page type 2 is the value PagerFragment maps to this tab, so back presses are intercepted
     * only while history is the selected tab.
     */
    private void updateBackCallback(Integer pageType) {
        backCallback.setEnabled(pageType == 2);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.s, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.ce);
        emptyView = view.findViewById(R.id.di);
        emptyView.setText(AppInfo.getAppName());
        searchInput = view.findViewById(R.id.aq);
        clearButton = view.findViewById(R.id.b0);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        listAdapter = new SimpleListAdapter<HistoryItem>(-4, new ArrayList<>()) {
            @Override
            protected void onViewInflated(View view) {
                ImageView imageView = view.findViewById(ItemViews.ID_ICON);
                imageView.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.b0));
                imageView.setColorFilter(ChoiceUtils.resolveColor(view.getContext(), R.attr.a0));
            }

            @Override
            protected void bindItem(ItemHolder holder, HistoryItem entry, int index) {
                // Title and URL are cut to 256 characters before display.
                holder.setText(ItemViews.ID_TITLE, StringUtils.truncate(entry.getTitle(), 256));
                holder.setText(ItemViews.ID_SUBTITLE, IntentUtils.formatUrl(StringUtils.truncate(entry.getUrl(), 256), false));
            }
        };
        recyclerView.setAdapter(listAdapter);

        listAdapter.setOnItemClickListener(this::onItemClicked);
        listAdapter.setOnItemLongClickListener(this::onItemLongClicked);

        // The drawable may be null. It is tinted only when present and is then passed on either
        // way.
        @Nullable
        Drawable drawable = ContextCompat.getDrawable(requireContext(), R.drawable.r);
        if (drawable != null) {
            drawable.setColorFilter(ChoiceUtils.resolveColor(requireContext(), R.attr.a0), PorterDuff.Mode.SRC_IN);
        }
        UiUtils.setClearIcon(searchInput, drawable);

        // Only afterTextChanged acts. Every edit, including the setText("") from the back
        // callback, re-runs the search. Non-empty text hides the clear button, and showing it
        // again is left to updateEmptyState.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.GONE);
                }
                viewModel.search(s.toString());
            }
        });

        view.findViewById(R.id.dd).setOnClickListener(this::onClearClicked);
        viewModel.itemsLive.observe(getViewLifecycleOwner(), this::updateList);
        viewModel.itemsEmpty.observe(getViewLifecycleOwner(), this::updateEmptyState);
        // Binding the callback to the view lifecycle removes it when the view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(),
                backCallback);
        // This observer is registered after the callback is added, so each page-type value can
        // switch the callback on or off.
        viewModel.selectedPageTypeLive.observe(getViewLifecycleOwner(), this::updateBackCallback);
        viewModel.loadAllItems();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the fragment pauses.
        AppInfo.hideKeyboard(searchInput);
        super.onPause();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is shared through the parent fragment; without a parent this fails
        // immediately.
        final Fragment parent = getParentFragment();
        if (parent == null) {
           throw new IllegalArgumentException("Container view model is null");
        }
        viewModel = new ViewModelProvider(parent, AppLocator.getViewModelFactory())
                .get(BrowserViewModel.class);
    }
}
