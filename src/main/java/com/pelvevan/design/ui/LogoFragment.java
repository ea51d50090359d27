/*
 * Edits the logo settings: the logo type and HTML live in the shared AppConfig, while size,
 * radius, font size and bold or italic live in a LogoDesignInfo from the parent-scoped
 * HomeViewModel. buildItems turns the current type into list rows, and every type change refills
 * the items list in place and notifies the adapter. The type comes from a single-choice dialog
 * whose positions 0 to 4 equal the stored types: 0 resets, 1 picks and caches an image on an IO
 * thread, 2 and 3 open a text dialog, and 4 stores a line break. Slider and toggle edits write
 * into the LogoDesignInfo and push it with updateLogoDesign.
 */
package com.pelvevan.design.ui;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.dialog.DialogBuilder;
import com.pelvevan.config.AppLocator;
import com.pelvevan.home.HomeViewModel;
import com.pelvevan.ui.list.Item;
import com.pelvevan.ui.list.ItemAdapter;
import com.pelvevan.ui.list.ItemListener;
import com.pelvevan.ui.list.SeekItem;
import com.pelvevan.ui.list.SpacerItem;
import com.pelvevan.ui.list.TextItem;
import com.pelvevan.ui.list.ToggleItem;
import com.pelvevan.design.model.LogoDesignInfo;
import com.pelvevan.file.FileUtils;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.util.Optional;
import app.ui.util.PickImageContract;
import app.ui.core.view.ViewBuilder;

import java.util.List;
import java.util.Locale;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

public class LogoFragment extends BaseFragment {

    // ------------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------------

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so type changes clear and refill it rather
     * than assign a new list.
     */
    private List<Item> items;
    /**
     * Obtained from the view model in onCreate and mutated in place before every updateLogoDesign
     * call.
     */
    private LogoDesignInfo logoSettings;
    private AppConfig themeSettings;

    private HomeViewModel viewModel;

    private final ActivityResultLauncher<Void> imageLauncher =
            registerForActivityResult(new PickImageContract(), this::onLogoPicked);

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    private String formatPercent(final int val) {
        // Maps the 0 to 127 radius to a truncated percentage; 127 gives "100%" and 64 gives "50%".
        // The doubled percent sign prints one literal '%'.
        final int percent = (int) ((val / 127.0f) * 100.0f);
        return String.format(Locale.US, "%d%%", percent);
    }

    private String formatPixels(final int val) {
        return String.format(Locale.US, "%dpx", val);
    }

    /**
     * Used for the width and height rows: 0 shows defText, and 80 shows "80px".
     */
    private String formatPixelsOrDefault(final int val, final String defText) {
        if (val == 0 && defText != null)
            return defText;
        return String.format(Locale.US, "%dpx", val);
    }

    private void setupRecycler(final RecyclerView rv) {
        rv.setItemAnimator(null);
        rv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        rv.setLayoutManager(new LinearLayoutManager(requireContext()));
        rv.setHasFixedSize(true);
    }

    // ------------------------------------------------------------------------
    // Build items
    // ------------------------------------------------------------------------

    private List<Item> buildItems(final int logoType) {
        // Every branch sets extra, which is appended after the type-specific rows and before a
        // trailing spacer.
        final List<Item> result = new java.util.ArrayList<>();

        Item extra = null;

        switch (logoType) {
            // Type 3 gets only the type row.
            case 3:
                extra = new TextItem(0, getString(R.string.j0), getString(R.string.f0));
                break;
            case 2:
                result.add(new TextItem(0, getString(R.string.j0), getString(R.string.jj)));

                // Font size is offset by 10 with maximum 53, covering 10 to 63: a stored 16 gives
                // progress 6 and "16px", and any size below 10 clamps to progress 0 and shows
                // "10px".
                final int fontSize = Math.max(0, logoSettings.getFontSize() - 10);
                result.add(new SeekItem(4, getString(R.string.iq), formatPixels(fontSize + 10),
                        fontSize, 53));
                extra = new ToggleItem(5, getString(R.string.ec),
                        logoSettings.isBold(), logoSettings.isItalic());
                break;
            case 1:
            case 0:
                // Types 0 and 1 share the size rows; only the subtitle of the type row differs.
                int titleRes = R.string.cq;
                if (logoType == 0) {
                    titleRes = R.string.cq;
                } else {
                    titleRes = R.string.hg;
                }
                result.add(new TextItem(0, getString(R.string.j0), getString(titleRes)));

                // Height and width use offset 10 with maximum 117, covering 11 to 127: a stored 80
                // gives progress 70 and "80px", and 0 to 10 give progress 0 and the am text.
                int height = Math.max(0, logoSettings.getHeight() - 10);
                result.add(new SeekItem(2, getString(R.string.eq), formatPixelsOrDefault(
                        height == 0 ? 0 : height + 10, getString(R.string.am)), height, 117));

                int width = Math.max(0, logoSettings.getWidth() - 10);
                result.add(new SeekItem(1, getString(R.string.kw), formatPixelsOrDefault(
                        width == 0 ? 0 : width + 10, getString(R.string.am)), width, 117));

                final int radius = logoSettings.getRadius();
                result.add(new SeekItem(3, getString(R.string.c7), formatPercent(radius), radius, 127));

                // Types 0 and 1 end with two spacers, since one more is appended after the switch.
                extra = new SpacerItem();
                break;
            default:
                // Type 4 and any unknown type get only the type row, with the gn subtitle.
                extra = new TextItem(0, getString(R.string.j0), getString(R.string.gn));
                break;
        }

        result.add(extra);
        result.add(new SpacerItem());

        return result;
    }

