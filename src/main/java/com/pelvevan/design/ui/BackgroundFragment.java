/*
 * Shows a grid of background choices and writes the chosen one into the shared AppConfig: a clear
 * entry at position 0, an image entry at position 1 and preset colours after it. onCreate fetches
 * the settings and a HomeViewModel scoped to the parent fragment, and onCreateView builds the
 * RecyclerView. onViewCreated then fills the list, works out which entry matches the stored
 * settings and attaches the adapter, so those steps must run in that order. Taps go to
 * onItemClicked; the image entry launches a picker whose result is copied into the cache on an IO
 * thread and applied in onImageLoaded. selectedIndex holds the highlighted position, and every
 * change to it notifies both the old and the new position so bindItem redraws their highlight.
 */
package com.pelvevan.design.ui;

import android.content.ActivityNotFoundException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;
import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.util.DataChecker;
import app.ui.util.Optional;
import app.ui.util.PickImageContract;
import app.ui.core.view.ViewBuilder;
import com.valmeno.support.widget.SpaceItemDecoration;
import com.pelvevan.config.AppLocator;
import com.pelvevan.home.HomeViewModel;
import com.pelvevan.file.FileUtils;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.vrm.R;
import lib.ui.view.ViewUtils;


import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;
import java.util.ArrayList;
import java.util.List;

public class BackgroundFragment extends BaseFragment {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private int selectedIndex = 0;
    /**
     * Created in onViewCreated and also used by onImageLoaded and onItemClicked, which therefore
     * rely on the view having been built.
     */
    private SimpleListAdapter<ListItem> adapter;
    private RecyclerView recyclerView;
    /**
     * The AppConfig taken from AppLocator in onCreate; the background image path and colour are
     * read from and written to it.
     */
    private AppConfig settings;

    private HomeViewModel viewModel;

    /**
     * Registered as a field initializer so registration precedes onCreate, as the Activity Result
     * API requires; the picked Uri goes to onImagePicked.
     */
    private final ActivityResultLauncher<Void> imageLauncher =
            registerForActivityResult(new PickImageContract(), this::onImagePicked);

    // ------------------------------------------------------------------------
    // Drawable helpers
    // ------------------------------------------------------------------------

    private Drawable createColorDrawable(final int color) {
        // A plain fill with the same 32dp corners; passing stroke colour 0 skips setStroke.
        return createRoundedDrawable(color, 0, 0);
    }

    /**
     * Builds a GradientDrawable with 32dp corners; strokePx is passed through dpToPx, so it counts
     * dp, e.g. 2 becomes 6 pixels at density 3.
     */
    private Drawable createRoundedDrawable(final int color, final int strokeColor,
            final int strokePx) {

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(UiUtils.dpToPx(requireContext(), 32));

        // Colour 0 (Color.TRANSPARENT) doubles as "no stroke", so a fully transparent outline
        // cannot be requested here.
        if (strokeColor != 0) {
            drawable.setStroke(UiUtils.dpToPx(requireContext(), strokePx), strokeColor);
        }

        return drawable;
    }

    /**
     * Draws the image entry: a transparent rounded box with a 2dp accent outline, layered under
     * the b_ icon tinted with the same accent.
     */
    private Drawable createImageDrawable() {
        final int accent = ChoiceUtils.resolveColor(requireContext(), R.attr.a0);
        final Drawable box = createRoundedDrawable(Color.TRANSPARENT, accent, 2);

        final Drawable icon = ContextCompat.getDrawable(requireContext(), R.drawable.b_);
        if (icon != null) {
            // SRC_IN keeps the icon's shape but replaces its colours with the accent.
            icon.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }

        final LayerDrawable result = new LayerDrawable(new Drawable[] {box, icon});
        final int pad = UiUtils.dpToPx(requireContext(), 16.0f);
        // Layer 1 is the icon; insetting it by 16dp on every side leaves it centred inside the
        // outlined box.
        result.setLayerInset(1, pad, pad, pad, pad);
        return result;
    }

    // ------------------------------------------------------------------------
    // Image picking
    // ------------------------------------------------------------------------

