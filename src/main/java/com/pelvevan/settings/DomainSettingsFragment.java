/*
 * Edits the stored settings of one domain as a list of toggle rows plus a user-agent picker.
 * onCreate injects store, reads the domain argument and loads its DomainSettings. createAdapter
 * builds the rows from those settings, passing BrowserConfig values as defaults for each toggle.
 * Row clicks and dialog callbacks write straight into domainSettings and set changed. Nothing is
 * saved until onDestroyView: it saves the site only when changed is set, and in every case it
 * publishes a "domain" result carrying that flag for DomainListFragment.
 */
package com.pelvevan.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.m.browser.SiteManager;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.m.browser.site.DomainSettings;
import com.pelvevan.vrm.R;

import ui.list.SettingAdapter;
import ui.list.SettingItem;
import app.ui.util2.ChoiceUtils;

import java.util.ArrayList;
import java.util.List;

public class DomainSettingsFragment extends BaseListFragment {

    /**
     * Created in createAdapter and used by every click and dialog callback to update and redraw
     * rows.
     */
    private SettingAdapter adapter;
    private String domain;
    /**
     * Set by any edit; decides whether saveResult writes to the store and what result flag the
     * list screen receives.
     */
    private boolean changed = false;
    private DomainSettings domainSettings;
    /**
     * Package-private so DomainSettingsFragmentBinder can assign it during injection.
     */
    SiteManager store;

