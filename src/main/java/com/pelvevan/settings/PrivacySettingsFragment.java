/*
 * Lists privacy toggles backed by the shared settings object and writes each change back when its
 * row is clicked. Rows are matched by the id given to each SettingItem, so onOptionClicked
 * dispatches on id while the adapter is redrawn by position. Turning location on saves the setting
 * first and then asks for permission; if a single fine-location request comes back denied,
 * onRequestPermissionsResult switches both the row and the setting off again. Configuration
 * changes reattach the fragment through FragmentHelper.
 */
package com.pelvevan.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.vrm.R;

import app.ui.util.DataChecker;
import ui.list.SettingAdapter;
import ui.list.SettingItem;

import java.util.ArrayList;
import java.util.List;

public class PrivacySettingsFragment extends BaseListFragment {

    /**
     * Fetched once at construction and shared by every handler in this fragment.
     */
    private final AppConfig settings;
    /**
     * Kept so the click and permission callbacks can find rows and redraw them.
     */
    private SettingAdapter adapter;

    public PrivacySettingsFragment() {
        settings = AppLocator.getSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView.setOnItemClickListener((AdapterView<?> adapterView, View item, int position, long id) -> {
            onOptionClicked(adapterView, item, position, id);
        });
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        ToolbarHelper.setTitleFromResource(layout, R.string.ih);
    }

    @Override
    protected ListAdapter createAdapter() {
        List<SettingItem> items = new ArrayList<>();
        // Ids 0 to 3 are the keys onOptionClicked matches; for the last two rows the id does not
        // follow list order.
        items.add(new SettingItem(0, getString(R.string.fq), settings.isLocationEnabled()));
        items.add(new SettingItem(1, getString(R.string.de), settings.isCookiesEnabled()));
        // Saving passwords appears only below KITKAT and third-party cookies only from LOLLIPOP. On API 19 and 20
        // neither appears, so row positions differ between devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            items.add(new SettingItem(3, getString(R.string.he), settings.isSavePassword()));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            items.add(new SettingItem(2, getString(R.string.bc), settings.isBlockThirdPartyCookies()));
        }
        adapter=new SettingAdapter(getContext(), items);
        return adapter;
    }


    private void onOptionClicked(AdapterView<?> adapterView, View view, int position, long id) {
        SettingItem item = adapter.getItem(position);

        if (id == 0) {
            // The setting is saved as on before the permission request, so a denial has to be
            // undone later in onRequestPermissionsResult.
            if(item.toggleSelected()) {
                // 首先向设置持久化位置信息状态
                settings.setLocationEnabled(true);
                // 申请位置权限
                AppInfo.requestLocationPermission(this);
            } else {
                settings.setLocationEnabled(false);
            }
            DataChecker.getInstance().set(158);
        } else if (id == 1) {
            // toggleSelected's result is stored, and isSelected then reads that same new state for
            // the WebView cookie manager, keeping the saved setting and the live cookie policy in
            // step.
            settings.setCookiesEnabled(item.toggleSelected());
            CookieManager.getInstance().setAcceptCookie(item.isSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 2) {
            settings.setBlockThirdPartyCookies(item.toggleSelected());
            DataChecker.getInstance().set(158);
        } else if (id == 3) {
            settings.setSavePassword(item.toggleSelected());
            DataChecker.getInstance().set(158);
        }
        // Runs after every branch, including an unmatched id, to redraw the clicked row.
        adapter.refreshItem(listView,position);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FragmentHelper.reattachFragmentIfEnabled(this);
    }

    /**
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 权限授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a denied result for exactly one permission, the fine-location one, resets the row;
        // any other result is left alone.
        if (AppInfo.isPermissionDenied(getContext(),
                requestCode, grantResults)
                && permissions.length == 1
                && "android.permission.ACCESS_FINE_LOCATION".equals(permissions[0])) {
            // 权限未被授予，禁用定位功能
            int position = adapter.findPositionById(0);
            SettingItem item = adapter.getItem(position);
            // If no row is found for id 0, nothing is changed.
            if (item == null) {
                return;
            }
            // Row state, stored setting and row view are reset together so all three agree that
            // location is off.
            item.setSelected(false);
            settings.setLocationEnabled(false);
            adapter.refreshItem(listView, position);
        }
    }
}
