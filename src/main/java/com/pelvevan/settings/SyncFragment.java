/*
 * Manages a bookmark sync account: signing in and out, downloading and importing bookmarks,
 * uploading them, deleting the account and choosing a sync option. onCreate injects the AdBlocker
 * used by import and export and resolves the AppConfig holding the account state. createContent
 * builds the list, and refreshMenu rebuilds its entries whenever the login state or the option
 * changes. Taps are dispatched by string resource id to dialog flows whose callbacks send requests
 * through PageLoader or FormPoster and act on the reply. The logged-in flag, user name and stored
 * password hash in accountStore are shared by every flow.
 */
package com.pelvevan.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.valmeno.support.dialog.DialogBuilder;
import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.BrowserApp;
import com.pelvevan.config.ViewInjectorComponent;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.event.analytics.Analytics;
import com.pelvevan.file.BookmarkIo;
import com.pelvevan.file.FormPoster;
import com.pelvevan.file.PageLoader;
import com.pelvevan.file.TextCodec;
import com.pelvevan.file.ThreadHelper;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.vrm.R;

import app.adblock.AdBlocker;
import app.core.ui.menu.ListBuilder;
import app.core.ui.menu.ListEntry;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncFragment extends BaseContentFragment {

    /**
     * Cleared and refilled by refreshMenu, then handed to listView each time.
     */
    private final List<ListEntry> menuItems = new ArrayList<>();

    private ListBuilder listView;
    /**
     * Package-private so that SyncFragmentInjector can set it; it is filled during onCreate and
     * passed to bookmark import and export.
     */
    AdBlocker adBlocker;
    private AppConfig accountStore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection runs here, before any menu action can reach the code that uses adBlocker.
        ViewInjectorComponent injectorComponent = ViewInjectorComponent.builder()
                .setAppComponent(BrowserApp.getAppComponent())
                .build();
        injectorComponent.inject(this);

        // This instance is obtained with the context, while the URL getters elsewhere use the
        // no-argument getInstance.
        accountStore = AppConfig.getInstance(requireContext());
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        ListBuilder list = ListBuilder.create(requireContext());
        list.setOnItemClickListener((item, position) -> onMenuItemClick(item, position));
        list.build();
        // Stored before onViewCreated calls refreshMenu, which writes its entries into this
        // builder.
        listView = list;
        return listView.getView();
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        ToolbarHelper.setTitleFromResource(header, R.string.ie);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshMenu();
    }

    private void onMenuItemClick(ListEntry item, int position) {
        // Entry ids are compared with the same string resources that refreshMenu passes when
        // creating the entries, so any new entry needs a matching branch here.
        int itemId = item.getId();
        if (itemId == R.string.km) {
            onAccountClicked();
        } else if (itemId == R.string.kn) {
            Analytics.getInstance().track("sync");
            showSyncConfirm();
        } else if (itemId == R.string.ko) {
            Analytics.getInstance().track("upload");
            showUploadConfirm();
        } else if (itemId == R.string.cr) {
            Analytics.getInstance().track("delete");

            DialogBuilder builder = DialogBuilder.create(requireContext());
            builder.setTitleRes(R.string.cr);
            builder.setMessageRes(R.string.ct);
            // The single edit field collects the password, which onDeleteConfirmed reads back as
            // edits[0].
            builder.addEditTextHintRes("", R.string.eu, InputType.TYPE_CLASS_TEXT);
            builder.setPositiveButtonRes(R.string.c3, (v, result) -> onDeleteConfirmed(v, result));
            builder.setNeutralButtonRes(android.R.string.cancel, null);
            builder.show();
        } else if (itemId == R.string.bz) {
            // Captured so that the change handler can ignore a re-selection of the current option.
            int selected = accountStore.getSyncOption();

            DialogBuilder builder = DialogBuilder.create(requireContext());
            builder.setTitleRes(R.string.bz);
            builder.setCheckBoxRes(R.string.i7);
            builder.setSingleChoiceItemsRes(R.array.b, selected, (parent, itemView, which, id) -> onSyncOptionChanged(selected, parent, itemView, which, id));
            builder.show();
        }
    }

    private void onLoginConfirmed(View button, DialogBuilder.Result result) {
        // Stops if ChoiceUtils.isInvalid rejects the two edit values. Otherwise index 0 is the
        // user name and index 1 is the password, matching the edit ids set in onAccountClicked.
        if (ChoiceUtils.isInvalid(result.edits, 2))
            return;

        login(result.edits[0], result.edits[1]);
    }

    private void onLogoutConfirmed(View button, DialogBuilder.Result result) {
        accountStore.setLoggedIn(false);
        refreshMenu();
    }

    private void onSyncOptionChanged(int oldValue, AdapterView parent, View view, int position, long id) {
        // Choosing a different option logs the account out before saving the option. For example,
        // stored option 0 with choice 1 ends logged out with option 1; tapping the current choice
        // changes nothing.
        if (oldValue != position) {
            accountStore.setLoggedIn(false);
            accountStore.setSyncOption(position);
            refreshMenu();
        }
    }

    private void onSyncResponse(String data) {
        // A non-empty reply is treated as bookmark data; an empty one shows the failure alert
        // instead.
        if (!data.isEmpty()) {
            ToastUtils.showAlert(requireActivity(), getResources().getString(R.string.d7), getResources().getString(R.string.jg));
            // BookmarkIo imports the data on ThreadHelper's single background thread, keeping the
            // main thread free.
            ThreadHelper.executeOnSingleThread(() -> importBookmarks(data));
        } else {
            ToastUtils.showAlert(requireActivity(), getResources().getString(R.string.d7), getResources().getString(R.string.c0));
        }
    }

    private void importBookmarks(String data) {
        BookmarkIo.importData(requireContext(), data, adBlocker);
    }

    private void showSyncConfirm() {
        ToastUtils.showConfirm(requireContext(), R.string.kn, R.string.jf, (v, result) -> requestSync(v, result));
    }

    private void requestSync(View button, DialogBuilder.Result result) {
        // The sync URL must already end where a query parameter can follow, because "name=" is
        // appended directly. The user name is URL-encoded, and the stored password value (the MD5
        // hash that login saves) is appended as is.
        String url = AppConfig.getInstance().getSyncUrl() + "name=" + TextCodec.urlEncode(accountStore.getUserName()) + "&psw=" + accountStore.getPassword();
        PageLoader bookmarkLoader = new PageLoader(requireContext());
        bookmarkLoader.setListener(data -> onSyncResponse(data));

        bookmarkLoader.load(url);
    }

    private void onDeleteConfirmed(View button, DialogBuilder.Result result) {
        // The delete dialog has only one edit field, so index 0 is the typed password.
        String confirmedPwd = result.edits[0];
        if (confirmedPwd.isEmpty()) {
            ToastUtils.show(requireContext(), R.string.dp);
            return;
        }

        // The stored password is the MD5 hash saved by login, so the typed text is hashed before
        // the comparison.
        if (!TextCodec.md5(confirmedPwd).equals(accountStore.getPassword())) {
            ToastUtils.show(requireContext(), R.string.kx);
            return;
        }

        // The account is marked logged out and the menu rebuilt as soon as the request is sent,
        // without waiting for the reply. showDeleteResult runs later from the poster's callback.
        deleteAccount();
        accountStore.setLoggedIn(false);
        refreshMenu();
    }

    private void showDeleteResult() {
        ToastUtils.showAlert(requireActivity(), requireContext().getResources().getString(R.string.cr), requireContext().getResources().getString(R.string.cu));
    }

    private void deleteAccount() {
        // Sends the user name, the stored password hash and the delete operation as form fields to
        // the post URL.
        Map<String, String> fields = new HashMap<>();
        fields.put("name", accountStore.getUserName());
        fields.put("psw", accountStore.getPassword());
        fields.put("op", "delete");

        FormPoster formPoster = new FormPoster(requireContext());
        formPoster.setCallback(() -> showDeleteResult());
        formPoster.send(AppConfig.getInstance().getPostUrl(), fields);
    }

    private void onUploadRequested(View button, DialogBuilder.Result result) {
        // The export map supplies the bookmark data under the key "bookmark", and the account
        // fields are added to the same map.
        Map<String, String> fields = BookmarkIo.exportData(requireContext(), adBlocker, true);
        fields.put("name", accountStore.getUserName());
        fields.put("psw", accountStore.getPassword());
        String bookmarkData = fields.get("bookmark");
        // bookmarks too large: ask before uploading without them
        if (bookmarkData.length() > 48000) {
            // For example, a bookmark value of 50000 characters is replaced with null and the
            // upload waits for confirmation, while one of exactly 48000 characters goes straight
            // to uploadBookmarks.
            fields.put("bookmark", null);
            ToastUtils.showConfirm(requireContext(), R.string.d7, R.string.bj, (v, result1) -> onOverwriteConfirmed(fields, v, result1));
        } else
            uploadBookmarks(fields);
    }

    /**
     * Receives the map already stripped of bookmark data, so confirming uploads only the remaining
     * fields.
     */
    private void onOverwriteConfirmed(Map<String, String> fields, View button, DialogBuilder.Result result) {
        uploadBookmarks(fields);
    }

    private void uploadBookmarks(Map<String, String> fields) {
        FormPoster formPoster = new FormPoster(requireContext());
        formPoster.setCallback(() -> showUploadResult());
        formPoster.send(AppConfig.getInstance().getPostUrl(), fields);
    }

    private void showUploadResult() {
        ToastUtils.showAlert(requireActivity(), requireContext().getResources().getString(R.string.d7), requireContext().getResources().getString(R.string.kg));
    }

    private void showUploadConfirm() {
        ToastUtils.showConfirm(requireContext(), R.string.d7, R.string.kf, (button, result) -> onUploadRequested(button, result));
    }

    private void onAccountClicked() {
        // When signed in, a tap offers logout in a confirm dialog titled with the user name;
        // otherwise it opens the login dialog.
        if (accountStore.isLoggedIn()) {
            Analytics.getInstance().track("logout");
            ToastUtils.showConfirm(requireContext(), accountStore.getUserName(), getResources().getString(R.string.fs), (button, result) -> onLogoutConfirmed(button, result));
        } else {
            Analytics.getInstance().track("login");
            DialogBuilder builder = DialogBuilder.create(requireContext());
            builder.setTitleRes(R.string.km);
            // Edit ids 0 and 1 are what findEditText and the result's edits array use to tell the
            // user name field from the password field. The user name is prefilled with the last
            // stored one.
            builder.addEditTextRes(0, accountStore.getUserName(), R.string.ex, InputType.TYPE_CLASS_TEXT);
            builder.addEditTextRes(1, "", R.string.eu, InputType.TYPE_CLASS_TEXT);
            builder.setCheckBoxRes(R.string.je);
            builder.setPositiveButtonRes(android.R.string.ok, (button, result) -> onLoginConfirmed(button, result));
            builder.setNegativeButtonRes(android.R.string.cancel, null);
            // setAutofillHints exists only from API 26, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.findEditText(0).setAutofillHints(View.AUTOFILL_HINT_USERNAME);
                builder.findEditText(1).setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            }
            builder.show();
        }
    }

    private void login(String accountName, String passwordStr) {
        // The name is checked before the password, so with both empty only the missing-name toast
        // appears.
        if (TextUtils.isEmpty(accountName)) {
            ToastUtils.show(requireContext(), R.string.dq);
            return;
        }
        if (TextUtils.isEmpty(passwordStr)) {
            ToastUtils.show(requireContext(), R.string.dp);
            return;
        }

        // The name and hash are stored before the server replies, so a rejected login still
        // replaces the saved credentials.
        accountStore.setUserName(accountName);

        String pwdMd5 = TextCodec.md5(passwordStr);
        accountStore.setPassword(pwdMd5);
        String url = AppConfig.getInstance().getLoginUrl() + "name=" + TextCodec.urlEncode(accountName) + "&psw=" + pwdMd5;

        PageLoader loginLoader = new PageLoader(requireContext());
        loginLoader.setShowProgress(true);
        loginLoader.setListener(data -> handleLoginResult(data));
        loginLoader.load(url);
    }

    private void handleLoginResult(String data) {
        // Reply handling: "0" signs in. "1" shows the toast that delete uses for a password
        // mismatch and signs out. "2" shows another toast but still signs in. Anything else shows
        // the toast used for an empty sync reply and signs out. The menu is rebuilt in every case.
        if (data.equalsIgnoreCase("0")) {
            accountStore.setLoggedIn(true);
        } else if (data.equalsIgnoreCase("1")) {
            ToastUtils.show(requireContext(), R.string.kx);
            accountStore.setLoggedIn(false);
        } else if (data.equalsIgnoreCase("2")) {
            ToastUtils.show(requireContext(), R.string.im);
            accountStore.setLoggedIn(true);
        } else {
            ToastUtils.show(requireContext(), R.string.c0);
            accountStore.setLoggedIn(false);
        }

        refreshMenu();
    }

    private void refreshMenu() {
        // Entry 0 is always the account row, which the setSubtitle calls below rely on. The sync,
        // upload and delete entries exist only while logged in, and the sync option row, showing
        // the chosen label from R.array.b, always comes last.
        menuItems.clear();
        menuItems.add(ListEntry.create(requireContext(), R.string.km));
        if (accountStore.isLoggedIn()) {
            menuItems.get(0).setSubtitle(accountStore.getUserName());
            menuItems.add(ListEntry.create(requireContext(), R.string.kn));
            menuItems.add(ListEntry.create(requireContext(), R.string.ko));
            menuItems.add(ListEntry.createWithSubtitle(requireContext(), R.string.cr, R.string.cs));
        } else {
            menuItems.get(0).setSubtitle(getString(R.string.km));
        }
        menuItems.add(ListEntry.createWithValue(requireContext(), R.string.bz,
                ChoiceUtils.getChoice(requireContext(), R.array.b, accountStore.getSyncOption())));
        listView.setItems(menuItems);
    }
}
