/*
 * Shows a fixed list of third-party libraries with their licenses, and opens a library's page when
 * its row is tapped. createAdapter fills the licenses list and builds one row per entry, using
 * that entry's index as the row id. The click handler uses the row id to look the entry back up,
 * so the list and the adapter rows must stay in the same order. Each HistoryItem holds a URL, a
 * title, and a license name that is read back through getFolder as the row summary.
 */
package com.pelvevan.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.vrm.R;

import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class LicensesFragment extends BaseListFragment {

    /**
     * Holds the entries in display order; their indexes are the row ids given to SettingItem, so
     * the list must be filled before any click.
     */
    private final List<HistoryItem> licenses = new ArrayList<>();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener((parent, v, position, id) -> onLicenseClick(parent, v, position, id));
    }

    private void onLicenseClick(AdapterView parent, View v, int position, long id) {
        // The row id equals the list index because createAdapter passes i as each row's id. For
        // example, tapping the third row gives id 2 and opens the third entry's URL.
        int itemPos = (int)id;
        String url = licenses.get(itemPos).getUrl();
        IntentUtils.openUrl(requireContext(), url);
    }

    /**
     * Appends to the list rather than replacing its contents; createAdapter is its only caller
     * here.
     */
    private void loadLicenses() {
        licenses.add(new HistoryItem("https://github.com/shwenzhang/AndResGuard", "AndResGuard", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/uber/AutoDispose", "AutoDispose", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/google/dagger", "Dagger2", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/square/leakcanary/", "LeakCanary", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/ReactiveX/RxAndroid", "RxAndroid", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/ReactiveX/RxJava", "RxJava", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/JakeWharton/timber", "Timber", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/promeG/TinyPinyin", "TinyPinyin", "Apache License 2.0"));
        licenses.add(new HistoryItem("https://github.com/Tencent/VasDolly", "VasDolly", "BSD 3-Clause License"));
    }

    @Override
    protected ListAdapter createAdapter() {
        loadLicenses();

        List<SettingItem> menuItems = new ArrayList<>();

        int itemCount = licenses.size();
        // Ids run from 0 to size minus 1 in list order, which onLicenseClick relies on.
        for (int i = 0; i < itemCount; ++i) {
            HistoryItem item = licenses.get(i);
            menuItems.add(new SettingItem(i, item.getTitle(), item.getFolder()));
        }

        return new SettingAdapter(requireContext(), menuItems);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.gs);
    }
}
