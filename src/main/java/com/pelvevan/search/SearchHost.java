package com.pelvevan.search;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valmeno.support.dialog.DialogBuilder.ListItem;
import com.pelvevan.j.tabstate.HasUrl;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;

/**
 * Everything the search UI needs from its host: context, hosting fragment, navigation, clipboard,
 * permissions and result callbacks.
 */
public abstract interface SearchHost {
    public abstract void showMessage(int id);

    public abstract void setTheme(int color);

    public abstract void showPopupAt(View anchor);

    public abstract void setFullscreen(boolean enable);

    public abstract void setTabIndex(int index);

    public abstract void closeSearch();

    public abstract void copyText(String text);

    public abstract void setSelectedTab(int id);

    public abstract boolean isValidUrl(String url);

    public abstract void startForResult(int id, int index, ActivityResultCallback<ActivityResult> listener);

    public abstract void requestPermissions(String[] permissions, String message);

    public abstract void showSuggestions(List<ListItem> items);

    public abstract void openUrl(String url);

    public abstract Fragment getHostFragment();

    public abstract Context getHostContext();

    /**
     * Turns a tab state into a list item the host can show in its suggestions.
     */
    public abstract ListItem createItem(HasUrl tabState);

    public abstract void post(Runnable task);
}