    /**
     * Lets the user enter free text for the user agent. Cancelling leaves the index and the changed
     * flag untouched.
     */
    private void showCustomUserAgentDialog() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.aw);
        dialog.setCanceledOnTouchOutside(false);
        // Prefills the field with the current custom value, or empty when none is set.
        String value = domainSettings.getCustomUserAgent("");
        dialog.addEditTextHint(value, getString(R.string.au), 3);
        dialog.setPositiveButtonRes(android.R.string.ok, this::onCustomUserAgentEntered);
        dialog.setNegativeButtonRes(android.R.string.cancel, null);
        dialog.show();
    }

    private String getUserAgentLabel() {
        // An unset choice (0) is shown as choice 1. Choice 6 shows the custom string itself. Any
        // other choice maps to array entry choice - 1; for example, choice 3 shows entry 2.
        int selectedValue = domainSettings.getUserAgentChoice();
        if (selectedValue == 0) {
            selectedValue = 1;
        }
        return selectedValue == 6
                ? domainSettings.getCustomUserAgent("")
                : ChoiceUtils.getChoice(requireContext(), R.array.o, selectedValue - 1);
    }

    private void onCustomUserAgentEntered(View v, DialogBuilder.Result result) {
        if (ChoiceUtils.isInvalid(result.edits, 1)) {
            return;
        }
        domainSettings.setCustomUserAgent(result.edits[0].trim());
        // Storing the text also switches the choice to 6, so the row label then shows that custom
        // text.
        domainSettings.setUserAgentChoice(6);
        adapter.getItemById(ID_USER_AGENT).setSubtitle(getUserAgentLabel());
        adapter.refreshItemById(listView, ID_USER_AGENT);
        changed = true;
    }

    private void onItemClicked(AdapterView parent, View view, int pos, long id) {
        SettingItem item = adapter.getItem(pos);
        // Dispatches on the row id. Each toggle case flips the row's selection and writes the new
        // state into domainSettings.
        switch ((int) id) {
            case ID_ALL:
                domainSettings.setAllEnabled(item.toggleSelected());
                // The master toggle also enables or disables every other row to match.
                applyListToAllItems();
                changed = true;
                break;
            case ID_USER_AGENT:
                // No change is recorded here; only a choice that differs, or a custom value, marks
                // the settings changed.
                showUserAgentDialog();
                break;
            case ID_DESKTOP:
                domainSettings.setDesktopMode(item.toggleSelected());
                changed = true;
                break;
            case ID_IMAGES:
                domainSettings.setBlockImages(item.toggleSelected());
                changed = true;
                break;
            case ID_ADBLOCK:
                domainSettings.setAdblockEnabled(item.toggleSelected());
                changed = true;
                break;
            case ID_JAVASCRIPT:
                domainSettings.setJavaScriptEnabled(item.toggleSelected());
                changed = true;
                break;
            case ID_PRIVATE:
                domainSettings.setPrivateBrowsing(item.toggleSelected());
                changed = true;
                break;
        }
        // Redraws the clicked row in every case, including the user-agent row, whose value has not
        // changed yet.
        adapter.refreshItem(listView, pos);
    }

    private void onUserAgentSelected(AdapterView parent, View v, int position, long id) {
        // Dialog rows are zero-based, while stored choices start at 1: row 0 becomes choice 1, and
        // row 5 becomes 6, the custom option.
        int index = position + 1;
        // The last option opens the custom value dialog
        if (index == 6) {
            showCustomUserAgentDialog();
        } else if (index != domainSettings.getUserAgentChoice()) {
            domainSettings.setUserAgentChoice(index);
            adapter.getItemById(ID_USER_AGENT).setSubtitle(getUserAgentLabel());
            adapter.refreshItemById(listView, ID_USER_AGENT);
            changed = true;
        }
    }

    private void showUserAgentDialog() {
        DialogBuilder dialog = DialogBuilder.create(requireContext());
        dialog.setTitleRes(R.string.au);
        // The checked row is the value index minus one; an unset index shows as the first row.
        dialog.setSingleChoiceItemsRes(R.array.o, Math.max(domainSettings.getUserAgentChoice(), 1) - 1, this::onUserAgentSelected);
        dialog.show();
    }

    private void saveResult() {
        // Persists only when an edit happened; the result below is published either way.
        if (changed) {
            store.saveSite(domain);
        }
        Bundle result = new Bundle();
        result.putBoolean("result", changed);
        // Published under the same key that DomainListFragment listens on.
        getParentFragmentManager().setFragmentResult(DOMAIN, result);
    }

    private void applyListToAllItems() {
        boolean enabled = domainSettings.isAllEnabled();
        // Every row except ID_ALL; the null check skips any id the adapter does not hold.
        int[] itemIds = new int[]{ID_USER_AGENT, ID_DESKTOP, ID_ADBLOCK, ID_JAVASCRIPT, ID_IMAGES, ID_PRIVATE};
        SettingItem item;
        for (int itemId : itemIds) {
            item = adapter.getItemById(itemId);
            if (item != null) {
                item.setEnabled(enabled);
            }
        }
        // A full refresh, since up to six rows change state at once.
        adapter.notifyDataSetChanged();
    }

    public static Bundle newArgs(String domain) {
        // Screens opened through newArgs are always draggable.
        return createArguments(domain, true);
    }

    public static Bundle createArguments(String domain, boolean draggable) {
        Bundle args = new Bundle();
        args.putString(DOMAIN, domain);
        args.putBoolean("draggable", draggable);
        return args;
    }

    @Override
    protected boolean isDraggable() {
        // Defaults to draggable when there are no arguments or the flag is missing.
        return getArguments() == null ? true : getArguments().getBoolean("draggable", true);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.ip);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        boolean enabled = domainSettings.isAllEnabled();
        // The master row's title is formatted with the domain name.
        items.add(new SettingItem(ID_ALL, getString(R.string.dt, domain), enabled));
        items.add(new SettingItem(ID_USER_AGENT, getString(R.string.au), getUserAgentLabel()));
        items.add(new SettingItem(ID_DESKTOP, getString(R.string.a5), domainSettings.getDesktopMode(BrowserConfig.desktopMode)));
        items.add(new SettingItem(ID_IMAGES, getString(R.string.f3), domainSettings.getBlockImages(BrowserConfig.blockImages)));
        items.add(new SettingItem(ID_ADBLOCK, getString(R.string.bd), domainSettings.getAdblockEnabled(BrowserConfig.adblockEnabled)));
        items.add(new SettingItem(ID_JAVASCRIPT, getString(R.string.fh), domainSettings.getJavaScriptEnabled(BrowserConfig.javaScriptEnabled)));
        items.add(new SettingItem(ID_PRIVATE, getString(R.string.v), domainSettings.getPrivateBrowsing(BrowserConfig.privateBrowsing)));
        // Applies the same rule as applyListToAllItems when the rows are first built: all rows but
        // the master follow its state.
        for (SettingItem item : items) {
            if (item.getId() == ID_ALL) {
                continue;
            }
            item.setEnabled(enabled);
        }
        adapter = new SettingAdapter(requireContext(), items);
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.ViewInjectorComponentBuilder builder = ViewInjectorComponent.builder();
        builder.setAppComponent(BrowserApp.getAppComponent());
        builder.build().inject(this);
        domain = getArguments().getString(DOMAIN, "www.google.com");
        // Every row builder and callback reads domainSettings, so it is loaded here along with
        // store.
        domainSettings = store.getSite(domain);
    }

    @Override
    public void onDestroyView() {
        // Saves and reports each time the view is torn down, before the base class teardown runs.
        saveResult();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener(this::onItemClicked);
    }

    /**
     * Serves both as the argument key for the domain and as the fragment result key.
     */
    private static final String DOMAIN = "domain";
    /**
     * Row ids that double as switch keys in onItemClicked; ID_ALL is the master toggle.
     */
    private static final int ID_ALL = 0;
    private static final int ID_USER_AGENT = 1;
    private static final int ID_DESKTOP = 2;
    private static final int ID_IMAGES = 3;
    private static final int ID_ADBLOCK = 4;
    private static final int ID_JAVASCRIPT = 5;
    private static final int ID_PRIVATE = 6;
}
