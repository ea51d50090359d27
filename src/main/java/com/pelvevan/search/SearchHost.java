/*
 * Declares what a search screen calls on its host: messages, popups and suggestion lists, theme,
 * fullscreen and tab selection, opening urls, copying text, launching activities for a result,
 * requesting permissions and posting tasks. It also exposes the host's fragment and context and
 * builds list items from tab state.
 */
package com.pelvevan.search;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.valmeno.support.dialog.DialogBuilder.ListItem;
import com.pelvevan.j.tabstate.HasUrl;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.List;

public interface SearchHost {
    void showMessage(int id);

    void setTheme(int color);

    void showPopupAt(View anchor);

    void setFullscreen(boolean enable);

    void setTabIndex(int index);

    void closeSearch();

    void copyText(String text);

    void setSelectedTab(int id);

    boolean isValidUrl(String url);

    void startForResult(int id, int index, ActivityResultCallback<ActivityResult> listener);

    void requestPermissions(String[] permissions, String message);

    void showSuggestions(List<ListItem> items);

    void openUrl(String url);

    Fragment getHostFragment();

    Context getHostContext();

    ListItem createItem(HasUrl tabState);

    void post(Runnable task);
}
