/*
 * Builds the About screen as a list of setting rows and turns each tap into an action: opening a
 * page, showing a dialog, opening the licenses screen or starting an update check. createAdapter
 * chooses which rows appear from RegionUtils.isLimited, AppInfo.isGoogle and the layout direction,
 * and tags each row with a numeric id. onViewCreated installs a click listener that passes the row
 * id, not the position, to handleItemAction. The ids given in createAdapter and the cases in that
 * switch must therefore stay in step.
 */
package com.pelvevan.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import androidx.fragment.app.FragmentActivity;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.Shell;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.util.ContextHelper;
import com.pelvevan.file.AppInfo;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.RegionUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseListFragment;
import com.pelvevan.download.AppUpdater;
import com.pelvevan.vrm.R;

import ui.list.SettingAdapter;
import ui.list.SettingItem;
import app.ui.util2.RtlUtils;
import app.ui.util2.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AboutFragment extends BaseListFragment {

    @Override
    protected ListAdapter createAdapter() {
        // These three checks are read once per adapter build and decide which optional rows exist.
        boolean isLimited = RegionUtils.isLimited();
        boolean isGoogle = AppInfo.isGoogle();
        boolean isRtlLayout = RtlUtils.isRtl(requireContext());

        // Rows are added in display order, which differs from id order. For example, on a non-RTL
        // layout with updates disabled, the first row has id 8 and the second has id 5. Because
        // handleItemAction switches on id, skipping a row shifts later positions but never changes
        // which action a row triggers.
        List<SettingItem> menuItems = new ArrayList<>();
        if (isRtlLayout) {
            menuItems.add(new SettingItem(11, getString(R.string.el), AppInfo.getSummary()));
        }
        // The summary is the version name followed by a fixed number in parentheses. It is
        // formatted with the default locale, so the digits follow the user's locale.
        menuItems.add(new SettingItem(8, getString(R.string.kp), String.format(
                Locale.getDefault(), "%s (%d)", AppInfo.versionName, 20210829)));
        if (AppUpdater.isUpdateEnabled())
            menuItems.add(new SettingItem(12, getString(R.string.br)));

        menuItems.add(new SettingItem(5, getString(R.string.fj)));

        if (isGoogle)
            menuItems.add(new SettingItem(6, getString(R.string.fi)));

        menuItems.add(new SettingItem(9, getString(R.string.e9)));

        if (isGoogle)
            menuItems.add(new SettingItem(10, getString(R.string.e_)));

        if (!isLimited)
            menuItems.add(new SettingItem(7, getString(R.string.df)));

        menuItems.add(new SettingItem(4, getString(R.string.es)));
        menuItems.add(new SettingItem(2, getString(R.string.ji)));
        menuItems.add(new SettingItem(3, getString(R.string.hh)));
        menuItems.add(new SettingItem(1, getString(R.string.gs)));

        return new SettingAdapter(requireContext(), menuItems);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.ic);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The id argument is the adapter's row id, which the actions below expect to equal the
        // SettingItem id from createAdapter.
        listView.setOnItemClickListener((parent, v, position, id) -> onItemClick(parent, v, position, id));
    }

    private void onItemClick(AdapterView parent, View v, int position, long id) {
        // The adapter reports a long id, but every id used here is between 1 and 12, so the cast
        // to int keeps it intact.
        handleItemAction((int)id);
    }

    /**
     * Any id outside 1 to 12 falls to default and does nothing.
     */
    private void handleItemAction(int action) {
        switch (action) {
            case 1:
                FragmentHelper.replaceFragment(this, LicensesFragment.class);
                break;
            case 2:
                // Terms and privacy links come from AppConfig and may be empty, which openUrl
                // turns into a no-op.
                openUrl(AppConfig.getInstance().getTermsUrl());
                break;
            case 3:
                openUrl(AppConfig.getInstance().getPrivacyUrl());
                break;
            case 4:
                openUrl("https://source.example/browser");
                break;
            case 5:
                openUrl("https://chat.example/group");
                break;
            case 6:
                openUrl("http://contact.example/qqgroup/");
                break;
            case 7:
                showNoticeDialog();
                break;
            case 8:
                showInfoDialog();
                break;
            case 9:
                openUrl("https://social.example/account");
                break;
            case 10:
                openUrl("https://microblog.example/u/account");
                break;
            case 11:
                // This row calls IntentUtils directly rather than the local openUrl, so no empty
                // check is applied to the link from ContextHelper.
                IntentUtils.openUrl(requireContext(), ContextHelper.getLinkUrl(requireContext()));
                break;
            case 12: {
                // The update check runs only when the host activity is a Shell. Under any other
                // host the tap does nothing, not even the toast.
                FragmentActivity activity = getActivity();
                if (activity instanceof Shell) {
                    ToastUtils.show(requireContext(), R.string.bt);
                    ((Shell) activity).checkForUpdate();
                }
                break;
            }
            default:
                break;
        }
    }

    private void openUrl(String url) {
        // TextUtils.isEmpty covers both null and "", so a missing configured link makes the tap
        // silently do nothing.
        if (TextUtils.isEmpty(url))
            return;

        IntentUtils.openUrl(requireContext(), url);
    }

    private void showInfoDialog() {
        // The text is fetched once and captured by the copy callback, so the copied text matches
        // what the dialog shows.
        String info = AppInfo.getInfoText(requireContext());

        DialogBuilder builder = DialogBuilder.create(requireContext());
        builder.setTitleRes(R.string.cp);
        builder.setMessage(info);
        builder.setPositiveButtonRes(R.string.k, (v, result) -> onCopyConfirmed(info, v, result));
        builder.setNegativeButtonRes(android.R.string.cancel, null);
        builder.show();
    }

    private void showNoticeDialog() {
        DialogBuilder builder = DialogBuilder.create(requireContext());
        // The title uses the same string as the label of row 7, so the dialog matches the row that
        // opened it.
        builder.setTitleRes(R.string.df);
        builder.setMessageRes(R.string.dg);
        builder.setPositiveButtonRes(android.R.string.ok, null);
        builder.show();
    }

    private void onCopyConfirmed(String text, View button, DialogBuilder.Result result) {
        // Copies the captured info text to the clipboard through ToastUtils and confirms with the
        // given message resource.
        ToastUtils.copyText(requireContext(), text, R.string.ju);
    }
}
