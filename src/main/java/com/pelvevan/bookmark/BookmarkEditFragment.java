/*
 * Lets the user create or edit a bookmark and pick its folder. populateFields reads the "id" and
 * "position" arguments. It either loads the stored bookmark or prefills a new one from the "title"
 * and "url" arguments. The chosen folder's raw name is kept as the hint of folderText, while its
 * text shows a display label, and an empty name means the default folder. Folder names are loaded
 * and sorted off the main thread, then shown in a collapsible flow list whose first row opens an
 * add-folder dialog. Saving validates the fields and writes on an io thread, then posts a
 * "bookmarkResult" fragment result and goes back.
 */
package com.pelvevan.bookmark;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.FlowLayoutManager;
import com.valmeno.support.widget.ImageTextView;
import com.valmeno.support.widget.SpaceItemDecoration;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.vrm.R;

import androidx.core.view.ViewCompat;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import timber.log.Timber;

import app.ui.util.DataChecker;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import com.github.promeg.pinyinhelper.Pinyin;

public class BookmarkEditFragment extends BaseContentFragment {

    /**
     * Set in populateFields and later read by saveBookmark on an io thread, so save only works
     * after populateFields has run.
     */
    private BookmarkDatabase bookmarkStore;

    private ImageView arrowIcon;
    private EditText urlInput;
    private EditText titleInput;

    /**
     * -1 means no stored row yet. A successful insert in saveBookmark overwrites it with the new
     * row id, so a second save updates that row instead of inserting again.
     */
    private int bookmarkId;
    /**
     * Taken from the arguments and echoed back unchanged in the result bundle; this class never
     * interprets it.
     */
    private int position = 0;
    /**
     * True only when no "id" argument was given. If an id is given but its row is missing, this
     * stays false while bookmarkId becomes -1, so the row is inserted without the "new bookmark"
     * toast.
     */
    private boolean isNewBookmark;

    private RecyclerView suggestionList;
    private SuggestionAdapter suggestionAdapter;

    private CheckBox addToHomeBox;
    private TextView checkLabel;
    private TextView folderText;
    private TitleBarLayout toolbar;


    /**
     * The keys match those read by populateFields. A new bookmark is started by an id of -1, and
     * its optional "title" and "url" keys are not set here.
     */
    public static Bundle createArguments(int bookmarkId, int position) {
        Bundle bundle = new Bundle();
        bundle.putInt("id", bookmarkId);
        bundle.putInt("position", position);
        return bundle;
    }

    /**
     * The adapter's rows are backed by the list passed in, which prependItem mutates directly.
     * Adapter position 0 is the add-folder action, and position p shows items.get(p - 1).
     */
    private static class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.SuggestionHolder> {


        public interface ItemClickListener {
            void onItemClick(View view, int position, String folderName);
        }

        public interface ActionClickListener {
            void onClick(View view);
        }

        /**
         * Static, so it is generated once and shared by every holder to find its text view.
         */
        private static final int textViewId = ViewCompat.generateViewId();

        private ItemClickListener itemClickListener;
        private ActionClickListener actionClickListener;
        private final List<String> items;
        private String selectedItem = "";
        /**
         * Becomes -1 when the selected name is not in the list.
         */
        private int selectedIndex = 0;

        public SuggestionAdapter(List<String> items) {
            this.items = items;
        }

        // Position 0 holds the "add folder" entry, so item positions are shifted by one.
        @Override
        public int getItemCount() {
            return items.size() + 1;
        }

        /**
         * Redraws every row only if the old or the new selection is in the list. Moving from a
         * listed name to an unlisted one still redraws to clear the old highlight, while moving
         * between two unlisted names skips the redraw.
         */
        public void setSelectedItem(String item) {
            selectedItem = item;
            int prev = selectedIndex;
            selectedIndex = items.indexOf(selectedItem);
            if (prev >= 0 || selectedIndex >= 0) {
                notifyDataSetChanged();
            }
        }

