/*
 * Dialog that edits one favorite's title, address and icon. onCreate reads the design settings and
 * icon folder, onViewCreated wires the views, and loadArguments then fetches the stored item by id
 * or by address and fills the fields. Database, file and icon work runs on Schedulers.io(), its
 * result is delivered on the main thread, and AutoDispose ties each chain to the fragment
 * lifecycle. A successful save, or closing after an icon change, posts the item id to the
 * activity's fragment manager under "fav_result".
 */
package com.pelvevan.favorites;

import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.fragment.app.DialogFragment;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.ui.util.DataChecker;
import app.ui.util.Optional;
import app.ui.util.PickImageContract;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;

import com.pelvevan.config.AppLocator;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.vrm.R;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.io.File;

public class BookmarkDialogFragment extends DialogFragment {

    /**
     * Created as a field initializer so the launcher is registered before the fragment starts, as
     * registerForActivityResult requires; the picked Uri goes to onPicked.
     */
    private final ActivityResultLauncher<Void> pickerLauncher =
            registerForActivityResult(new PickImageContract(), this::onPicked);
    private long lastSaveTime;
    /**
     * Uptime of the last single icon tap. It is reset to 0 after a double tap, so a third quick
     * tap starts a new pair instead of opening the picker again.
     */
    private long lastClickTime;
    private BookmarkDatabase bookmarkDb;
    private FavoritesDesignInfo design;
    private ImageView iconView;
    private EditText nameEdit;
    private EditText urlEdit;
    /**
     * Set when an icon was deleted or replaced; finishWithResult posts a result only when this is
     * true.
     */
    private boolean iconChanged;
    /**
     * Starts as a blank item from onViewCreated and is replaced only when loadArguments finds a
     * stored one; saveBookmark writes the edited fields into it.
     */
    private HistoryItem bookmark;
    private String iconDir;

