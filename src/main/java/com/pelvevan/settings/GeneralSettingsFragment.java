/*
 * Builds the general settings list and reacts to its clicks. Each row gets one of the ID
 * constants, and a click is routed on that id. Toggles flip the row, write the new value to
 * AppConfig, then redraw the row. Choice rows open a dialog whose callback stores the value and
 * updates the row's subtitle through updateValue. The user-agent dialog is static, so it needs
 * only a Context and a Runnable and can run without this fragment.
 */
package com.pelvevan.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.adblock.AdblockListFragment;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.LocaleHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import app.ui.util2.ChoiceUtils;
import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The preferences that the browser reads and no other screen writes, and the entries to the
 * screens of site settings, night mode, quick actions, sync and ad block. A change to a page
 * preference sets DataChecker key 158, which the browser reads when it comes back.
 */
public class GeneralSettingsFragment extends BaseListFragment {

    /**
     * These are row ids, not list positions. Ids 0 to 7 hold a value or a toggle, and ids 10 to 14
     * open another screen.
     */
    private static final int ID_LANGUAGE = 0;
    private static final int ID_TEXT_ZOOM = 1;
    private static final int ID_USER_AGENT = 2;
    private static final int ID_BLOCK_IMAGES = 3;
    private static final int ID_SMART_IMAGES = 4;
    private static final int ID_DO_NOT_TRACK = 5;
    private static final int ID_SAVE_DATA = 6;
    private static final int ID_FRAGMENT_REMOVAL = 7;
    private static final int ID_SITES = 10;
    private static final int ID_NIGHT = 11;
    private static final int ID_QUICK_ACTIONS = 12;
    private static final int ID_SYNC = 13;
    private static final int ID_ADBLOCK = 14;

    /**
     * Read once when the fragment is constructed; every read and write below goes through this
     * instance.
     */
    private final AppConfig settings;
    /**
     * Assigned in createAdapter; the click handler and updateValue use it, so they need the list
     * to be built first.
     */
    private SettingAdapter adapter;

