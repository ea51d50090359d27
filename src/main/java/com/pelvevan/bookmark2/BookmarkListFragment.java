/*
 * Shows the bookmarks under one folder path in a RecyclerView, backed by a BrowserViewModel shared
 * with the parent fragment, and lets the user search, open, select, move, delete, reorder by drag,
 * and import or export them as HTML. onCreate fetches the view model, and onViewCreated wires the
 * views, adapter, drag helper and LiveData observers, then sets the path to the root so the
 * observers fill the list. User actions go to the view model, which sends sorted lists, emptiness,
 * import counts and path changes back through LiveData. A SelectionManager holds selected adapter
 * positions, and its listener keeps the action buttons in step; positions below getFolderCount()
 * are left out of select-all and dragging. HTML writing runs on the io scheduler and reports back
 * on the main thread.
 */
package com.pelvevan.bookmark2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.ui.util.CreateDocumentContract;
import app.ui.util.OpenDocumentContract;
import app.ui.dialog.ConfirmDialog;
import app.ui.adapter.SelectionManager;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;
import base.ui.core.util.UriStreamUtils;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.bookmark.BookmarkEditFragment;
import com.pelvevan.bookmark.FolderPickerFragment;
import com.pelvevan.browser.list.BookmarkListAdapter;
import com.pelvevan.config.AppLocator;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FileOpener;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.TextCodec;
import com.pelvevan.data.action.DialogHelper;
import com.pelvevan.data.action.ShareHelper;
import com.pelvevan.data.backup.HtmlBookmarks;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.vrm.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * 书签列表界面，数据由 ViewModel 提供。
 */
public class BookmarkListFragment extends Fragment {

    /**
     * Shared with the parent fragment and fetched in onCreate, so every method here that reads it
     * relies on onCreate having run.
     */
    private BrowserViewModel viewModel;
    private RecyclerView list;
    private TextView emptyView;

    private BookmarkListAdapter adapter;
    private EditText searchField;
    private View searchIcon;
    private TextView selectToggleButton;
    private TextView menuButton;
    private TextView selectAllButton;
    private TextView deleteButton;
    private TextView moveButton;

    private SelectionManager selectionManager;
    private ItemTouchHelper touchHelper;
    /**
     * Back presses are handled one step per press: leave selection mode, then clear the search
     * text, then return to the root path. Only when none of these applies is the callback disabled
     * and the press passed on, since forwarding while still enabled would route the press back
     * into this same callback. onSelectedPageChanged sets its enabled state again from the
     * selected page type.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (selectionManager.isSelectionMode()) {
                selectionManager.setSelectionMode(false);
                return;
            }
            if (searchField.getText().length() > 0) {
                searchField.setText("");
                searchField.clearFocus();
                return;
            }
            if (!viewModel.getPath().isEmpty()) {
                viewModel.setPath("");
                return;
            }
            setEnabled(false);
            requireActivity().onBackPressed();
        }
    };

    /**
     * Both launchers are registered in field initializers, so registration happens while the
     * fragment is being constructed, as the Activity Result API requires; onDestroy unregisters
     * them.
     */
    private final ActivityResultLauncher<String[]> importLauncher = registerForActivityResult(new OpenDocumentContract(),
            this::onImportUri);

    private final ActivityResultLauncher<String> exportLauncher = registerForActivityResult(
            new CreateDocumentContract("text/html"),
            this::onExportUri);

    /**
     * Counts how many times promptSortMenu has shown its dialog for this fragment instance.
     */
    private int sortPromptCount = 0;