    /**
     * If the title is empty, or cleanUrl (given the configured search engine) turns the address
     * into an empty string, that field shakes and nothing is saved. The debounce time is recorded
     * before validation, so a rejected tap still blocks taps for the next 300 ms.
     */
    private void saveBookmark() {
        // Ignore repeated taps within 300 ms.
        if (SystemClock.uptimeMillis() - lastSaveTime < 300L) {
            return;
        }
        lastSaveTime = SystemClock.uptimeMillis();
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
        // The id returned by saveFavorite reaches onSaved on the main thread; errors are only
        // logged.
        Single.just(bookmark)
                .map(this::saveToDb)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> onSaved(c), Timber::e);
    }

    /**
     * Removes the cached icon stored under the address's host. Only when the delete succeeds does
     * it mark the icon as changed, bounce the view up half its height and back over 280 ms, and
     * reload the icon, which now falls back to the plain background.
     */
    private void deleteIcon() {
        String url = IntentUtils.getHost(bookmark.getUrl(), false);
        boolean deleted = IconCache.deleteIcon(iconDir, url);
        Timber.d("delete fav icon: %s, %s", deleted, url);
        if (deleted) {
            iconChanged = true;
            ObjectAnimator anim = ObjectAnimator.ofFloat(iconView, "translationY",
                    0.0f, iconView.getHeight() * -0.5f, 0.0f).setDuration(280L);
            anim.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
            anim.start();

            loadIcon(url);

            DataChecker.getInstance().set(13);
        }
    }

    /**
     * The result carries bookmark's current id and is posted only after an icon change; otherwise
     * the dialog just closes.
     */
    private void finishWithResult() {
        if (iconChanged) {
            Bundle result = new Bundle();
            result.putLong("result_id", bookmark.getId());
            requireActivity().getSupportFragmentManager().setFragmentResult("fav_result", result);
        }
        dismiss();
    }

    /**
     * If the lookup returns null, RxJava signals an error instead of a value, so this is skipped
     * and the blank bookmark stays.
     */
    private void showBookmark(HistoryItem data) {
        this.bookmark = data;
        String url = data.getUrl();
        nameEdit.setText(data.getTitle());
        urlEdit.setText(url);
        loadIcon(IntentUtils.getHost(url, false));
    }

    private HistoryItem loadBookmarkById(int id) {
        return bookmarkDb.getFavorite(id);
    }

    private HistoryItem loadBookmarkByUrl(String url) {
        return bookmarkDb.getFavoriteByUrl(url);
    }

    /**
     * Runs on the io thread. The icon side is 32 dp, and the corner radius is the design radius
     * out of 127 times half the side: radius 64 with a 96 px side gives (64/127)·96/2 ≈ 24.2,
     * truncated to 24 px. With no cached icon, a background of the same radius is returned, so the
     * Single never emits null.
     */
    private Drawable loadIconDrawable(String url) {
        int iconSize = UiUtils.dpToPx(requireContext(), 32.0f);
        float roundRatio = design.getRadius() / 127.0f;
        int iconRadius = (int) (roundRatio * iconSize / 2.0f);
        Drawable icon = IconCache.loadIconDrawable(iconDir, url, iconSize,
                iconSize, iconRadius);
        return icon == null ? IconCache.createIconBackground(requireContext(), iconRadius) : icon;
    }

    private void showIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    /**
     * A null Uri ends here without work; otherwise the copy result reaches onIconCopied.
     */
    private void onPicked(Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        // The address is read here on the main thread; the copy runs on the worker.
        String inputUrl = urlEdit.getText().toString();
        Single.just(imageUri)
                .map(uri -> copyIcon(uri, inputUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> onIconCopied(c), Timber::e);
    }

    /**
     * Runs on the io thread. The image is copied to cache.png in the icon folder and then renamed
     * to the host of the typed address, so IconCache finds it under that host. The result is empty
     * when the copy fails, the address is not a valid URL, or the rename fails; Optional avoids a
     * null emission, which RxJava treats as an error.
     */
    private Optional copyIcon(Uri imageUri, String inputUrl) {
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
            loadIcon((String) result.get());
        }
    }

    private void onSaveClick(View view) {
        saveBookmark();
    }

    private void onDoneClick(View view) {
        finishWithResult();
    }

    private boolean onIconLongClick(View view) {
        deleteIcon();
        return true;
    }

    private void onIconClick(View view) {
        // A double tap opens the image picker.
        boolean doubleClick = SystemClock.uptimeMillis() - lastClickTime <= 300L;
        if (doubleClick) {
            pickIcon();
            lastClickTime = 0L;
        } else {
            lastClickTime = SystemClock.uptimeMillis();
        }
    }

    private Long saveToDb(HistoryItem bookmark) {
        return bookmarkDb.saveFavorite(bookmark);
    }

    /**
     * A negative id from saveFavorite means failure: the dialog stays open and shows a toast.
     * Otherwise the saved id is posted under "fav_result" and the dialog closes.
     */
    private void onSaved(Long id) {
        if (id >= 0) {
            Bundle result = new Bundle();
            result.putLong("result_id", id);
            requireActivity().getSupportFragmentManager().setFragmentResult("fav_result", result);
            dismiss();
        } else {
            ToastUtils.show(requireContext(), R.string.jy);
        }
    }

    /**
     * A non-negative "id" argument wins. Otherwise a non-empty "url" is looked up, and with
     * neither the fields stay empty and bookmark stays blank.
     */
    private void loadArguments() {
        int id = getArguments() != null ? getArguments().getInt("id", -1) : -1;
        if (id >= 0) {
            Single.fromCallable(() -> loadBookmarkById(id))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(c -> showBookmark(c), Timber::e);
        } else {
            String url = getArguments() != null ? getArguments().getString("url", null) : null;
            if (url == null || url.isEmpty()) {
                return;
            }
            Single.just(url)
                    .map(this::loadBookmarkByUrl)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                    .subscribe(c -> showBookmark(c), Timber::e);
        }
    }

    /**
     * Skipped when the design disables icons, because the icon view is hidden then.
     */
    private void loadIcon(String url) {
        if (design.isIconDisabled()) {
            return;
        }

        Single.just(url)
                .map(this::loadIconDrawable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(c -> showIcon(c), Timber::e);
    }

    public static BookmarkDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A negative id leaves the dialog empty, because loadArguments then looks for a "url" argument
     * that this factory never sets.
     */
    public static BookmarkDialogFragment newInstance(int id) {
        Bundle args = new Bundle();
        args.putInt("id", id);
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If no app can handle the pick, the exception is logged and the tap is ignored.
     */
    private void pickIcon() {
        try {
            pickerLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.dg).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.dc).setOnClickListener(this::onDoneClick);
        nameEdit = view.findViewById(R.id.ar);
        urlEdit = view.findViewById(R.id.as);
        iconView = view.findViewById(R.id.bl);
        iconView.setOnLongClickListener(this::onIconLongClick);
        iconView.setOnClickListener(this::onIconClick);

        if (design.isIconDisabled()) {
            iconView.setVisibility(View.GONE);
        }
        // The database and the blank bookmark must exist before loadArguments runs, because its
        // callbacks and the save path use them.
        bookmarkDb = BookmarkDatabase.getInstance(requireContext());
        bookmark = new HistoryItem();
        loadArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.j);
        design = AppLocator.getSettings().getFavoriteDesign();
        iconDir = IconCache.getIconDir(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.i, parent, false);
    }
}