        @Override
        public SuggestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Both view types share this single-line, ellipsized chip look; only type 0 gets its
            // label and icon here.
            ViewBuilder<ImageTextView> viewBuilder = new ViewBuilder<>(new ImageTextView(parent.getContext()));
            viewBuilder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            viewBuilder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            viewBuilder.setPadding(12, 8, 12, 8, 1);
            viewBuilder.setId(textViewId);
            viewBuilder.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.b));
            viewBuilder.apply(view -> {
                view.setTextColor(ChoiceUtils.resolveColor(view.getContext(), R.attr.a2));
                view.setGravity(Gravity.CENTER_VERTICAL);
                view.setMaxLines(1);
                view.setLines(1);
                view.setEllipsize(TextUtils.TruncateAt.END);
                view.setDrawableTint(ChoiceUtils.resolveColor(view.getContext(), R.attr.a0));
                view.setCompoundDrawablePadding(UiUtils.dpToPx(view.getContext(), 32));
                view.setDrawableSize(UiUtils.dpToPx(view.getContext(), 12), UiUtils.dpToPx(view.getContext(), 12));
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            });

            TextView itemView = viewBuilder.build();
            // The action row's text and icon are fixed now. Folder rows get their text in
            // onBindViewHolder.
            if (viewType == 0) {
                itemView.setText(R.string.z);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(itemView, ContextCompat.getDrawable(itemView.getContext(), R.drawable.ak),
                        null, null, null);
            }

            return new SuggestionHolder(itemView);
        }

        private void notifyItemClicked(int position, String folderName, View view) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, position, folderName);
            }
        }

        private void notifyActionClicked(View view) {
            if (actionClickListener != null) {
                actionClickListener.onClick(view);
            }
        }

        /**
         * Ignores null or empty names and removes an existing copy so the name appears once. It
         * then inserts at list index 1, which is adapter position 2, right after the first entry.
         * Example: ["", "A", "B"] plus "B" removes index 2 (adapter 3), giving ["", "A"], then
         * becomes ["", "B", "A"] with position 2 inserted.
         */
        public void prependItem(String value) {
            if (value == null || value.isEmpty()) {
                return;
            }

            int index = items.indexOf(value);
            if (index >= 0) {
                items.remove(index);
                notifyItemRemoved(index + 1);
            }
            items.add(1, value);
            notifyItemInserted(2);
        }

        @Override
        public void onBindViewHolder(SuggestionHolder viewHolder, int position) {
            TextView textView = viewHolder.getTextView();
            if (getItemViewType(position) == 1) {
                // An empty name stands for the default folder and shows the R.string.ht label. The
                // hint and the selection check keep the raw name.
                String folder = items.get(position - 1);
                textView.setHint(folder);
                textView.setText(folder.isEmpty() ?
                        textView.getResources().getString(R.string.ht) : folder);
                textView.setSelected(selectedItem.equals(folder));
                // The click passes the position bound now and the raw folder name.
                viewHolder.itemView.setOnClickListener(view -> notifyItemClicked(position, folder, view));
            } else if (getItemViewType(position) == 0) {
                viewHolder.itemView.setOnClickListener(this::notifyActionClicked);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        public void setActionClickListener(ActionClickListener listener) {
            actionClickListener = listener;
        }

        public void setItemClickListener(ItemClickListener listener) {
            itemClickListener = listener;
        }

        private static class SuggestionHolder extends RecyclerView.ViewHolder {
            private final TextView textView;

            public SuggestionHolder(View itemView) {
                super(itemView);
                // The id is set on the item view itself in onCreateViewHolder(), so this lookup can return the root
                // view.
                textView = itemView.findViewById(textViewId);
            }

            public TextView getTextView() {
                return textView;
            }
        }
    }


    /**
     * The parent fragment manager receives the row id, which is the new id after an insert, plus
     * the original position.
     */
    private void sendBookmarkResult() {
        Bundle resultBundle = new Bundle();
        resultBundle.putInt("id", bookmarkId);
        resultBundle.putInt("position", position);
        getParentFragmentManager().setFragmentResult("bookmarkResult", resultBundle);
    }

    /**
     * Runs on the main thread. The sorted list becomes the adapter's backing list, and the
     * selection comes from the folder hint that populateFields already set.
     */
    private void bindSuggestions(List<String> suggestions) {
        suggestionAdapter = new SuggestionAdapter(suggestions);
        suggestionAdapter.setActionClickListener(this::showAddFolderDialog);
        suggestionAdapter.setItemClickListener(this::onSuggestionSelected);
        suggestionAdapter.setSelectedItem(folderText.getHint().toString());
        suggestionList.setAdapter(suggestionAdapter);
    }

    /**
     * Reads and sorts on the io thread, then binds on the main thread. The subscription is
     * disposed with the lifecycle. An error is only logged and leaves the list without an adapter.
     */
    private void loadSuggestions() {
        Observable.fromCallable(this::loadFolders)
                .map(this::sortFolders)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::bindSuggestions, Timber::e);
    }

    private void populateFields() {
        bookmarkStore = BookmarkDatabase.getInstance(requireContext());
        int id = getArguments() == null ? -1 : getArguments().getInt("id", -1);
        position = getArguments() == null ? 0 : getArguments().getInt("position", 0);
        Timber.d("params, id: %d, position: %d", id, position);

        isNewBookmark = id == -1;

        String title, url, folder;
        if (id != -1) {
            HistoryItem historyItem = bookmarkStore.getBookmark(id);
            // A stored item with an empty URL counts as missing and falls through to the
            // new-bookmark path.
            if (historyItem != null && !historyItem.getUrl().isEmpty()) {
                bookmarkId = id;
                title = historyItem.getTitle();
                url = historyItem.getUrl();
                titleInput.setText(title);
                urlInput.setText(url);
                folder = historyItem.getFolder();
                // The hint holds the raw folder name that save() stores, and the text holds what
                // the user sees.
                folderText.setHint(folder);
                folderText.setText(historyItem.getFolder()
                        .isEmpty() ? getString(R.string.ht) : folder);
                return;
            }
        }
        bookmarkId = -1;
        toolbar.setTitle(getString(R.string.a));

        title = getArguments() == null ? "" : getArguments().getString("title", "");
        url = getArguments() == null ? "https://" : getArguments().getString("url", "https://");
        titleInput.setText(title);
        urlInput.setText(url);

        // An empty hint selects the default folder.
        folderText.setHint("");
        folderText.setText(getString(R.string.ht));
    }

    /**
     * Adds the "" default-folder entry, plus the current hint when it is missing from the stored
     * names, so a bookmark's folder is always listable. Names are sorted by their uppercased
     * pinyin transliteration, so Latin names compare case-insensitively among Chinese ones.
     */
    private List sortFolders(String[] folders) {
        List<String> sortedFolders = new ArrayList<>(Arrays.asList(folders));
        sortedFolders.add("");

        String hint = folderText.getHint().toString();
        if (!hint.isEmpty() && !sortedFolders.contains(hint)) {
            sortedFolders.add(hint);
        }

        Collections.sort(sortedFolders, (lhs, rhs) -> Pinyin.toPinyin(lhs.toUpperCase(), "")
                .compareTo(Pinyin.toPinyin(rhs.toUpperCase(), "")));

        return sortedFolders;
    }

    /**
     * Updates the highlight and the field together, then collapses the list.
     */
    private void onSuggestionSelected(View view, int position, String folderName) {
        suggestionAdapter.setSelectedItem(folderName);
        folderText.setHint(folderName);
        folderText.setText(folderName.length() == 0 ? getString(R.string.ht) : folderName);
        toggleSuggestions();
    }

    /**
     * The dialog has one text field; OK hands it to onFolderAdded.
     */
    private void showAddFolderDialog(View view) {
        DialogBuilder dialogBuilder = DialogBuilder.create(requireContext());
        dialogBuilder.setTitleRes(R.string.z);
        dialogBuilder.addEditTextHintRes("", R.string.et, 1);
        dialogBuilder.setPositiveButtonRes(android.R.string.ok, this::onFolderAdded);
        dialogBuilder.setNegativeButtonRes(android.R.string.cancel, null);
        dialogBuilder.show();
    }

    private String[] loadFolders() {
        return BookmarkDatabase.getInstance(requireContext()).getFolderNames();
    }

    /**
     * Returns without change when ChoiceUtils.isInvalid rejects the edits. Otherwise the first
     * edit is added to the list, but it is not selected, and nothing is written to the database
     * here.
     */
    private void onFolderAdded(View view, DialogBuilder.Result result) {
        if (ChoiceUtils.isInvalid(result.edits, 1)) {
            return;
        }
        suggestionAdapter.prependItem(result.edits[0]);
    }

    private void onFieldClick(View view) {
        toggleSuggestions();
    }

    private void onArrowClick(View view) {
        toggleSuggestions();
    }

    /**
     * Lets a tap on the label flip the checkbox just like a tap on the box.
     */
    private void onCheckLabelClick(View view) {
        addToHomeBox.setChecked(!addToHomeBox.isChecked());
    }

    /**
     * Runs on an io thread. The favorite is added before, and regardless of, the bookmark write.
     * An insert result of -1 reports failure; otherwise the update result is returned.
     */
    private Boolean saveBookmark(boolean addToHome, String url, String title, String folder) {
        if (addToHome) {
            bookmarkStore.addFavorite(new HistoryItem(url, title));
            DataChecker.getInstance().set(1);
        }

        if (bookmarkId == -1) {
            bookmarkId = (int) bookmarkStore.insert
                    (new HistoryItem(url, title, folder));
            return bookmarkId != -1;
        } else {
            return bookmarkStore.update(bookmarkId, url, title, folder);
        }
    }

    /**
     * Goes back even when the save failed. The toast and the fragment result only follow success,
     * and the toast only for a bookmark opened without an id.
     */
    private void onSaveResult(Boolean result) {
        if (result) {
            if (isNewBookmark) {
                ToastUtils.show(requireContext(), R.string.fv);
            }
            sendBookmarkResult();
        }
        requireActivity().onBackPressed();
    }

    private void onSaveClick(View view) {
        save();
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.o, container, false);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout toolbar) {
        super.onHeaderCreated(toolbar);
        ToolbarHelper.setTitleFromResource(toolbar, R.string.jm);
        toolbar.addMenuItem(new TitleBarLayout.MenuItem(
                ViewCompat.generateViewId(), 0, null, getString(R.string.dh)), this::onSaveClick);
        this.toolbar = toolbar;
    }

    /**
     * Used as the end action of the fade-out, so the list stays laid out while it fades.
     */
    private void hideSuggestions() {
        suggestionList.setVisibility(View.GONE);
    }

    /**
     * The title is checked before the URL; an empty one shakes its field and nothing is saved. The
     * URL is cleaned with the current search engine, and the folder is read from the hint. All
     * values are captured on the main thread before the background write.
     */
    private void save() {
        String title = titleInput.getText().toString();
        String url = TextCleaner.cleanUrl(urlInput.getText().toString(),
                AppLocator.getSettings().getSearchEngine());
        String folder = folderText.getHint().toString();

        if (TextUtils.isEmpty(title)) {
            UiUtils.shake(titleInput);
        } else if (TextUtils.isEmpty(url)) {
            UiUtils.shake(urlInput);
        } else {
            // Ignore repeated taps within 300 ms
            if (SystemClock.uptimeMillis() - lastSaveTime < 300L) {
                return;
            }
            lastSaveTime = SystemClock.uptimeMillis();
            boolean addToHome = addToHomeBox.isChecked();

            Single.fromCallable(() -> saveBookmark(addToHome, url, title, folder))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(this::onSaveResult, Timber::e);
        }
    }

    /**
     * GONE means collapsed, so a tap expands. Expanding rotates the arrow by 180 degrees and fades
     * the list in, while collapsing rotates it back to an absolute 0 and hides the list after
     * fading out. Example: the arrow goes 0 → 180 on open and 180 → 0 on close.
     */
    private void toggleSuggestions() {
        boolean isExpand = suggestionList.getVisibility() == View.GONE;
        AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        if (isExpand) {
            arrowIcon.animate()
                    .rotationBy(180)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();
            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.animate()
                    .alpha(1f)
                    .setDuration(40)
                    .setInterpolator(interpolator)
                    .start();
        } else {
            arrowIcon.animate()
                    .rotation(0)
                    .setDuration(140)
                    .setInterpolator(interpolator)
                    .start();
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(suggestionList);
            animator.alpha(0);
            animator.setDuration(40);
            animator.withEndAction(this::hideSuggestions);
            animator.setInterpolator(interpolator);
            animator.start();
        }
    }

    /**
     * Uptime in milliseconds of the last accepted save, used for the 300 ms guard in save().
     */
    private long lastSaveTime;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        titleInput = view.findViewById(R.id.ar);
        urlInput = view.findViewById(R.id.as);
        folderText = view.findViewById(R.id.dm);
        arrowIcon = view.findViewById(R.id.bt);

        suggestionList = view.findViewById(R.id.cd);
        suggestionList.setItemAnimator(new DefaultItemAnimator());
        suggestionList.setLayoutManager(new FlowLayoutManager());
        suggestionList.addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(requireContext(), 2)));

        folderText.setOnClickListener(this::onFieldClick);
        arrowIcon.setOnClickListener(this::onArrowClick);

        addToHomeBox = view.findViewById(R.id.ag);
        checkLabel = view.findViewById(R.id.d9);
        checkLabel.setOnClickListener(this::onCheckLabelClick);

        populateFields();
        loadSuggestions();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            AppInfo.hideKeyboard(contentLayout);
        }
    }

    @Override
    public void onPause() {
        AppInfo.hideKeyboard(contentLayout);
        super.onPause();
    }
}
