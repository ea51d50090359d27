/*
 * Presents app options as a list of toggle rows and writes each tap straight back to the
 * preferences store. createAdapter builds the rows from the current preference values and keeps
 * the adapter. onOptionClick uses that adapter to flip the tapped row, saves the new state under
 * the setter chosen by the row's id, and redraws only that row. Several toggles also call
 * DataChecker with a fixed code after saving.
 */
package com.pelvevan.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import ui.list.SettingAdapter;
import ui.list.SettingItem;
import app.ui.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingsListFragment extends BaseListFragment {

    /**
     * Resolved once in the constructor from AppLocator, so it is ready before createAdapter reads
     * any preference.
     */
    private final AppConfig prefs;
    /**
     * Set in createAdapter; onOptionClick dereferences it, so clicks must only arrive after the
     * adapter exists.
     */
    private SettingAdapter adapter;

    public SettingsListFragment() {
        prefs = AppLocator.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener((parent, v, position, id) -> onOptionClick(parent, v, position, id));
    }

    private void onOptionClick(AdapterView parent, View v, int position, long id) {
        // The row is looked up by position, while the branch below is chosen by row id. For
        // example, the row with id 6 sits at position 0.
        SettingItem option = adapter.getItem(position);

        if (id == 6) {
            // The value returned by toggleSelected is what gets saved, so the stored preference
            // follows the row's new state.
            prefs.setOptionSixEnabled(option.toggleSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 0) {
            prefs.setOptionZeroEnabled(option.toggleSelected());
        } else if (id == 1) {
            prefs.setOptionOneEnabled(option.toggleSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 2) {
            prefs.setOptionTwoEnabled(option.toggleSelected());
        } else if (id == 3) {
            prefs.setJavaScriptEnabled(option.toggleSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 4) {
            prefs.setOptionFourEnabled(option.toggleSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 5) {
            prefs.setDebugging(option.toggleSelected());
            DataChecker.getInstance().set(158);
            // isSelected is read after toggling, so the alert appears only when debugging has just
            // been switched on.
            if (option.isSelected()) {
                ToastUtils.showAlert(requireContext(), R.string.kt, R.string.ku);
            }
        }

        // Only the tapped row is redrawn. An id with no branch still refreshes the row without
        // changing any preference.
        adapter.refreshItem(listView, position);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> menuItems = new ArrayList<>();

        menuItems.add(new SettingItem(6, getString(R.string.hu), getString(R.string.hv), prefs.isOptionSixEnabled()));
        menuItems.add(new SettingItem(0, getString(R.string.il), prefs.isOptionZeroEnabled()));
        menuItems.add(new SettingItem(1, getString(R.string.f1), prefs.isOptionOneEnabled()));
        menuItems.add(new SettingItem(2, getString(R.string.bf), prefs.isOptionTwoEnabled()));
        menuItems.add(new SettingItem(3, getString(R.string.fh), prefs.isJavaScriptEnabled()));
        menuItems.add(new SettingItem(4, getString(R.string.hj), prefs.isOptionFourEnabled()));

        // The row with id 5 is added only on KitKat and newer, so on older releases its branch in
        // onOptionClick is never reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            menuItems.add(new SettingItem(5, getString(R.string.kt), prefs.isDebugging()));
        }

        adapter = new SettingAdapter(requireContext(), menuItems);
        return adapter;
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        ToolbarHelper.setTitleFromResource(header, R.string.id);
    }

    // handle configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets FragmentHelper reattach this fragment so the list can be rebuilt for the new
        // configuration, when that helper allows it.
        FragmentHelper.reattachFragmentIfEnabled(this);
    }
}