    /**
     * 初始化视图与 ViewModel 订阅。
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = view.findViewById(R.id.ce);
        emptyView = view.findViewById(R.id.di);
        emptyView.setText(AppInfo.getAppName());
        searchField = view.findViewById(R.id.aq);
        searchIcon = view.findViewById(R.id.b0);
        selectToggleButton = view.findViewById(R.id.dh);
        Space listSpace = view.findViewById(R.id.cf);
        menuButton = view.findViewById(R.id.dx);
        selectAllButton = view.findViewById(R.id.e0);
        moveButton = view.findViewById(R.id.dy);
        deleteButton = view.findViewById(R.id.de);
        selectionManager = new SelectionManager();
        selectionManager.setListener(new SelectionHandler());
        adapter = new BookmarkListAdapter();
        adapter.setClickListener((v, holder) -> onItemClick(v, holder));
        adapter.setLongClickListener((v, holder) -> onItemLongClick(v, holder));
        adapter.setCheckListener((pos, item) -> isChecked(pos, item));
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
        // Long-press dragging is turned off in DragCallback, so drags start only through the
        // adapter's touch listener, which first checks that the search field is empty.
        touchHelper = new ItemTouchHelper(new DragCallback());
        touchHelper.attachToRecyclerView(list);
        adapter.setTouchListener(viewHolder -> startDragIfAllowed(viewHolder));
        // The clear icon is tinted with a colour resolved from the theme before it is attached; a
        // missing drawable is passed on as null without tinting.
        Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.r);
        if (icon != null) {
            icon.setColorFilter(ChoiceUtils.resolveColor(requireContext(), R.attr.a0),
                    PorterDuff.Mode.SRC_IN);
        }
        UiUtils.setClearIcon(searchField, icon);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing leaves selection mode and hides the search icon, and details are shown
                // only for a search at the root path. Clearing the text resets showDetails to
                // false, and the search icon comes back in updateEmptyState. Every change,
                // including to empty text, reruns searchAndSort.
                boolean showFolder = false;
                if (s.length() > 0) {
                    searchIcon.setVisibility(View.GONE);
                    if (selectionManager.isSelectionMode()) {
                        selectionManager.setSelectionMode(false);
                    }
                    showFolder = viewModel.getPath().isEmpty();
                }
                adapter.setShowDetails(showFolder);
                viewModel.searchAndSort(s.toString());
            }
        });
        selectToggleButton.setOnClickListener(this::toggleSelectionMode);
        selectAllButton.setOnClickListener(this::selectAll);
        moveButton.setOnClickListener(this::onMoveClicked);
        deleteButton.setOnClickListener(this::showDeleteConfirm);
        menuButton.setOnClickListener(this::onMenuClicked);
        // Observers are registered with the view lifecycle before setPath("") at the end of this
        // method, so the first results for the root path reach them.
        viewModel.sortedItemsLive.observe(getViewLifecycleOwner(), this::submitList);
        viewModel.sortedItemsEmpty.observe(getViewLifecycleOwner(), this::updateEmptyState);
        viewModel.importedCountLive.observe(getViewLifecycleOwner(), this::showImportedToast);
        // Tied to the view lifecycle, so the callback is removed along with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backCallback);
        viewModel.selectedPageTypeLive.observe(getViewLifecycleOwner(), this::onSelectedPageChanged);
        viewModel.pathChangedLive.observe(getViewLifecycleOwner(), this::updateHint);
        viewModel.setPath("");
    }

    /**
     * Writes the HTML export to the given stream on the io scheduler and shows the result on the
     * main thread; AutoDispose drops the subscription when the lifecycle ends, and errors are only
     * logged.
     */
    public void writeExport(OutputStream stream) {
        Maybe
                .fromCallable(() -> writeHtmlTo(stream))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onExportDone, Timber::e);
    }

    /**
     * Fallback export that writes a file by name rather than into a chosen document; its Pair
     * result carries a status and a path for showResultToast.
     */
    public void exportToFile(String name) {
        Single
                .fromCallable(() -> writeHtmlFile(name))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onFileExportDone, Timber::e);
    }

    /**
     * 创建片段时获取父容器提供的 ViewModel。
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to getParentFragment(), so creation fails fast without it.
        if (getParentFragment() == null) {
            throw new IllegalArgumentException("Container view model is null");
        }
        viewModel = new ViewModelProvider(getParentFragment(),
                AppLocator.getViewModelFactory()).get(BrowserViewModel.class);
    }

    /**
     * 加载布局文件作为片段视图。
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.l, container, false);
    }

    /**
     * Checked state comes from SelectionManager by adapter position alone.
     */
    private boolean isChecked(int position, HistoryItem item) {
        return selectionManager.isSelected(position);
    }

    private void startDragIfAllowed(RecyclerView.ViewHolder viewHolder) {
        if (!hasSearchText()) {
            touchHelper.startDrag(viewHolder);
        }
    }

    /**
     * In selection mode a non-folder row toggles its selection and is rebound, while a folder row
     * is ignored, except when nothing is selected yet, where the click falls through and opens the
     * folder. Outside selection mode every row opens. A null item from the view model ends the
     * click.
     */
    private void onItemClick(View view, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        HistoryItem item = viewModel.getItem(position);
        if (item == null) {
            return;
        }
        if (selectionManager.isSelectionMode() && !(selectionManager.size() == 0 && item.isFolder())) {
            if (item.isFolder()) {
                return;
            }
            selectionManager.toggle(position);
            adapter.notifyItemChanged(position);
            return;
        }
        openItem(item);
    }

    /**
     * Returns false, leaving the event unconsumed, in selection mode, for a missing item, or for a
     * URL that is exactly the folder prefix with nothing after it.
     */
    private boolean onItemLongClick(View view, RecyclerView.ViewHolder viewHolder) {
        if (selectionManager.isSelectionMode()) {
            return false;
        }
        int position = viewHolder.getAdapterPosition();
        HistoryItem item = viewModel.getItem(position);
        if (item == null || "folder://".equals(item.getUrl())) {
            return false;
        }
        showContextMenu(view, position, item);
        return true;
    }

    private boolean hasSearchText() {
        return searchField.getText().length() > 0;
    }

    private void openItem(HistoryItem item) {
        if (item.getUrl().startsWith("folder://")) {
            String folder = item.getUrl().substring("folder://".length());
            viewModel.setPath(TextCodec.urlDecode(folder));
        } else {
            viewModel.recordAndNotify(item.getUrl(), 0);
        }
    }

    private void submitList(List<HistoryItem> items) {
        adapter.setItems(items);
    }

    /**
     * The search icon is shown again only when the field is empty, matching afterTextChanged,
     * which hides it while text is present.
     */
    private void updateEmptyState(Boolean empty) {
        if (!hasSearchText()) {
            searchIcon.setVisibility(View.VISIBLE);
        }
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void onSelectedPageChanged(Integer pageType) {
        // Back handling is active only while page type 1, this bookmarks tab, is selected.
        backCallback.setEnabled(pageType == 1);
    }

    private void toggleSelectionMode(View view) {
        selectionManager.setSelectionMode(!selectionManager.isSelectionMode());
    }

    /**
     * Selects or deselects positions from getFolderCount() up to getItemCount(), so folder rows
     * are never included. For example, with 2 folders and 7 items the range is positions 2 to 6;
     * if 5 rows are already selected they are all cleared, otherwise all five are selected. The
     * adapter rebinds only that range.
     */
    private void selectAll(View view) {
        int start = viewModel.getFolderCount();
        int end = viewModel.getItemCount();
        if (selectionManager.size() == end - start) {
            selectionManager.deselectRange(start, end);
        } else {
            selectionManager.selectRange(start, end);
        }
        adapter.notifyItemRangeChanged(start, end - start);
    }

    private void onMoveClicked(View view) {
        showFolderPicker();
    }

    private void showFolderPicker() {
        if (selectionManager.size() == 0) {
            return;
        }
        // The picker is shown from getParentFragment() when present, otherwise from this fragment. The result
        // listener is registered on the same host so the "folderResult" reply reaches
        // onFolderResult.
        Fragment fragment;
        if (getParentFragment() == null) {
            fragment = this;
        } else {
            fragment = getParentFragment();
        }
        FragmentHelper.setFragmentResultListener(fragment.getParentFragmentManager(), "folderResult", this, this::onFolderResult);
        FragmentHelper.replaceFragmentWithArgs(fragment, FolderPickerFragment.class, FolderPickerFragment.createArguments(viewModel.getPath()));
    }

    /**
     * Does nothing with an empty selection; the delete itself runs only from the dialog's positive
     * button.
     */
    private void showDeleteConfirm(View view) {
        if (selectionManager.size() == 0) {
            return;
        }
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.l);
        builder.setMessageRes(R.string.d9);
        builder.setPositiveButtonRes(android.R.string.ok, (v, dialog) -> onDeleteConfirmed());
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    private void onDeleteConfirmed() {
        // Positions are read before selection mode is turned off, so the delete uses the selection
        // as it stood when confirmed.
        int[] positions = selectionManager.getSelectedPositions(true);
        viewModel.deleteSelected(positions);
        selectionManager.setSelectionMode(false);
    }

    private void exportHtml() {
        // The document name is a prefix string, an underscore and the current date as eight digits
        // in year, month, day order.
        long current = System.currentTimeMillis();
        String format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date(current));
        String name = getString(R.string.bl) + "_" + format;
        // When no activity can create a document, the export falls back to writing a file
        // directly, on SDK versions above P or when AppInfo.checkPermission allows it; otherwise
        // nothing is exported.
        try {
            exportLauncher.launch(name);
        } catch (ActivityNotFoundException e) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P || AppInfo.checkPermission(this, 1)) {
                exportToFile(name);
            }
        }
    }

    /**
     * A missing folder or the current folder leaves the selection untouched and selection mode on;
     * otherwise the selected positions are moved and selection mode ends.
     */
    private void onFolderResult(String requestKey, Bundle result) {
        String target = result.getString("folder");
        if (target == null || target.equals(viewModel.getPath())) {
            return;
        }
        int[] positions = selectionManager.getSelectedPositions(true);
        viewModel.moveToFolder(positions, target);
        selectionManager.setSelectionMode(false);
    }

    /**
     * After an edit the list is rebuilt the way it was produced: through the search when text is
     * present, otherwise by a plain reload.
     */
    private void onBookmarkResult(String requestKey, Bundle result) {
        if (hasSearchText()) {
            viewModel.searchAndSort(searchField.getText().toString());
        } else {
            viewModel.reload();
        }
    }

    /**
     * A missing document picker is only logged.
     */
    private void importHtml() {
        try {
            importLauncher.launch(new String[]{"text/html"});
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * Both writers run on the io scheduler from exportToFile and writeExport and call
     * requireContext, so they expect the fragment to still be attached when the work runs.
     */
    private Pair writeHtmlFile(String name) {
        return HtmlBookmarks.exportToFile(requireContext(), name);
    }

    private Integer writeHtmlTo(OutputStream stream) {
        return HtmlBookmarks.exportToStream(requireContext(), stream);
    }

    private void onExportDone(Integer result) {
        showResultToast(result, null);
    }

    /**
     * The Pair is raw, so its first item is cast to the status and its second to the path.
     */
    private void onFileExportDone(Pair pair) {
        showResultToast((Integer) pair.first, (String) pair.second);
    }

    /**
     * A status of 0 shows one fixed message. Any other status shows a second message when there is
     * no path, as after a stream export, or an alert that includes the file path after a file
     * export.
     */
    public void showResultToast(int status, String path) {
        if (status == 0) {
            ToastUtils.show(requireContext(), R.string.gi);
            return;
        }
        Context context = requireContext();
        if (path == null) {
            ToastUtils.show(context, R.string.bk);
        } else {
            ToastUtils.showAlert(context, getString(R.string.dw), getString(R.string.dx, path));
        }
    }

    /**
     * A null Uri is ignored; otherwise the opened input stream goes to the view model, and the
     * resulting count arrives through importedCountLive.
     */
    private void onImportUri(Uri uri) {
        if (uri == null) {
            return;
        }
        viewModel.loadFromStream(UriStreamUtils.openInput(requireContext(), uri));
    }

    /**
     * The output stream is opened here on the main thread, while the writing happens on the io
     * scheduler in writeExport.
     */
    private void onExportUri(Uri uri) {
        if (uri == null) {
            return;
        }
        OutputStream stream = UriStreamUtils.openOutput(requireContext(), uri);
        writeExport(stream);
    }

    private void reload() {
        viewModel.reload();
    }

    /**
     * Folders with an id of zero or less get the short folder menu; every other row, including
     * folders with a positive id, gets the full item menu.
     */
    private void showContextMenu(View view, int position, HistoryItem item) {
        if (item.isFolder() && item.getId() <= 0) {
            showFolderMenu(view, position, item);
        } else {
            showItemMenu(view, position, item);
        }
    }

    /**
     * Index 0 of this two-entry menu renames; any other index deletes, through the default branch
     * in onFolderMenuSelected.
     */
    private void showFolderMenu(View view, int position, HistoryItem item) {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setItemsArray(new String[]{getString(R.string.q), getString(R.string.l)},
                (parent, row, index, rowId) -> onFolderMenuSelected(item, position, parent, row, index, rowId));
        builder.showAnchored(view);
    }

    /**
     * The order of these seven entries must match the case numbers in onItemMenuSelected.
     */
    private void showItemMenu(View view, int position, HistoryItem item) {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setItemsArray(new String[]{getString(R.string.a2),
                        getString(R.string.a3),
                        getString(R.string.q),
                        getString(R.string.b),
                        getString(R.string.l),
                        getString(R.string.h),
                        getString(R.string.ae)},
                (parent, row, index, rowId) -> onItemMenuSelected(item, position, parent, row, index, rowId));
        builder.showAnchored(view);
    }

    /**
     * Rename reloads the whole list afterwards, while delete removes only the row at the position
     * captured when the menu was opened.
     */
    private void onFolderMenuSelected(HistoryItem item, int position, AdapterView parent, View view, int pos, long id) {
        String folderName = item.getTitle();
        switch (pos) {
            case 0:
                DialogHelper.renameFolder(requireContext(), folderName, () -> reload());
                break;
            default:
                DialogHelper.deleteFolder(requireContext(), folderName, () -> removeAt(position));
                break;
        }
    }

    private void onItemMenuSelected(HistoryItem item, int position, AdapterView parent, View view, int pos, long id) {
        // Index 0 passes mode 2 and index 1 passes mode 1 to recordAndNotify; a plain click in
        // openItem passes 0.
        switch (pos) {
            case 0:
            case 1:
                viewModel.recordAndNotify(item.getUrl(), pos != 1 ? 2 : 1);
                break;
            case 2:
                openEditDialog(item.getId(), position);
                break;
            case 3:
                ShareHelper.share(requireContext(), item.getUrl());
                break;
            case 4:
                deleteWithUndo(position, item);
                break;
            case 5:
                ToastUtils.copyText(requireContext(), item.getUrl(), R.string.jv);
                break;
            case 6:
                FileOpener.openWith(requireContext(), item.getUrl());
                break;
        }
    }

    /**
     * Uses the same host choice as showFolderPicker and registers the bookmarkResult listener
     * before opening the editor, so the reply reaches onBookmarkResult; the bookmark id and list
     * position travel in the editor's arguments.
     */
    private void openEditDialog(int id, int position) {
        Fragment fragment;
        if (getParentFragment() == null) {
            fragment = this;
        } else {
            fragment = getParentFragment();
        }
        FragmentHelper.setFragmentResultListener(fragment.getParentFragmentManager(), "bookmarkResult", this, this::onBookmarkResult);
        FragmentHelper.replaceFragmentWithArgs(fragment, BookmarkEditFragment.class, BookmarkEditFragment.createArguments(id, position));
    }

    /**
     * A null or empty path gives the plain hint; any other path is formatted into the hint text.
     */
    private void updateHint(String hint) {
        if (hint == null || hint.isEmpty()) {
            searchField.setHint(getString(R.string.i4));
        } else {
            searchField.setHint(getString(R.string.hx, hint));
        }
    }

    /**
     * Counts of zero or below all show the same fallback message.
     */
    public void showImportedToast(int importedCount) {
        if (importedCount > 0) {
            ToastUtils.show(requireContext(), getString(R.string.bn, importedCount));
        } else {
            ToastUtils.show(requireContext(), R.string.f5);
        }
    }

    /**
     * Index 0 opens the sort menu, 1 starts an import and 2 an export; the array in
     * showOverflowMenu must keep the same order.
     */
    private void onOverflowItemSelected(AdapterView parent, View view, int pos, long id) {
        switch (pos) {
            case 0:
                showSortMenu();
                break;
            case 1:
                importHtml();
                break;
            case 2:
                exportHtml();
                break;
        }
    }

    private void onMenuClicked(View view) {
        showOverflowMenu();
    }

    /**
     * Anchored to the menu button and shifted left by the button's own width.
     */
    private void showOverflowMenu() {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setItemsArray(new String[]{getString(R.string.j7),
                        getString(R.string.f6),
                        getString(R.string.dw)},
                (parent, row, index, rowId) -> onOverflowItemSelected(parent, row, index, rowId));
        builder.showAnchoredAt(menuButton, -menuButton.getWidth(), 0);
    }

    /**
     * Removes the same position from the view model's sorted list and from the adapter so the two
     * stay aligned.
     */
    private void removeAt(int position) {
        viewModel.removeSortedItem(position);
        adapter.removeItem(position);
    }

    /**
     * 列表项拖拽排序。
     */
    private class DragCallback extends ItemTouchHelper.SimpleCallback {
        private int dragFrom;
        private int dragTo;
        private boolean dragging = false;

        /**
         * Dragging is allowed up and down only; a swipe flag of 0 means onSwiped is never reached.
         */
        public DragCallback() {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Clears the highlight colour that onSelectedChanged sets when a drag starts.
         */
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            ViewCompat.setBackground(viewHolder.itemView, null);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }

        /**
         * Rows below getFolderCount() get no movement flags, so they can never be picked up.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getAdapterPosition() < viewModel.getFolderCount()) {
                return 0;
            }
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            // Moves are refused in sort mode 2 and above getFolderCount(), so rows before the
            // start position stay where they are.
            if (viewModel.getSortMode() == 2 || toPos < viewModel.getFolderCount()) {
                return false;
            }
            // Only the adapter is notified here; the data moves in onMoved, which ItemTouchHelper
            // calls after onMove returns true.
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        /**
         * In ItemTouchHelper, state 2 is a drag and 0 is idle. The start row is recorded when a
         * drag begins, and the move is saved once when the row is released. Positions are
         * converted to indices counted from getFolderCount(). For example, with start 3, a drag
         * from row 5 to row 8 saves moveItem(2, 5).
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int type) {
            super.onSelectedChanged(viewHolder, type);
            if (type != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder != null) {
                dragging = type == ItemTouchHelper.ACTION_STATE_DRAG;
                dragFrom = viewHolder.getAdapterPosition();
                dragTo = dragFrom;
                if (dragging) {
                    // In sort mode 2 the drag still starts, but onMove refuses every move, so the
                    // sort menu is offered instead, within the limit kept by promptSortMenu.
                    if (viewModel.getSortMode() == 2) {
                        promptSortMenu();
                    }
                    viewHolder.itemView.setBackgroundColor(
                            ContextCompat.getColor(BookmarkListFragment.this.requireContext(), R.color.u));
                }
            }
            if (dragging && type == ItemTouchHelper.ACTION_STATE_IDLE) {
                dragging = false;
                if (dragFrom != dragTo) {
                    // The selection moves with the row, so selected positions keep pointing at the
                    // same bookmarks.
                    selectionManager.move(dragFrom, dragTo);
                    int fromIndex = dragFrom - viewModel.getFolderCount();
                    int toIndex = dragTo - viewModel.getFolderCount();
                    viewModel.moveItem(fromIndex, toIndex);
                }
            }
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
            // Each step moves both the view model's sorted list and the adapter's list, and dragTo
            // follows the latest position, so on release it holds the final drop row.
            viewModel.moveSortedItem(fromPos, toPos);
            adapter.moveItem(fromPos, toPos, false);
            dragTo = toPos;
        }
    }

    /**
     * The counter starts at 0 and is tested before the increment, so the dialog appears for counts
     * 0 through 3, at most four times per fragment instance.
     */
    private void promptSortMenu() {
        if (sortPromptCount > 3) {
            return;
        }
        sortPromptCount++;
        new ConfirmDialog(requireActivity(), R.string.bo, R.string.j7, () -> showSortMenu()).show();
    }

    /**
     * Returns early when detached, since this is also reached from the confirm dialog's callback
     * in promptSortMenu.
     */
    private void showSortMenu() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        DialogBuilder builder = DialogBuilder.create(getContext());
        // The checked entry is the current sort mode and the chosen index is stored as the new
        // mode, so the entry order defines the mode numbers 0 to 2.
        builder.setSingleChoiceItems(new String[]{getString(R.string.j6), getString(R.string.j5), getString(R.string.j4)},
                viewModel.getSortMode(),
                (parent, row, index, rowId) -> onSortSelected(parent, row, index, rowId));
        builder.showAnchoredAt(menuButton, -menuButton.getWidth(), 0);
    }

    private void onSortSelected(AdapterView parent, View view, int pos, long id) {
        viewModel.setSortMode(pos);
    }

    /**
     * 删除后弹出对话框，可撤销恢复数据。
     */
    private void deleteWithUndo(int pos, HistoryItem item) {
        // The copy is taken before removal and carries URL, title, folder and order but no id;
        // undoDelete sets the id returned by addItem.
        HistoryItem undoItem = new HistoryItem(item.getUrl(), item.getTitle(), item.getFolder(), item.getOrder());
        // A null result means nothing was removed, so the stored record and the adapter are left
        // alone.
        HistoryItem removed = viewModel.removeSortedItem(pos);
        if (removed == null) {
            return;
        }
        viewModel.removeRecord(item.getId());
        adapter.removeItem(pos);
        // 在弹窗之前记录搜索状态，确保撤销时的预期上下文匹配。
        String keywordBefore = searchField.getText().toString();
        // 弹出确认对话框，如果点击，则恢复
        ConfirmDialog dialog = new ConfirmDialog(requireActivity(), getString(R.string.ff, item.getTitle()),
                getString(R.string.k6),
                () -> undoDelete(undoItem, keywordBefore, pos, item));
        dialog.show();
    }

    /**
     * The record is re-added to storage first, and a non-positive id stops here. The row returns
     * to the visible list only if the view still shows the same context: without a search, the
     * current path must equal the item's folder; with a search, the text must be unchanged. For
     * example, deleting at path a and then opening path b before undoing re-adds the record but
     * inserts no row.
     */
    private void undoDelete(HistoryItem undoItem, String keywordBefore, int pos, HistoryItem item) {
        int id = viewModel.addItem(undoItem);
        if (id <= 0) {
            return;
        }
        undoItem.setId(id);
        String currentKeyword = keywordBefore.isEmpty() ? viewModel.getPath() : keywordBefore;
        String expectedKeyword = keywordBefore.isEmpty() ? undoItem.getFolder() : searchField.getText().toString();
        if (currentKeyword.equals(expectedKeyword)) {
            viewModel.insertSortedItem(pos, undoItem);
            adapter.insertItem(pos, undoItem);
        }
    }

    /**
     * 注销 launcher。
     */
    @Override
    public void onDestroy() {
        importLauncher.unregister();
        exportLauncher.unregister();
        super.onDestroy();
    }

    /**
     * 隐藏软键盘。
     */
    @Override
    public void onPause() {
        AppInfo.hideKeyboard(searchField);
        super.onPause();
    }

    /**
     * Keeps the selection action bar in step with SelectionManager.
     */
    private class SelectionHandler implements SelectionManager.SelectionListener {
        @Override
        public void onSelectionCountChanged(int selectedCount) {
            // Select-all shows as active when the selection covers every position in the same
            // range that selectAll uses.
            int start = viewModel.getFolderCount();
            int end = viewModel.getItemCount();
            selectAllButton.setActivated((end - start) == selectionManager.size());

            deleteButton.setEnabled(selectedCount > 0);
            deleteButton.setActivated(selectedCount > 0);
            moveButton.setEnabled(selectedCount > 0);
            // With a selection the delete label includes the count; with none it falls back to the
            // plain label.
            deleteButton.setText(selectedCount == 0 ? getString(R.string.l) :
                    getString(R.string.cw, selectedCount));
        }

        @Override
        public void onSelectionModeChanged(boolean selectionMode) {
            // Every row is rebound when the mode changes, not just the visible selection.
            adapter.setSelectionMode(selectionMode);
            adapter.notifyDataSetChanged();
            updateSelectionUi(selectionMode);
            selectToggleButton.setText(getString(selectionMode ? R.string.dh : R.string.q));
            // On entering selection mode the count handler runs once, so the buttons match the
            // current selection before any toggle.
            if (selectionMode) {
                onSelectionCountChanged(selectionManager.size());
            }
        }
    }

    /**
     * The overflow menu button and the three selection actions are never visible at the same time.
     */
    private void updateSelectionUi(boolean selecting) {
        menuButton.setVisibility(selecting ? View.GONE : View.VISIBLE);
        moveButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
        selectAllButton.setVisibility(selecting ? View.VISIBLE : View.GONE);
    }

}
