/*
 * Shows the ad-block settings as a four-row list and applies each click by the row's id. Rows 1
 * and 2 toggle settings stored in AppConfig and then redraw their row, while rows 3 and 4 open
 * other fragments. The AdBlocker is told about element hiding only when the fragment pauses, and
 * it reads the stored setting at that moment.
 */
package com.pelvevan.adblock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.vrm.R;

import app.adblock.AdBlocker;
import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class AdblockListFragment extends BaseListFragment {

    private SettingAdapter adapter;
    private AppConfig settings;
    /**
     * Set by the element-hiding toggle (id 2). The ad blocker is updated once in onPause()
     * instead of on every toggle.
     */
    private boolean needsRefresh = false;

    AdBlocker adBlocker;

    private void syncElementHiding() {
        // The setting is read when the task runs, so several toggles before a pause collapse into
        // one call carrying the final state.
        adBlocker.setElementHidingEnabled(settings.isElementHidingEnabled());
    }

    private void onAdblockItemClick(AdapterView parent, View view, int position, long id) {
        SettingItem item = adapter.getItem(position);
        // The cases match the ids given to the SettingItem rows in createAdapter. The navigation
        // cases and the default return early, so only rows 1 and 2 are redrawn.
        switch ((int) id) {
            case 1:
                Analytics.getInstance().track("adblock");
                // The new state returned by toggleSelected is saved. The subtitle is then rebuilt
                // from the item's state: the rule count and formatted update time when on, and a
                // fixed text when off.
                settings.setAdblockEnabled(item.toggleSelected());
                String subtitle = item.isSelected() ? getString(R.string.an, settings.getAdblockRuleCount(),
                        IntentUtils.formatTime(settings.getAdblockUpdateTime())) :
                        getString(R.string.d_);
                item.setSubtitle(subtitle);
                break;
            case 2:
                needsRefresh = true;
                settings.setElementHidingEnabled(item.toggleSelected());
                break;
            case 3:
                FragmentHelper.replaceFragment(this, CustomFilterFragment.class);
                return;
            case 4:
                FragmentHelper.replaceFragment(this, PageListFragment.class);
                return;
            default:
                return;
        }

        adapter.refreshItem(listView, position);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        listView.setOnItemClickListener((parent, view1, position, id) -> onAdblockItemClick(parent, view1, position, id));
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout toolbar) {
        super.onHeaderCreated(toolbar);
        ToolbarHelper.setTitleFromResource(toolbar, R.string.bd);

    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        // Reads settings, which onCreate assigns. The subtitle for row 1 follows the same rule as
        // in the click handler, so the first draw matches a redraw after a toggle.
        boolean enabled = settings.isAdblockEnabled();
        String subtitle = !enabled ?
                getString(R.string.d_) : getString(R.string.an, settings.getAdblockRuleCount(),
                IntentUtils.formatTime(settings.getAdblockUpdateTime()));
        items.add(new SettingItem(1, getString(R.string.bd), subtitle, enabled));
        items.add(new SettingItem(2, getString(R.string.dr), getString(R.string.ds), settings.isElementHidingEnabled()));
        items.add(new SettingItem(3, getString(R.string.ce), getString(R.string.cf)));
        items.add(new SettingItem(4, getString(R.string.e5), getString(R.string.e6)));
        adapter = new SettingAdapter(requireContext(), items);
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewInjectorComponent.ViewInjectorComponentBuilder builder = ViewInjectorComponent.builder();
        builder.setAppComponent(BrowserApp.getAppComponent());
        builder.build().inject(this);
        settings = AppConfig.getInstance(requireContext());
    }

    @Override
    public void onPause() {
        if (needsRefresh) {
            // Only a pending element-hiding change triggers the sync, which runs on a single
            // background thread rather than inside onPause.
            ThreadHelper.executeOnSingleThread(() -> syncElementHiding());
        }
        super.onPause();
    }
}