    private void onImagePicked(final Uri uri) {
        if (uri == null)
            return;

        // The path lookup and copy run on the IO scheduler and the result arrives on the main
        // thread; AutoDispose ties the chain to the fragment's lifecycle so a late result is
        // dropped instead of reaching a finished fragment. Errors are only logged.
        Maybe.just(uri)
                .map(input -> loadBackgroundImage(uri, input))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onImageLoaded, Timber::e);
    }

    /**
     * Both parameters receive the same Uri from onImagePicked; the content is copied into the
     * cache as "bg" plus the original extension and the cached path is returned wrapped in
     * Optional.
     */
    private Optional loadBackgroundImage(final Uri src, final Uri input) {
        final String name;
        String path = FileUtils.getPathFromUri(requireContext(), input);
        String ext;

        // The extension is taken from the last dot in the resolved file name, falling back to
        // ".png". For example, ".../photo.jpeg" is cached as "bg.jpeg".
        final int idx = path.lastIndexOf('.');
        // Comparing against the last '/' keeps a dot in a directory name, as in "/a.b/photo", from
        // being taken as the extension.
        ext = idx > path.lastIndexOf('/') ? path.substring(idx) : ".png";

        name = "bg" + ext;

        if (path.isEmpty()) {
            path = null;
        } else {
            path = FileUtils.copyUriToCache(requireContext(), src, name);
        }

        return Optional.ofNullable(path);
    }

    /**
     * Applies a cached image: it stores the path, sets the colour to -1, which onViewCreated reads
     * as no colour, asks the view model to clear its cache and reload, then moves the highlight to
     * the image entry.
     */
    private void onImageLoaded(final Optional value) {
        final String image = value.isPresent() ? (String) value.get() : null;
        if (image == null)
            return;

        settings.setBackgroundImage(image);
        settings.setBackgroundColor(-1);

        DataChecker.getInstance().setAll(13, 12);

        // Only this image path clears the view model cache; colour and clear choices in
        // onItemClicked only request a reload.
        viewModel.requestCacheClear();
        viewModel.requestReload();

        // old is captured before the update so both the previously highlighted entry and entry 1
        // are rebound.
        final int old = selectedIndex;
        selectedIndex = 1;

        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(selectedIndex);
    }

    // ------------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------------

    private void setupRecycler(final RecyclerView rv) {
        // The linear layout manager set here only lasts until setupGridLayout, posted from
        // onViewCreated, replaces it with a grid.
        rv.setItemAnimator(null);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
    }

    /**
     * Position 1 always proceeds, so an image can be picked again while it is already selected;
     * any other position is ignored when it is already selected. Position 0 clears both image and
     * colour, position 1 only launches the picker and leaves the selection to onImageLoaded, and
     * higher positions store that item's colour.
     */
    private void onItemClicked(final List items, final View v, final int pos) {
        boolean apply = true;

        if (pos != 1) {
            apply = (pos != selectedIndex);
        }

        if (!apply)
            return;

        final int old;

        if (pos == 0) {
            old = selectedIndex;
            selectedIndex = 0;

            settings.setBackgroundImage("");
            settings.setBackgroundColor(-1);

            DataChecker.getInstance().setAll(13, 12);
            viewModel.requestReload();
        } else if (pos == 1) {
            try {
                // The launch throws ActivityNotFoundException when no activity handles the pick
                // request; it is logged and the selection stays as it was.
                imageLauncher.launch(null);
            } catch (final ActivityNotFoundException e) {
                Timber.e(e);
            }
            // Returning here skips the notifications below, because the selection has not changed
            // yet.
            return;
        } else {
            // In the list built by onViewCreated, positions 2 and up all hold ColorItem instances,
            // so the cast holds.
            final ColorItem color = (ColorItem) items.get(pos);

            old = selectedIndex;
            selectedIndex = pos;

            settings.setBackgroundImage("");
            settings.setBackgroundColor(color.getColor());

            DataChecker.getInstance().setAll(13, 12);
            viewModel.requestReload();
        }

        adapter.notifyItemChanged(old);
        adapter.notifyItemChanged(selectedIndex);
    }

    private void setupGridLayout() {
        // Fits as many 54dp columns as the measured width allows, e.g. a 1080px width at density 3
        // gives 1080 / 162 = 6 columns; integer division drops the remainder.
        final int span = recyclerView.getWidth() / UiUtils.dpToPx(requireContext(), 54.0f);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), span));
    }

    // ------------------------------------------------------------------------
    // BaseFragment overrides
    // ------------------------------------------------------------------------

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Order matters: index 0 is the clear entry and index 1 the image entry, and onItemClicked
        // and the selection logic below address them by position.
        final List<ListItem> items = new ArrayList<>();
        items.add(new ColorItem(Color.TRANSPARENT, getString(R.string.cq)));
        items.add(new ImageItem());
        items.add(new ColorItem(0xFF2B78C9, "Classic blue"));
        items.add(new ColorItem(0xFF353E4D, "Indigo"));
        items.add(new ColorItem(0xFF8A6553, "Leather"));
        items.add(new ColorItem(0xFFC07B40, "Walnut"));
        items.add(new ColorItem(0xFFE2B482, "Birch"));
        items.add(new ColorItem(0xFF4C4C4C, "Limestone"));

        items.add(new ColorItem(0xFFC54748, "Red"));
        items.add(new ColorItem(0xFFF8A246, "Orange"));
        items.add(new ColorItem(0xFFFEC849, "Yellow"));
        items.add(new ColorItem(0xFFB4BE74, "Green"));
        items.add(new ColorItem(0xFF6AC4C4, "Cyan"));
        items.add(new ColorItem(0xFF616FBA, "Blue"));
        items.add(new ColorItem(0xFF9B66AA, "Purple"));
        items.add(new ColorItem(0xFFCB9E67, "Brown"));
        items.add(new ColorItem(0xFF9B9FAB, "Light grey"));
        items.add(new ColorItem(0xFF694D35, "Maroon"));
        items.add(new ColorItem(0xFF983933, "Light Pink"));
        items.add(new ColorItem(0xFFD98E88, "Carnation"));
        items.add(new ColorItem(0xFFDFA14F, "Hay"));
        items.add(new ColorItem(0xFF5B5A3B, "Tawny"));
        items.add(new ColorItem(0xFFBBA188, "Light brown"));
        items.add(new ColorItem(0xFF5C5066, "Deep purple"));

        // A non-empty image path wins over any stored colour, and -1 means no colour. A colour is
        // found by value because ColorItem.equals compares only the colour: a stored 0xFF353E4D
        // gives index 3, and an unknown colour gives -1, which Math.max turns into 0.
        if (!settings.getBackgroundImage().isEmpty()) {
            selectedIndex = 1;
        } else {
            final int storedColor = settings.getBackgroundColor();

            if (storedColor == -1) {
                selectedIndex = 0;
            } else {
                selectedIndex = Math.max(0, items.indexOf(new ColorItem(storedColor, null)));
            }
        }

        adapter = new SimpleListAdapter<ListItem>(-5, items) {
            @Override
            protected void bindItem(final ItemHolder holder, final ListItem item,
                    final int pos) {

                // Every bind rebuilds both the icon drawable and the highlight backing, so
                // notifyItemChanged alone is enough to move the highlight.
                final ImageView icon = (ImageView) holder.getView(ItemViews.ID_ICON);

                if (item instanceof ColorItem) {
                    final ColorItem color = (ColorItem) item;
                    final Drawable drawable;

                    // The transparent entry would have no visible fill, so it is drawn as a 1dp
                    // accent outline instead.
                    if (color.getColor() == Color.TRANSPARENT) {
                        final int accent = ChoiceUtils.resolveColor(BackgroundFragment.this.requireContext(), R.attr.a0);
                        drawable = createRoundedDrawable(Color.TRANSPARENT, accent, 1);
                    } else {
                        drawable = createColorDrawable(color.getColor());
                    }

                    icon.setImageDrawable(drawable);
                    icon.setContentDescription(color.getName());
                } else if (item instanceof ImageItem) {
                    icon.setImageDrawable(createImageDrawable());
                    icon.setContentDescription(getString(R.string.hg));
                }

                // selectedIndex is read at bind time, which is why every change to it is followed
                // by notifyItemChanged on the affected positions.
                final boolean selected = (selectedIndex == pos);
                final Drawable backing;

                if (selected) {
                    backing = createColorDrawable(
                            ContextCompat.getColor(BackgroundFragment.this.requireContext(), R.color.ac));
                } else {
                    backing = ContextCompat.getDrawable(BackgroundFragment.this.requireContext(), R.drawable.h);
                }

                ViewUtils.setBackground(icon, backing);
            }
        };
        // The lambda closes over the same items list the adapter shows, so a click position
        // indexes straight into it.
        adapter.setOnItemClickListener((v, pos) -> onItemClicked(items, v, pos));

        // Posting defers the grid setup until after layout, when getWidth returns the measured
        // width rather than 0.
        recyclerView.post(this::setupGridLayout);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(requireContext(), 6.0f), 0));

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoping to the parent fragment gives this fragment the same HomeViewModel instance as
        // that parent's scope, so reload requests reach it.
        viewModel = new ViewModelProvider(requireParentFragment()).get(HomeViewModel.class);
        settings = AppLocator.getSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final RecyclerView rv = new RecyclerView(requireContext());
        final ViewBuilder<RecyclerView> builder = new ViewBuilder<>(rv);
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setMargins(28, 0, 28, 0, 1);
        builder.apply(this::setupRecycler);
        // Kept in a field because onViewCreated attaches the adapter and item decoration to it and
        // setupGridLayout reads its width.
        return recyclerView = builder.build();
    }

    // ------------------------------------------------------------------------
    // Inner classes
    // ------------------------------------------------------------------------

    private static class ListItem {
        // Base class
    }

    /**
     * A preset entry; equality and hash use only the colour, which lets onViewCreated look an
     * entry up with a ColorItem whose name is null.
     */
    public static class ColorItem extends ListItem {
        private final int color;
        private final String name;

        public ColorItem(final int color, final String name) {
            this.color = color;
            this.name = name;
        }

        public int getColor() {
            return color;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Exact class comparison stops a subclass instance from equalling a ColorItem with the
            // same colour.
            if (getClass() != obj.getClass())
                return false;

            final ColorItem other = (ColorItem) obj;
            return color == other.getColor();
        }

        @Override
        public int hashCode() {
            return color;
        }
    }
    /**
     * Carries no data; bindItem recognises it by type and onItemClicked by its position 1.
     */
    public static class ImageItem extends ListItem {
    }
}
