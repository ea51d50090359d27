/*
 * Shows the top-level settings menu and opens the matching screen when a row is clicked. Each row
 * carries a numeric id; onMenuItemClicked maps that id to a fragment class, logs a page name for
 * most of them, and replaces this fragment through FragmentHelper. Ids with no branch return
 * without navigating.
 */
package com.pelvevan.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.home.HomeFragment;
import com.pelvevan.vrm.R;

import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class SettingsMenuFragment extends BaseListFragment {


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener((AdapterView<?> adapterView, View item, int position, long id) -> {
            onMenuItemClicked(adapterView, item, position, id);
        });
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        ToolbarHelper.setTitleFromResource(layout, R.string.ib);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        // List order sets the display order only; the click handler matches ids, so rows can be
        // reordered without touching it.
        items.add(new SettingItem(0,
            getString(R.string.ie)));

        items.add(new SettingItem(6, getString(R.string.ij)));
        items.add(new SettingItem(2, getString(R.string.ih)));
        items.add(new SettingItem(3, getString(R.string.id)));
        items.add(new SettingItem(7, getString(R.string.ii)));

        // 关于应用
        items.add(new SettingItem(5, getString(R.string.ic)));

        return new SettingAdapter(getContext(), items);
    }

    private void onMenuItemClicked(AdapterView<?> adapterView, View view, int position, long id) {
        Class<? extends Fragment> fragmentClass = null;
        if (id == 0) {
            Analytics.getInstance().logPage("general");
            fragmentClass = GeneralSettingsFragment.class;
        } else if (id == 6) {
            // The home row navigates without logging a page.
            fragmentClass = HomeFragment.class;
        } else if (id == 2) {
            Analytics.getInstance().logPage("privacy");
            fragmentClass = PrivacySettingsFragment.class;
        } else if (id == 3) {
            Analytics.getInstance().logPage("advanced");
            fragmentClass = SettingsListFragment.class;
        } else if (id == 4) {
            Analytics.getInstance().logPage("scripts");
            fragmentClass = ScriptListFragment.class;
        } else if (id == 5) {
            Analytics.getInstance().logPage("about");
            fragmentClass = AboutFragment.class;
        } else if (id == 7) {
            Analytics.getInstance().logPage("scripts");
            // The fully qualified name selects the ScriptListFragment in the userscript package
            // rather than this package's class with the same simple name; it logs the same
            // "scripts" page name.
            fragmentClass = com.pelvevan.userscript.ScriptListFragment.class;
        } else {
            // Unknown ids leave fragmentClass null and skip navigation.
            return;
        }
        FragmentHelper.replaceFragment(this, fragmentClass);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reattaching rebuilds the list view after a configuration change when FragmentHelper
        // allows it.
        FragmentHelper.reattachFragmentIfEnabled(this);
    }
}