    // ------------------------------------------------------------------------
    // Dialogs
    // ------------------------------------------------------------------------

    private void onLogoDialogConfirmed(final boolean custom, final View view,
            final DialogBuilder.Result result) {

        // Only the first edit field is read, the single one added by showTextDialog.
        final String text = result.edits[0];
        if (text == null)
            return;

        // Custom text is stored as type 3 only when it is not a substring of the bundled image
        // tag; an empty string is contained in every string, so empty custom text changes nothing,
        // though flag 13 and the reload below still run. Non-custom text is always stored as type
        // 2.
        if (custom && !"<img class=\"smaller\" src=\"file:///android_asset/logo.png\" />"
                .contains(text)) {
            themeSettings.setLogoHtml(text);
            themeSettings.setLogoType(3);

            items.clear();
            items.addAll(buildItems(3));
            adapter.notifyDataSetChanged();
        } else if (!custom) {
            themeSettings.setLogoType(2);
            themeSettings.setLogoHtml(text);

            items.clear();
            items.addAll(buildItems(2));
            adapter.notifyDataSetChanged();
        }

        DataChecker.getInstance().set(13);

        viewModel.requestReload();
    }

    /**
     * The dialog position is also the resulting logo type, which is why showOptionsDialog can pass
     * the stored type as the checked position.
     */
    private void onLogoOptionSelected(final AdapterView<?> parent, final View view,
            final int pos, final long id) {

        switch (pos) {
            case 1:
                try {
                    // The type becomes 1 only later, in onLogoImageLoaded, after the image is
                    // cached; if no activity handles the request the error is logged and nothing
                    // changes.
                    imageLauncher.launch(null);
                } catch (final ActivityNotFoundException e) {
                    Timber.e(e);
                }
                break;
            case 2:
            case 3:
                // Position 3 opens the custom variant and position 2 the plain one.
                showTextDialog(pos > 2);
                break;
            case 4:
                // Type 4 stores a bare line break as its HTML, then rebuilds the rows, sets flag
                // 13 and requests a reload.
                themeSettings.setLogoHtml("<br>");
                themeSettings.setLogoType(4);
                items.clear();
                items.addAll(buildItems(4));
                adapter.notifyDataSetChanged();
                DataChecker.getInstance().set(13);
                viewModel.requestReload();
                break;
            case 0:
                resetLogo();
                break;
        }
    }

    // ------------------------------------------------------------------------
    // Image picking
    // ------------------------------------------------------------------------