    public GeneralSettingsFragment() {
        settings = AppLocator.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered after super.onViewCreated, because listView comes from BaseListFragment.
        listView.setOnItemClickListener(this::onItemClicked);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.general_title);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        // The subtitle shows the stored tag's display name, so the system-default tag gets the
        // same label as the dialog's first entry.
        items.add(new SettingItem(ID_LANGUAGE, getString(R.string.general_language),
                LocaleHelper.getLanguageDisplayName(requireContext(), settings.getLanguage())));
        items.add(new SettingItem(ID_TEXT_ZOOM, getString(R.string.general_text_zoom), getTextZoomLabel()));
        items.add(new SettingItem(ID_USER_AGENT, getString(R.string.au), getUserAgentLabel()));
        items.add(new SettingItem(ID_BLOCK_IMAGES, getString(R.string.f3), settings.isBlockImages()));
        items.add(new SettingItem(ID_SMART_IMAGES, getString(R.string.general_smart_images),
                getString(R.string.general_smart_images_summary), settings.isSmartImageMode()));
        items.add(new SettingItem(ID_DO_NOT_TRACK, getString(R.string.general_do_not_track), settings.isDoNotTrack()));
        items.add(new SettingItem(ID_SAVE_DATA, getString(R.string.general_save_data),
                getString(R.string.general_save_data_summary), settings.isSaveData()));
        items.add(new SettingItem(ID_FRAGMENT_REMOVAL, getString(R.string.general_fragment_removal),
                settings.isFragmentRemovalEnabled()));
        items.add(new SettingItem(ID_SITES, getString(R.string.ip)));
        items.add(new SettingItem(ID_NIGHT, getString(R.string.a1)));
        items.add(new SettingItem(ID_QUICK_ACTIONS, getString(R.string.ig)));
        items.add(new SettingItem(ID_SYNC, getString(R.string.ie)));
        items.add(new SettingItem(ID_ADBLOCK, getString(R.string.bd)));
        adapter = new SettingAdapter(requireContext(), items);
        return adapter;
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        SettingItem item = adapter.getItem(position);
        // The id is compared with the constants given to each SettingItem in createAdapter; an
        // unmatched id returns without changing anything.
        switch ((int) id) {
            case ID_LANGUAGE:
                showLanguageDialog();
                return;
            case ID_TEXT_ZOOM:
                // Zoom levels are stored from 1, but dialog indexes start at 0, so stored level 3
                // checks the third entry.
                showChoiceDialog(R.string.general_text_zoom, getResources().getStringArray(R.array.text_zoom),
                        settings.getTextZoomLevel() - 1, this::onTextZoomChosen);
                return;
            case ID_USER_AGENT:
                chooseUserAgent(requireContext(), this::onUserAgentChanged);
                return;
            case ID_BLOCK_IMAGES:
                // Toggle cases break rather than return, so they reach the shared row refresh and
                // the DataChecker flag after the switch.
                settings.setBlockImages(item.toggleSelected());
                break;
            case ID_SMART_IMAGES:
                settings.setSmartImageMode(item.toggleSelected());
                break;
            case ID_DO_NOT_TRACK:
                settings.setDoNotTrack(item.toggleSelected());
                break;
            case ID_SAVE_DATA:
                settings.setSaveData(item.toggleSelected());
                break;
            case ID_FRAGMENT_REMOVAL:
                // This toggle refreshes its row and returns, so it skips the DataChecker flag that
                // the other toggles set.
                settings.setFragmentRemovalEnabled(item.toggleSelected());
                adapter.refreshItem(listView, position);
                return;
            case ID_SITES:
                open(DomainListFragment.class);
                return;
            case ID_NIGHT:
                open(OpacitySettingsFragment.class);
                return;
            case ID_QUICK_ACTIONS:
                open(QuickActionsFragment.class);
                return;
            case ID_SYNC:
                open(SyncFragment.class);
                return;
            case ID_ADBLOCK:
                open(AdblockListFragment.class);
                return;
            default:
                return;
        }
        // Only toggles that break out of the switch reach this refresh and flag; dialog choices
        // set the flag in their own callbacks.
        adapter.refreshItem(listView, position);
        DataChecker.getInstance().set(158);
    }

    /**
     * Replaces this screen with the given fragment class through FragmentHelper.
     */
    private void open(Class<? extends Fragment> fragmentClass) {
        FragmentHelper.replaceFragment(this, fragmentClass);
    }

    private void showChoiceDialog(int titleRes, String[] choices, int checked, AdapterView.OnItemClickListener listener) {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(titleRes);
        dialog.setSingleChoiceItems(choices, checked, listener);
        dialog.show();
    }

    /**
     * The first choice follows the system; the others are the languages the app has, by tag.
     * Shell applies the choice when it next starts.
     */
    private void showLanguageDialog() {
        List<String> tags = new ArrayList<>(LocaleHelper.getSupportedLanguages().keySet());
        // A null comparator sorts the tags in natural String order. The empty tag is inserted
        // after sorting, so it stays at index 0.
        tags.sort(null);
        tags.add(0, "");
        String[] names = new String[tags.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = LocaleHelper.getLanguageDisplayName(requireContext(), tags.get(i));
        }
        // names and tags share indexes, so one position yields both the tag to store and the label
        // to show. A stored tag that is not in the list gives -1 as the checked index.
        showChoiceDialog(R.string.general_language, names, tags.indexOf(settings.getLanguage()),
                (parent, view, position, id) -> {
                    settings.setLanguage(tags.get(position));
                    updateValue(ID_LANGUAGE, names[position]);
                });
    }

    private void onTextZoomChosen(AdapterView<?> parent, View view, int position, long id) {
        // Turns the 0-based dialog position back into the 1-based level, so position 0 stores
        // level 1.
        settings.setTextZoomLevel(position + 1);
        updateValue(ID_TEXT_ZOOM, getTextZoomLabel());
        DataChecker.getInstance().set(158);
    }


    private void onUserAgentChanged() {
        updateValue(ID_USER_AGENT, getUserAgentLabel());
        DataChecker.getInstance().set(158);
    }

    /**
     * Offers the user agents; the last choice is the custom agent, asked for in a text dialog.
     * onChanged runs once a choice is stored. The browser's menu asks through it too.
     */
    public static void chooseUserAgent(Context context, Runnable onChanged) {
        AppConfig settings = AppLocator.getSettings();
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setTitleRes(R.string.au);
        // Choices are stored from 1 and shown from index 0. Position 5 is the sixth entry, the
        // custom one: it stores nothing here, and the text dialog stores 6 once an entry is
        // accepted.
        dialog.setSingleChoiceItemsRes(R.array.o, settings.getUserAgentChoice() - 1, (parent, view, position, id) -> {
            if (position == 5) {
                askCustomUserAgent(context, onChanged);
                return;
            }
            // Positions 0 to 4 store choices 1 to 5, and onChanged runs right after.
            settings.setUserAgentChoice(position + 1);
            onChanged.run();
        });
        dialog.show();
    }

    /**
     * Asks for the custom agent; an entry that is not empty is stored as choice 6, and then
     * onChanged runs.
     */
    private static void askCustomUserAgent(Context context, Runnable onChanged) {
        AppConfig settings = AppLocator.getSettings();
        DialogBuilder dialog = DialogBuilder.create(context);
        dialog.setTitleRes(R.string.aw);
        // Pre-fills the current custom agent, or an empty field when none is stored.
        dialog.addEditTextHint(settings.getCustomUserAgent(""), context.getString(R.string.au), 3);
        dialog.setPositiveButtonRes(android.R.string.ok, (view, result) -> {
            if (ChoiceUtils.isInvalid(result.edits, 1)) {
                return;
            }
            // The text is stored before choice 6, so a label read after the change finds the new
            // text.
            settings.setCustomUserAgent(result.edits[0].trim());
            settings.setUserAgentChoice(6);
            onChanged.run();
        });
        // Cancel stores nothing and leaves onChanged unrun, so the previous choice stays.
        dialog.setNegativeButtonRes(android.R.string.cancel, null);
        dialog.show();
    }

    private String getTextZoomLabel() {
        // Uses the same level-minus-one index as the dialog, so the label matches the checked
        // entry.
        return ChoiceUtils.getChoice(requireContext(), R.array.text_zoom, settings.getTextZoomLevel() - 1);
    }

    private String getUserAgentLabel() {
        int choice = settings.getUserAgentChoice();
        // Choice 6 shows the custom text itself. Any other choice maps to R.array.o at choice
        // minus 1, so choice 2 shows the second entry.
        return choice == 6 ? settings.getCustomUserAgent("")
                : ChoiceUtils.getChoice(requireContext(), R.array.o, choice - 1);
    }

    private void updateValue(int id, String value) {
        // Finds the row by id rather than position, because the dialog callbacks only know the id.
        // Only that one row is redrawn.
        adapter.getItemById(id).setSubtitle(value);
        adapter.refreshItemById(listView, id);
    }
}
