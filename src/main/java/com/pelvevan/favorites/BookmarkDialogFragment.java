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
import androidx.fragment.app.DialogFragment;

import autodispose2.q;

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

import g.a.a.b.o;
import g.a.a.c.d_2;

import j.a.a;

import java.io.File;

public class BookmarkDialogFragment extends DialogFragment {

    private final ActivityResultLauncher<Void> pickerLauncher =
            e2(new PickImageContract(), this::onPicked);
    private long lastSaveTime;
    private long lastClickTime;
    private BookmarkDatabase bookmarkDb;
    private FavoritesDesignInfo appSettings;
    private ImageView iconView;
    private EditText nameEdit;
    private EditText urlEdit;
    private boolean iconChanged;
    private HistoryItem bookmark;
    private String iconDir;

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
        ((q) o.f(bookmark)
                .g(this::saveToDb)
                .j(g.a.a.g.a.b())
                .h(g.a.a.a.b.b.b())
                .k(autodispose2.b.a(autodispose2.androidx.lifecycle.b.g(this))))
                .a((d_2<Long>) c -> onSaved(c), (d_2<Throwable>) a::d);
    }

    private void deleteIcon() {
        String url = IntentUtils.normalizeUrl(bookmark.getUrl(), false);
        boolean remove = IconCache.deleteIcon(iconDir, url);
        a.a("delete fav icon: %s, %s", remove, url);
        if (remove) {
            iconChanged = true;
            ObjectAnimator anim = ObjectAnimator.ofFloat(iconView, "translationY",
                    0.0f, iconView.getHeight() * -0.5f, 0.0f).setDuration(280L);
            anim.setInterpolator(d.c.f.u.b.a(0.2f, 0.2f, 0.8f, 0.8f));
            anim.start();

            loadIcon(url);

            DataChecker.getInstance().set(13);
        }
    }

    private void finishWithResult() {
        if (iconChanged) {
            Bundle result = new Bundle();
            result.putLong("result_id", bookmark.getId());
            b().m().o1("fav_result", result);
        }
        G2();
    }

    private void showBookmarkFromUrl(HistoryItem data) {
        this.bookmark = data;
        String url = data.getUrl();
        nameEdit.setText(data.getTitle());
        urlEdit.setText(url);
        loadIcon(IntentUtils.normalizeUrl(url, false));
    }

    private HistoryItem loadBookmarkById(int beginId) {
        return bookmarkDb.getById(beginId);
    }

    private void showBookmarkFromId(HistoryItem data) {
        this.bookmark = data;
        String url = data.getUrl();
        nameEdit.setText(data.getTitle());
        urlEdit.setText(url);
        loadIcon(IntentUtils.normalizeUrl(url, false));
    }

    private HistoryItem loadBookmarkByUrl(String url) {
        return bookmarkDb.getByUrl(url);
    }

    private Drawable loadIconDrawable(String url) {
        int iconSize = UiUtils.dpToPx(z(), 32.0f);
        float roundRatio = appSettings.getRadius() / 127.0f;
        int iconRadius = (int) (roundRatio * iconSize / 2.0f);
        Drawable icon = IconCache.loadIconDrawable(iconDir, url, iconSize,
                iconSize, iconRadius);
        return icon == null ? IconCache.createIconBackground(z(), iconRadius) : icon;
    }

    private void showIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    private void onPicked(Uri imageUri) {
        if (imageUri == null) {
            return;
        }

        ((q) o.f(imageUri)
                .g(this::copyIcon)
                .j(g.a.a.g.a.b())
                .h(g.a.a.a.b.b.b())
                .k(autodispose2.b.a(autodispose2.androidx.lifecycle.b.g(this))))
                .a((d_2<Optional>) c -> onIconCopied(c), (d_2<Throwable>) a::d);
    }

    private Optional copyIcon(Uri imageUri) {
        File outFile = new File(iconDir, "cache.png");
        String tempIcon = FileUtils.copyUriToFile(z(), imageUri, outFile);
        String url = null;
        if (tempIcon != null && !tempIcon.isEmpty()) {
            String inputUrl = urlEdit.getText().toString();
            if (TextCleaner.isValidUrl(inputUrl)) {
                inputUrl = IntentUtils.normalizeUrl(inputUrl, false);
            } else {
                inputUrl = "";
            }
            if (inputUrl != null && !inputUrl.isEmpty()) {
                boolean renamed = IconCache.renameIcon(iconDir, tempIcon, inputUrl);
                if (renamed) {
                    url = inputUrl;
                    iconChanged = true;
                }
            }
        }

        return Optional.ofNullable(url);
    }

    private void onIconCopied(Optional result) {
        if (result.isPresent()) {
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
        return bookmarkDb.saveItem(bookmark);
    }

    private void onSaved(Long beginId) {
        if (beginId >= 0) {
            Bundle result = new Bundle();
            result.putLong("result_id", beginId);
            b().m().o1("fav_result", result);
            G2();
        } else {
            ToastUtils.show(z(), R.string.jy);
        }
    }

    private void loadArguments() {
        int id = f0() != null ? f0().getInt("id", -1) : -1;
        if (id >= 0) {
            final int beginId = id;
            ((q) o.e(() -> loadBookmarkById(beginId))
                    .j(g.a.a.g.a.b())
                    .h(g.a.a.a.b.b.b())
                    .k(autodispose2.b.a(autodispose2.androidx.lifecycle.b.g(this))))
                    .a((d_2<HistoryItem>) c -> showBookmarkFromId(c), (d_2<Throwable>) a::d);
        } else {
            String url = f0() != null ? f0().getString("url", null) : null;
            if (url == null || url.isEmpty()) {
                return;
            }
            ((q) o.f(url)
                    .g(this::loadBookmarkByUrl)
                    .j(g.a.a.g.a.b())
                    .h(g.a.a.a.b.b.b())
                    .k(autodispose2.b.a(autodispose2.androidx.lifecycle.b.g(this))))
                    .a((d_2<HistoryItem>) c -> showBookmarkFromUrl(c), (d_2<Throwable>) a::d);
        }
    }

    private void loadIcon(String url) {
        if (appSettings.isIconDisabled()) {
            return;
        }

        ((q) o.f(url)
                .g(this::loadIconDrawable)
                .j(g.a.a.g.a.b())
                .h(g.a.a.a.b.b.b())
                .k(autodispose2.b.a(autodispose2.androidx.lifecycle.b.g(this))))
                .a((d_2<Drawable>) c -> showIcon(c), (d_2<Throwable>) a::d);
    }

    public static BookmarkDialogFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("url", url);
        BookmarkDialogFragment fragment = new BookmarkDialogFragment();
        fragment.o2(args);
        return fragment;
    }

    private void pickIcon() {
        try {
            pickerLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            a.d(e);
        }
    }

    @Override
    public void D1(View view, Bundle savedInstanceState) {
        super.D1(view, savedInstanceState);
        view.findViewById(R.id.dg).setOnClickListener(this::onSaveClick);
        view.findViewById(R.id.dc).setOnClickListener(this::onDoneClick);
        nameEdit = view.findViewById(R.id.ar);
        urlEdit = view.findViewById(R.id.as);
        iconView = view.findViewById(R.id.bl);
        iconView.setOnLongClickListener(this::onIconLongClick);
        iconView.setOnClickListener(this::onIconClick);

        if (appSettings.isIconDisabled()) {
            iconView.setVisibility(View.GONE);
        }
        bookmarkDb = BookmarkDatabase.getInstance(z());
        bookmark = new HistoryItem();
        loadArguments();
    }

    @Override
    public void e1(Bundle savedInstanceState) {
        super.e1(savedInstanceState);
        N2(STYLE_NO_TITLE, R.style.j);
        appSettings = AppLocator.getSettings().getFavoritesDesignInfo();
        iconDir = IconCache.getIconDir(z());
    }

    @Override
    public View i1(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.i, parent, false);
    }
}