    private void onLogoPicked(final Uri uri) {
        if (uri == null)
            return;

        // Same threading as the background picker: copy on the IO scheduler, apply on the main
        // thread, dispose with the fragment's lifecycle, log errors.
        Maybe.just(uri)
                .map(input -> loadLogoImage(uri, input))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::onLogoImageLoaded, Timber::e);
    }

    /**
     * Both parameters receive the same Uri from onLogoPicked.
     */
    private Optional loadLogoImage(final Uri src, final Uri input) {
        final String name;
        String path = FileUtils.getPathFromUri(requireContext(), input);
        String ext;

        // Naming matches the background picker. The extension comes from the last dot in the file
        // name, or ".png" if there is none, and the file is cached as "logo" plus that extension.
        // An empty path gives an empty Optional.
        final int idx = path.lastIndexOf('.');
        ext = idx > path.lastIndexOf('/') ? path.substring(idx) : ".png";

        name = "logo" + ext;

        if (path.isEmpty()) {
            path = null;
        } else {
            path = FileUtils.copyUriToCache(requireContext(), src, name);
        }

        return Optional.ofNullable(path);
    }

    /**
     * Stores the cached path as an img tag with type 1, then resets the design to 80 by 80 with
     * radius 127, shown as 100%, so the rebuilt rows show progress 70 for both sizes. The view
     * model cache is cleared before the updated design is sent.
     */
    private void onLogoImageLoaded(final Optional value) {
        final String image = value.isPresent() ? (String) value.get() : null;
        if (image == null)
            return;

        themeSettings.setLogoType(1);
        themeSettings.setLogoHtml("<img class=\"smaller\" src=\"file:///" + image + "\" />");

        DataChecker.getInstance().set(13);

        logoSettings.setHeight(80);
        logoSettings.setWidth(80);
        logoSettings.setRadius(127);

        items.clear();
        items.addAll(buildItems(1));
        adapter.notifyDataSetChanged();

        viewModel.requestCacheClear();
        viewModel.updateLogoDesign(logoSettings);
    }

    // ------------------------------------------------------------------------
    // Dialog builders
    // ------------------------------------------------------------------------

    private void showTextDialog(final boolean custom) {
        // Prefills the editor with the stored HTML except for types 0 and 4, and for type 1 only
        // in the custom dialog. For example, type 2 with custom false prefills, while type 1 with
        // custom false starts empty, so the plain dialog does not open with the image tag.
        String text = "";

        final int logoType = themeSettings.getLogoType();
        if (logoType != 0 && (logoType != 1 || custom) && logoType != 4) {
            text = themeSettings.getLogoHtml();
        }

        final DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(custom ? R.string.f0 : R.string.jj);
        builder.addEditText(0, text, "", 4);

        // The callback keeps the custom flag so the confirmed text is stored as the matching type.
        builder.setPositiveButtonRes(android.R.string.ok,
                (view, result) -> onLogoDialogConfirmed(custom, view, result));

        builder.show();
    }

    private void showOptionsDialog() {
        final DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.j0);

        // The stored type doubles as the checked index, which works because dialog positions 0 to
        // 4 match the types.
        final int selected = themeSettings.getLogoType();

        builder.setSingleChoiceItemsRes(R.array.g, selected, (parent, view, position, id) ->
                onLogoOptionSelected(parent, view, position, id));

        builder.show();
    }

    /**
     * Type 0 clears the HTML and resets the design to height 72, width 0 and radius 0, so the
     * rebuilt rows show "72px" at progress 62 and the am text for width. The design is sent with
     * updateLogoDesign, and no separate reload is requested.
     */
    private void resetLogo() {
        themeSettings.setLogoType(0);
        themeSettings.setLogoHtml("");

        DataChecker.getInstance().set(13);

        logoSettings.setHeight(72);
        logoSettings.setWidth(0);
        logoSettings.setRadius(0);

        items.clear();
        items.addAll(buildItems(0));
        adapter.notifyDataSetChanged();

        viewModel.updateLogoDesign(logoSettings);
    }

    // ------------------------------------------------------------------------
    // BaseFragment overrides
    // ------------------------------------------------------------------------

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This relies on themeSettings, logoSettings and viewModel, which are all assigned in onCreate.
        items = buildItems(themeSettings.getLogoType());

        adapter = new ItemAdapter(items);
        adapter.setListener(new ItemListener() {

            // Id 5 is the bold and italic row that buildItems adds for type 2; its first state
            // sets bold and its second sets italic.
            @Override
            protected void onToggleChanged(final int pos, final ToggleItem item) {
                switch (item.getId()) {
                    case 5:
                        logoSettings.setBold(item.isFirstState());
                        logoSettings.setItalic(item.isSecondState());
                        viewModel.updateLogoDesign(logoSettings);
                        break;
                }
            }

            @Override
            protected void onTextClicked(final int pos, final TextItem item) {
                // Id 0 is the type row, which buildItems adds for every type, so tapping it always
                // opens the options dialog.
                switch (item.getId()) {
                    case 0:
                        showOptionsDialog();
                        break;
                }
            }

            @Override
            protected void onSeekChanged(final int pos, final SeekItem item, final boolean end) {
                final int id = item.getId();
                final int val = item.getProgress();

                switch (id) {
                    case 1:
                    case 2: {
                        // Width (id 1) and height (id 2) share the offset-10 mapping, e.g.
                        // progress 70 stores 80 and progress 0 stores 0.
                        final int seekValue = val == 0 ? 0 : val + 10;

                        // end true refreshes only the subtitle; end false writes the value and
                        // pushes the design.
                        if (end) {
                            final String text = formatPixelsOrDefault(seekValue, getString(R.string.am));
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            if (id == 1) {
                                logoSettings.setWidth(seekValue);
                            } else {
                                logoSettings.setHeight(seekValue);
                            }
                            viewModel.updateLogoDesign(logoSettings);
                        }
                        break;
                    }
                    case 3:
                        if (end) {
                            final String text = formatPercent(val);
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            logoSettings.setRadius(val);
                            viewModel.updateLogoDesign(logoSettings);
                        }
                        break;
                    // Font size has no zero case: progress 0 stores and shows 10.
                    case 4:
                        if (end) {
                            final String text = formatPixels(val + 10);
                            item.setSubtitle(text);
                            adapter.notifyItemChanged(pos);
                        } else {
                            logoSettings.setFontSize(val + 10);
                            viewModel.updateLogoDesign(logoSettings);
                        }
                        break;
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(requireParentFragment()).get(HomeViewModel.class);
        // The view model is scoped to the parent fragment, so this LogoDesignInfo comes from the
        // instance held in that shared scope.
        logoSettings = viewModel.getLogoDesign();
        themeSettings = AppLocator.getSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        final RecyclerView rv = new RecyclerView(requireContext());
        final ViewBuilder<RecyclerView> builder = new ViewBuilder<>(rv);
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.apply(this::setupRecycler);
        // Kept in a field so onViewCreated can attach the adapter.
        return recyclerView = builder.build();
    }
}
