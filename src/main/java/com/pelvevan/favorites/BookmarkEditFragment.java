/*
 * Editing page shown inside a parent fragment that shares FavoriteViewModel with it. The bookmark
 * to edit arrives through selectedItem, and the page leaves by calling returnToGrid. bindBookmark
 * fills the fields and loads the icon. Saving, picking an icon and clearing an icon run their
 * database or file work on Schedulers.io() and handle results on the main thread under
 * AutoDispose. A clear button next to the icon is visible only while a cached icon exists, and
 * tapping the icon opens the picker only while that button is hidden.
 */
package com.pelvevan.favorites;

import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.ui.util.DataChecker;
import app.ui.util.Optional;
import app.ui.util.PickImageContract;
import app.ui.util.ThrottledClickListener;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.vrm.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import timber.log.Timber;

public class BookmarkEditFragment extends BaseFragment {

    /**
     * Registered at construction, as registerForActivityResult requires; handlePickedIcon ignores
     * a null Uri.
     */
    private final ActivityResultLauncher<Void> pickerLauncher =
            registerForActivityResult(new PickImageContract(), this::handlePickedIcon);
    private ImageView clearIconView;
    private BookmarkDatabase bookmarkDb;
    private FavoritesDesignInfo design;
    /**
     * Obtained from the parent fragment's ViewModelProvider so it is shared with the grid; it
     * stays null when there is no parent fragment.
     */
    private FavoriteViewModel viewModel;
    private String iconDir;
    /**
     * True once an icon was cleared or replaced; closeEditPage hands bookmark back only in that
     * case.
     */
    private boolean iconChanged;
    /**
     * Set by bindBookmark and may be null; clearIcon and pickIcon return early in that case.
     */
    private HistoryItem bookmark;
    private EditText nameEdit;
    private EditText urlEdit;
    private ImageView iconView;

    /**
     * Deletes the cached icon for the bookmark's host. Only on success does it hide the clear
     * button and reload, which now yields the placeholder.
     */
    private void clearIcon() {
        if (bookmark == null) {
            return;
        }

        String url = IntentUtils.getHost(bookmark.getUrl(), false);
        boolean removed = IconCache.deleteIcon(iconDir, url);
        if (removed) {
            iconChanged = true;
            clearIconView.setVisibility(View.GONE);
            loadIcon(url);

            DataChecker.getInstance().set(1);
        }
    }

    private void closeEditPage() {
        // Null tells the grid that nothing changed; the bookmark itself is passed only after an
        // icon change.
        viewModel.returnToGrid(iconChanged ? bookmark : null);
    }

    /**
     * Runs on the io thread. The side is 42 dp and the corner radius is the design radius out of
     * 127 times half the side, so 127 gives side/2, which makes the icon fully round. The pair's
     * first value is true when no cached icon exists and the background, built with twice the
     * corner radius, stands in.
     */
    private Pair makeIconResult(String url) {
        int size = UiUtils.dpToPx(requireContext(), 42.0f);
        float radius = design.getRadius() / 127.0f;
        int cornerRadius = (int) (radius * size / 2.0f);
        Drawable icon = IconCache.loadIconDrawable(iconDir, url, size, size, cornerRadius);
        boolean placeholder = icon == null;
        if (placeholder) {
            icon = IconCache.createIconBackground(requireContext(), cornerRadius * 2);
        }
        return new Pair<>(placeholder, icon);
    }

    /**
     * The clear button shows only for a real cached icon, never for the placeholder.
     */
    private void showIconResult(Pair result) {
        clearIconView.setVisibility(result.first == Boolean.FALSE ? View.VISIBLE : View.GONE);
        iconView.setImageDrawable((Drawable) result.second);
    }

