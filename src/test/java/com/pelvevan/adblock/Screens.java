package com.pelvevan.adblock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.Shell;
import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.vrm.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ui.grid.GridItem;

/**
 * Drives the screens from Shell the way a user does: taps on labelled views, list rows and the
 * fields and buttons of the shown dialog.
 */
public final class Screens {
    private static ActivityController<Shell> controller;

    private Screens() {
    }

    public static Shell start(String url) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(Shell.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        return controller.get();
    }

    /** The Shell on screen now, after it started again (a new theme). */
    public static Shell current() {
        return controller.get();
    }

    public static ActivityController<Shell> controller() {
        return controller;
    }

    /** Opens the browser's menu; returns its grid. */
    public static GridView openMenu(Shell shell) {
        shell.findViewById(R.id.browser_menu).performClick();
        idle();
        return find(shell.getWindow().getDecorView(), GridView.class);
    }

    /** The position of the menu's item titled titleRes. */
    public static int position(GridView menu, int titleRes) {
        for (int i = 0; i < menu.getCount(); i++) {
            if (((GridItem) menu.getItemAtPosition(i)).getTitleRes() == titleRes) {
                return i;
            }
        }
        throw new AssertionError("no menu item " + titleRes);
    }

    /** The browser's menu, then its item titled titleRes. */
    public static void clickMenuItem(Shell shell, int titleRes) {
        GridView menu = openMenu(shell);
        int position = position(menu, titleRes);
        menu.performItemClick(null, position, menu.getItemIdAtPosition(position));
        idle();
    }

    public static void openSettings(Shell shell) {
        clickMenuItem(shell, R.string.ib);
    }

    public static void backToTheBrowser(Shell shell) {
        while (!shell.getBrowserFragment().isVisible()) {
            shell.onBackPressed();
            idle();
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static WebView webView(Shell shell) {
        return (WebView) ((ViewGroup) shell.findViewById(R.id.browser_content)).getChildAt(0);
    }

    /**
     * The screen on top: the last fragment that is shown.
     */
    public static Fragment top(Shell shell) {
        idle();
        Fragment top = null;
        for (Fragment fragment : shell.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                top = fragment;
            }
        }
        return top;
    }

    public static void tap(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) {
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
            if (label.contentEquals(text)) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no view shows " + label);
    }

    public static void tapInTop(Shell shell, String label) {
        tap(top(shell).requireView(), label);
    }

    /**
     * Taps the row of the top screen's list that shows the label.
     */
    public static void tapRow(Shell shell, String label) {
        ListView list = find(top(shell).requireView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + label);
    }

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Types the texts into the dialog's fields in order and presses its OK button.
     */
    public static void fillAndConfirm(String... texts) {
        Dialog dialog = dialog();
        ArrayList<View> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < texts.length; i++) {
            ((EditText) fields.get(i)).setText(texts[i]);
        }
        dialog.findViewById(R.id.dialog_confirm).performClick();
        idle();
    }

    private static void collect(View view, Class<?> type, ArrayList<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The fragment of that type, among the shown ones and their children; null when there is none. */
    public static Fragment fragment(Shell shell, Class<? extends Fragment> type) {
        return find(type, shell.getSupportFragmentManager().getFragments());
    }

    private static Fragment find(Class<? extends Fragment> type, List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            Fragment found = type.isInstance(fragment) ? fragment : find(type, fragment.getChildFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Stored bookmarks as folder|title|url rows. */
    public static List<String> stored(List<HistoryItem> items) {
        List<String> rows = new ArrayList<>();
        for (HistoryItem item : items) {
            rows.add(item.getFolder() + "|" + item.getTitle() + "|" + item.getUrl());
        }
        return rows;
    }

    /**
     * The first view of that type in the tree.
     */
    public static <T extends View> T find(View root, Class<T> type) {
        ArrayList<View> found = new ArrayList<>();
        collect(root, type, found);
        return type.cast(found.get(0));
    }

    /**
     * Picks an entry of the shown menu dialog.
     */
    public static void choose(int position) {
        ListView list = dialog().findViewById(R.id.dialog_list);
        list.performItemClick(null, position, position);
        idle();
    }

    /**
     * A sub-resource request of a page, as the web view hands it to its client.
     */
    public static WebResourceRequest request(String url) {
        return request(url, false, false, Collections.emptyMap());
    }

    /**
     * A request as the web view hands it to its client; a tapped link is a main-frame one with a
     * gesture.
     */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }
}