    private void handlePickedIcon(Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        // The address is read here on the main thread; the copy runs on the worker.
        String inputUrl = urlEdit.getText().toString();
        Single.just(imageUri)
                .map(uri -> copyIconFile(uri, inputUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> onIconCopied(c),
                        Timber::e);
    }

    /**
     * Copies the image to cache.png in the icon folder, then renames it to the host of the typed
     * address. The result is empty when the copy fails, the address is not a valid URL or the
     * rename fails; Optional avoids a null emission, which RxJava treats as an error.
     */
    private Optional copyIconFile(Uri imageUri, String inputUrl) {
        File outFile = new File(iconDir, "cache.png");
        String tempIcon = FileUtils.copyUriToFile(requireContext(), imageUri, outFile);
        String url = null;
        if (tempIcon != null && !tempIcon.isEmpty()) {
            if (TextCleaner.isValidUrl(inputUrl)) {
                inputUrl = IntentUtils.getHost(inputUrl, false);
            } else {
                inputUrl = "";
            }
            if (inputUrl != null && !inputUrl.isEmpty()) {
                boolean renamed = IconCache.renameIcon(iconDir, tempIcon, inputUrl);
                if (renamed) {
                    url = inputUrl;
                }
            }
        }

        return Optional.ofNullable(url);
    }

    private void onIconCopied(Optional result) {
        if (result.isPresent()) {
            iconChanged = true;
            DataChecker.getInstance().set(1);
            loadIcon((String) result.get());
        }
    }

    private void onCloseClick(View view) {
        closeEditPage();
    }

    private void onClearIconClick(View view) {
        clearIcon();
    }

    private boolean onIconLongClick(View view) {
        clearIcon();
        return true;
    }

    /**
     * Opens the picker only while the clear button is hidden, that is while the placeholder shows,
     * so an existing icon has to be cleared first.
     */
    private void onIconClick(View view) {
        if (clearIconView.getVisibility() == View.GONE) {
            pickIcon();
        }
    }

    /**
     * A negative id from saveFavorite is a failure and keeps the page open with a toast; otherwise
     * the saved bookmark goes back to the grid.
     */
    private void onSaved(Long id) {
        if(id >= 0) {
            DataChecker.getInstance().set(1);
            viewModel.returnToGrid(bookmark);
        } else {
            ToastUtils.show(requireContext(), R.string.jy);
        }
    }

    private Long saveToDb(HistoryItem bookmark) {
        return bookmarkDb.saveFavorite(bookmark);
    }

    private void loadIcon(String url) {
        Single.just(url)
                .map(this::makeIconResult)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> showIconResult(c),
                        Timber::e);
    }

    private void pickIcon() {
        if (bookmark == null) {
            return;
        }

        try {
            pickerLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * If the title is empty, or cleanUrl turns the address into an empty string, that field shakes
     * and the bookmark is not written.
     */
    private void saveBookmark() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            UiUtils.shake(nameEdit);
            return;
        }
        String url = TextCleaner.cleanUrl(urlEdit.getText().toString(),
                AppLocator.getSettings().getSearchEngine());
        if (TextUtils.isEmpty(url)) {
            UiUtils.shake(urlEdit);
            return;
        }

        bookmark.setTitle(name);
        bookmark.setUrl(url);
        Single.just(bookmark)
                .map(this::saveToDb)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> onSaved(c),
                        Timber::e);
    }

    /**
     * Observer for selectedItem. A null item clears the reference but leaves the fields as they
     * were.
     */
    private void bindBookmark(HistoryItem bookmark) {
        this.bookmark = bookmark;
        if (bookmark == null) {
            return;
        }

        urlEdit.setText(bookmark.getUrl());
        nameEdit.setText(bookmark.getTitle());
        if (!design.isIconDisabled()) {
            loadIcon(IntentUtils.getHost(bookmark.getUrl(), false));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dg).setOnClickListener(new ThrottledClickListener() {
            @Override
            protected void onThrottledClick(View view) {
                saveBookmark();
            }
        });
        view.findViewById(R.id.be).setOnClickListener(this::onCloseClick);
        clearIconView = view.findViewById(R.id.bh);
        clearIconView.setOnClickListener(this::onClearIconClick);
        nameEdit = view.findViewById(R.id.ar);
        urlEdit = view.findViewById(R.id.as);
        iconView = view.findViewById(R.id.bl);
        iconView.setOnLongClickListener(this::onIconLongClick);
        iconView.setOnClickListener(this::onIconClick);

        if (design.isIconDisabled()) {
            iconView.setVisibility(View.GONE);
            clearIconView.setVisibility(View.GONE);
        }

        // Tied to the view lifecycle so updates stop when the view is destroyed; LiveData also
        // delivers the current value at once if one is set.
        viewModel.selectedItem.observe(getViewLifecycleOwner(), this::bindBookmark);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate so they exist before onViewCreated registers the observer that uses
        // them.
        bookmarkDb = BookmarkDatabase.getInstance(requireContext());
        design = AppLocator.getSettings().getFavoriteDesign();
        iconDir = IconCache.getIconDir(requireContext());
        if (getParentFragment() != null) {
            viewModel = new ViewModelProvider(getParentFragment()).get(FavoriteViewModel.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.p, parent, false);
    }
}
