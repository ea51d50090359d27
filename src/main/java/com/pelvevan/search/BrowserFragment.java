/*
 * Runs the browser's tabs and their web views. TabManager builds WebTabs through createTab, and
 * onCreateWebView gives each new web view a BrowserWebViewClient and a BrowserChromeClient that
 * call back into the BrowserCallbacks methods here. Those callbacks pass page events to the
 * presenter and update the address bar, the progress bar and the tab list. Toolbar buttons,
 * address-bar swipes, the floating button and menu items all go through runAction or
 * onMenuItemClick. Tabs are written to a file on every stop and read back in onViewCreated, or
 * taken from the instance state when the activity is recreated for a configuration change.
 */
package com.pelvevan.search;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.pelvevan.BrowserApp;
import com.pelvevan.bookmark.BookmarkDialogFragment;
import com.pelvevan.bookmark.ShortcutFragment;
import com.pelvevan.bookmark2.PagerFragment;
import com.pelvevan.browser.callback.Tab;
import com.pelvevan.config.AppLocator;
import com.pelvevan.config.InjectorComponent;
import com.pelvevan.config.ServiceModule;
import com.pelvevan.data.action.ShareHelper;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.event.url.UrlBundles;
import com.pelvevan.event.url.UrlEntry;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.gesture.DragTouchListener;
import com.pelvevan.gesture.SwipeHelper;
import com.pelvevan.j.callback.BrowserCallbacks;
import com.pelvevan.j.callback.BrowserChromeClient;
import com.pelvevan.j.callback.BrowserWebViewClient;
import com.pelvevan.j.fragment.FragmentHolder;
import com.pelvevan.j.tabs.TabListPanel;
import com.pelvevan.j.tabs.TabManager;
import com.pelvevan.j.tabs.WebTab;
import com.pelvevan.j.tabstate.BundleTabInfo;
import com.pelvevan.j.tabstate.HasUrl;
import com.pelvevan.j.tabstate.UrlTabInfo;
import com.pelvevan.j.webview.WebViewController;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.panel.MenuPanel;
import com.pelvevan.panel.PanelSwitcher;
import com.pelvevan.panel.SearchPanel;
import com.pelvevan.settings.GeneralSettingsFragment;
import com.pelvevan.settings.OpacitySettingsFragment;
import com.pelvevan.settings.SettingsMenuFragment;
import com.pelvevan.shortcut.ShortcutHelper;
import com.pelvevan.task.HomePageUtils;
import com.pelvevan.userscript.ScriptEditFragment;
import com.pelvevan.vrm.R;
import com.pelvevan.widget.webview.ExtendedWebView;

import com.valmeno.support.dialog.DialogBuilder.ListItem;
import com.valmeno.support.widget.DraggableLayout;
import com.valmeno.support.widget.VideoGestureView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import app.core.download.TaskManager;
import app.ui.util.DataChecker;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import ui.grid.GridItem;
import ui.grid.GridItemListener;
import ui.popup.ActionPopup;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's main screen: the tabs, the page of the selected tab, the address bar and the
 * host side of the web views' callbacks. Shell hands it keys, Back, new intents and focus.
 */
public class BrowserFragment extends Fragment implements BrowserCallbacks, SearchHost,
        TabManager.TabFactory, WebViewController.Listener, PanelSwitcher.Host,
        TabListPanel.TabListener, SearchPanel.Listener {
    /**
     * Serves both as the file name for saveBundle and loadBundle and as the key of the tabs bundle
     * in the instance state.
     */
    private static final String TABS_FILE = "tabs";
    // The toolbar's buttons in the order of QuickActionsFragment's slots 0 to 4.
    private static final int[] TOOLBAR_BUTTONS = {R.id.d3, R.id.d4, R.id.d5, R.id.d8, R.id.d6};

    // Set by InjectorComponent through PresenterBinder.
    SearchPresenter presenter;
    private TabManager tabManager;
    private ViewGroup content;
    private TextView addressView;
    private ProgressBar progressBar;
    private TextView tabsView;
    private RelativeLayout panels;
    private PanelSwitcher panelSwitcher;
    private TabListPanel tabListPanel;
    private final SwipeHelper toolbarSwipe = new SwipeHelper();
    /**
     * Reset before each touch event and set by onSwiped while SwipeHelper handles that same event,
     * so onTouch can tell whether this event completed a swipe.
     */
    private boolean toolbarSwiped;
    private DraggableLayout toolbar;
    private View floatButton;
    /**
     * One action number per slot, in the same order as TOOLBAR_BUTTONS; it is refilled by
     * applyToolbar and read when a button is clicked.
     */
    private int[] toolbarActions;
    /**
     * Non-null exactly while a page's full-screen view is shown; Back and focus changes check it.
     */
    private VideoGestureView videoView;
    private WebChromeClient.CustomViewCallback videoCallback;
    // What startForResult starts, and who hears its result.
    private Intent resultIntent;
    /**
     * Replaced on every startForResult call, so only the latest request hears the launcher's
     * result.
     */
    private ActivityResultCallback<ActivityResult> resultListener;
    /**
     * The launcher is registered while the fragment is constructed, as the AndroidX result API
     * requires registration before the fragment starts; the lambda defers to resultListener so one
     * launcher serves every chooser.
     */
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> resultListener.onActivityResult(result));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills presenter here, before any web view exists, because onCreateWebView and
        // the page callbacks call it.
        InjectorComponent.builder()
                .setAppComponent(BrowserApp.getAppComponent())
                .setModule(new ServiceModule(this))
                .build()
                .inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        content = view.findViewById(R.id.browser_content);
        addressView = view.findViewById(R.id.browser_address);
        progressBar = view.findViewById(R.id.browser_progress);
        addressView.setOnClickListener(v -> openSearch());
        addressView.setOnLongClickListener(v -> {
            showPopupAt(v);
            return true;
        });
        attachToolbarGestures();
        attachToolbar(view);
        tabsView = view.findViewById(R.id.browser_tabs);
        tabsView.setOnClickListener(v -> showTabs());
        view.findViewById(R.id.browser_menu).setOnClickListener(v -> showMenu());
        panels = view.findViewById(R.id.browser_panels);
        // tabManager has to exist before createPanels, which hands its tab list to tabListPanel,
        // and before restoreTabs and handleNewIntent, which add tabs and notify that panel.
        tabManager = new TabManager(this);
        createPanels();
        // Tied to the view's lifecycle, so the listener goes away together with the view that
        // openUrls changes.
        getParentFragmentManager().setFragmentResultListener("result", getViewLifecycleOwner(),
                (key, result) -> openUrls(result));
        restoreTabs(savedInstanceState);
        updateTabCount();
        // Shell hands on only later intents; the one that started it is read here, once.
        if (savedInstanceState == null) {
            // A null saved state means a fresh start rather than a recreation, so the launching
            // intent has not been handled yet.
            handleNewIntent(requireActivity().getIntent());
        }
        // When neither the saved tabs nor the intent produced a tab, the empty start is handed to
        // HomePageUtils.openHomepage.
        if (tabManager.getCount() == 0) {
            HomePageUtils.openHomepage(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the selected tab's view is resumed and paused here; an unselected WebTab has
        // already been suspended by deactivate.
        onResumeView(getWebView());
    }

    @Override
    public void onPause() {
        onPauseView(getWebView());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // tabsState is built on the main thread; only the file write runs on the io scheduler.
        saveTabs();
    }

    /**
     * A restart in a new theme (night mode) takes the tabs along, as a copy that the old views'
     * teardown can't empty; other restarts read them from the file, as the next start does.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (requireActivity().isChangingConfigurations()) {
            // The copy is taken before onDestroyView closes the tabs, and restoreTabs prefers it
            // over the file.
            outState.putBundle(TABS_FILE, tabsState().deepCopy());
        }
    }

    @Override
    public void onDestroyView() {
        // Every tab is closed together with the view; restoreTabs builds them again from the saved
        // state when the view is recreated.
        tabManager.closeAll();
        super.onDestroyView();
    }

    /**
     * Settings screens hide this one; coming back applies what they changed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            applyToolbar();
        }
        WebView view = getWebView();
        if (!hidden && view != null) {
            // Key 158 is set by the settings screens that change what web pages use.
            DataChecker checker = DataChecker.getInstance();
            // The flag is cleared as soon as it is read, so the changed settings are applied once;
            // they take effect without a reload.
            if (checker.isChecked(158)) {
                checker.unset(158);
                applyPreferences(false);
            }
            // The home page shows what changed in its design or the favorites.
            if (HomePageUtils.isHomepage(requireContext(), view.getUrl())) {
                HomePageUtils.openHomepage(this);
            }
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            // Both the down and the up event are consumed so neither reaches the system, but the
            // menu opens only once, on the up event.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                showMenu();
            }
            return true;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                openSearch();
            }
            return true;
        }
        return false;
    }

    public void handleBackPressed() {
        WebView view = getWebView();
        // Back is handled in this order: an open panel, then a full-screen video, then the page's
        // history, and only then does the activity finish.
        if (panelSwitcher.isShowing()) {
            panelSwitcher.hide();
        } else if (videoView != null) {
            // The page hears that its video left full screen.
            WebChromeClient.CustomViewCallback callback = videoCallback;
            // onShowCustomView with a null view removes the video and overwrites videoCallback,
            // which is why the callback is kept in a local first.
            onShowCustomView(null, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, null);
            callback.onCustomViewHidden();
        } else if (view != null && canGoBack(view)) {
            view.goBack();
        } else {
            requireActivity().finish();
        }
    }

    /**
     * Opens the address of a VIEW intent in a new tab; returns whether it did.
     */
    public boolean handleNewIntent(Intent intent) {
        String url = intent.getDataString();
        // Anything other than a VIEW intent with a non-empty data string opens nothing and returns
        // false.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || TextUtils.isEmpty(url)) {
            return false;
        }
        openTab(url);
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // On regaining focus, full screen is applied again: always during a video, otherwise
            // as the setting says.
            setFullscreen(videoView != null || AppLocator.getSettings().isFullscreenEnabled());
        }
    }

    private WebView getWebView() {
        // This is null before onViewCreated and while no tab is selected. The cast holds because
        // createTab only ever builds WebTabs.
        Tab tab = tabManager == null ? null : tabManager.getSelectedTab();
        return tab == null ? null : ((WebTab) tab).getWebView();
    }

    private void openTab(String url) {
        openTab(url, true);
    }

    private void openTab(String url, boolean select) {
        // The old selected index is captured before the add so the panel can redraw the row that
        // lost selection. The new tab is appended at getCount(), so with 3 tabs and tab 1
        // selected, the panel hears onTabAdded(3) and onTabChanged(1).
        int selected = tabManager.getSelectedIndex();
        tabManager.addTab(new UrlTabInfo(url), select, tabManager.getCount());
        tabListPanel.onTabAdded(tabManager.getCount() - 1);
        tabListPanel.onTabChanged(selected);
        updateTabCount();
    }

    private void selectTab(int index) {
        int selected = tabManager.getSelectedIndex();
        // The panel and the address bar update only when TabManager reports that the selection was
        // made.
        if (tabManager.selectTab(index)) {
            tabListPanel.onTabChanged(selected);
            Tab tab = tabManager.getSelectedTab();
            showPage(tab.getUrl(), tab.getTitle());
        }
    }

    private void updateTabCount() {
        tabsView.setText(String.valueOf(tabManager.getCount()));
    }

    private String currentUrl() {
        Tab tab = tabManager.getSelectedTab();
        // Gives an empty string rather than null when there is no tab or no URL, so Uri.parse,
        // sharing and copying always get text.
        return tab == null || tab.getUrl() == null ? "" : tab.getUrl();
    }

    private String currentTitle() {
        Tab tab = tabManager.getSelectedTab();
        // Falls back to the URL, or to the empty string, when the title is missing or empty.
        return tab == null || TextUtils.isEmpty(tab.getTitle()) ? currentUrl() : tab.getTitle();
    }

    /**
     * What the bookmarks, history and saved pages hand back ("result"): each address opens in
     * this tab (0), a new tab (1) or a tab in the background (2).
     */
    private void openUrls(Bundle result) {
        List<UrlEntry> entries = UrlBundles.fromBundle(result);
        if (entries == null) {
            return;
        }
        for (UrlEntry entry : entries) {
            if (entry.getWhere() == 0) {
                loadUrl(entry.getUrl());
            } else {
                // A background entry (2) is still selected when no tab exists; for example, with 0
                // tabs and where 2, the select argument is true.
                openTab(entry.getUrl(), entry.getWhere() == 1 || tabManager.getCount() == 0);
            }
        }
    }

    private void loadUrl(String url) {
        WebView view = getWebView();
        // With no selected web view, the address opens in a new selected tab instead.
        if (view == null) {
            openTab(url);
        } else {
            view.loadUrl(url);
        }
    }

    private void openSearch() {
        WebView view = getWebView();
        // The "input" listener is registered before SearchFragment is shown, so the typed text
        // comes back to openInput.
        FragmentHelper.setFragmentResultListener(getParentFragmentManager(), "input", this,
                (key, result) -> openInput(result.getString("input")));
        FragmentHelper.replaceFragmentWithArgs(this, SearchFragment.class,
                SearchFragment.newArguments(null, view == null ? null : view.getUrl(), true, 0));
    }

    /**
     * Typed text is an address, or else a search with the chosen engine.
     */
    private void openInput(String input) {
        // An empty result from cleanUrl is dropped, so nothing loads.
        String url = TextCleaner.cleanUrl(input, AppLocator.getSettings().getSearchEngine());
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    private void showPage(String url, String title) {
        // Shows the title when there is one, otherwise the URL; the page callbacks pass a null
        // title at page start.
        addressView.setText(TextUtils.isEmpty(title) ? url : title);
        // Redraws the selected tab's row so its title and address match the page.
        tabListPanel.onTabChanged(tabManager.getSelectedIndex());
    }

    // Panels: the menu, the tab list, find in page and the downloads

    private void createPanels() {
        panelSwitcher = new PanelSwitcher(requireContext(), this);
        panelSwitcher.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // TabListPanel shares TabManager's tab list; the add, remove and change notifications keep
        // its rows in step with that list.
        tabListPanel = new TabListPanel(requireContext(), this);
        tabListPanel.setTabs(tabManager.getTabs());
        panelSwitcher.register(tabListPanel);
        panelSwitcher.register(new MenuPanel(requireContext(), new GridItemListener() {
            @Override
            public void onItemClick(View view, GridItem item, int position) {
                onMenuItemClick(item);
            }

            /**
             * A long press on night mode opens its settings.
             */
            @Override
            public void onItemLongClick(View view, GridItem item, int position) {
                if (item.getTitleRes() == R.string.a1) {
                    panelSwitcher.hide();
                    FragmentHelper.replaceFragment(BrowserFragment.this, OpacitySettingsFragment.class);
                }
            }
        }, this::setContentActive));
        panelSwitcher.register(new SearchPanel(requireActivity(), this));
        panelSwitcher.register(new FragmentHolder(requireActivity(), getParentFragmentManager()));
    }

    private void showMenu() {
        if (panelSwitcher.isShowing()) {
            panelSwitcher.hide();
        } else {
            panelSwitcher.showPanel(3, Gravity.BOTTOM, MenuPanel.createArgs(currentUrl()));
        }
    }

    private void showTabs() {
        // The tab list opens at the selected index and receives this screen's height.
        panelSwitcher.showPanel(0, Gravity.BOTTOM, TabListPanel.createArgs(tabManager.getSelectedIndex(), requireView().getHeight()));
    }

    @Override
    public RelativeLayout getContainer() {
        return panels;
    }

    /**
     * False while a panel shows, true again once it hides: the page takes keys only then.
     */
    @Override
    public void setContentActive(boolean active) {
        // FOCUS_BLOCK_DESCENDANTS keeps the web view from taking focus or keys while a panel
        // covers it.
        content.setDescendantFocusability(active ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    /**
     * The menu's items, one case each by the item's title. The toggles keep the menu open, so
     * it shows their new state; the rest close it.
     */
    private void onMenuItemClick(GridItem item) {
        AppConfig settings = AppLocator.getSettings();
        WebView view = getWebView();
        // The cases for R.string.o and R.string.ab open another panel and return, so the hide at
        // the end does not close it.
        switch (item.getTitleRes()) {
            case R.string.a1:
                // Passes the opposite of the item's current state; the item is not toggled here,
                // and recreate follows.
                setNightMode(!item.isChecked());
                return;
            case R.string.v:
                settings.setPrivateBrowsing(toggle(item));
                applyPreferences(false);
                return;
            case R.string.a5:
                settings.setDesktopMode(toggle(item));
                // Desktop mode reloads the page because it changes the user agent; private
                // browsing applies without a reload.
                applyPreferences(true);
                return;
            case R.string.t:
                settings.setFullscreenEnabled(toggle(item));
                // Reads the checked state after toggle has flipped it, so it matches what was just
                // saved.
                setFullscreen(item.isChecked());
                return;
            case R.string.dark_page_auto:
                nextDarkPage(item);
                return;
            case R.string.g:
                FragmentHelper.replaceFragmentWithArgs(this, PagerFragment.class, PagerFragment.createArguments(true, 1));
                break;
            case R.string.u:
                FragmentHelper.replaceFragmentWithArgs(this, PagerFragment.class, PagerFragment.createArguments(true, 2));
                break;
            case R.string.ac:
                FragmentHelper.replaceFragmentWithArgs(this, PagerFragment.class, PagerFragment.createArguments(true, 3));
                break;
            case R.string.o:
                panelSwitcher.showPanel(8, Gravity.BOTTOM, null);
                return;
            case R.string.a:
                showBookmarkDialog();
                break;
            case R.string.ib:
                FragmentHelper.replaceFragment(this, SettingsMenuFragment.class);
                break;
            case R.string.ae:
                // currentUrl is empty when there is no tab, and the chooser then gets an empty
                // data URI.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl())), item.getTitle()));
                break;
            case R.string.hn:
                ShareHelper.share(requireContext(), currentUrl());
                break;
            case R.string.s:
                runAction(6);
                break;
            case R.string.ab:
                panelSwitcher.showPanel(2, Gravity.TOP, null);
                return;
            case R.string.ah:
                addShortcut();
                break;
            case R.string.af:
                savePage(view);
                break;
            case R.string.au:
                GeneralSettingsFragment.chooseUserAgent(requireContext(), () -> applyPreferences(true));
                break;
            case R.string.gf:
                requireActivity().finish();
                break;
        }
        panelSwitcher.hide();
    }

    /**
     * Adds the page as a bookmark, or edits its bookmark when it has one (the menu item then
     * reads "Edit bookmark").
     */
    private void showBookmarkDialog() {
        int id = -1;
        // try-with-resources closes the cursor. Column 0 of the first row is the bookmark's id,
        // and -1 means the page has no bookmark.
        try (Cursor cursor = BookmarkDatabase.getInstance(requireContext()).queryByUrl(currentUrl())) {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        }
        (id < 0 ? BookmarkDialogFragment.newInstanceForUrl(currentUrl(), currentTitle())
                : BookmarkDialogFragment.newInstanceForId(id, 0)).show(getParentFragmentManager(), null);
    }

    private static boolean toggle(GridItem item) {
        // Flips the item's checked state and returns the new value, which the callers store in
        // settings.
        item.setChecked(!item.isChecked());
        return item.isChecked();
    }

    /**
     * Shell starts again in the new theme, as a start with night mode set does, and the tabs
     * come back with their pages.
     */
    private void setNightMode(boolean night) {
        AppLocator.getSettings().setNightMode(night);
        applyPreferences(false);
        // The settings are written before recreate so the new activity reads them;
        // onSaveInstanceState then carries the tabs across.
        requireActivity().recreate();
    }

    /**
     * Dark web pages go from off to at night, to always, to off again.
     */
    private void nextDarkPage(GridItem item) {
        AppConfig settings = AppLocator.getSettings();
        // The cycle follows from the two flags: with neither set, auto becomes true; with only
        // auto set, forced becomes true and auto false; with forced set, both become false.
        boolean forced = settings.isDarkPageAuto() && !settings.isDarkPageForced();
        boolean auto = !settings.isDarkPageAuto() && !settings.isDarkPageForced();
        settings.setDarkPage(forced, auto);
        item.setChecked(forced || auto);
        item.setTitle(getString(forced ? R.string.f2 : auto ? R.string.dark_page_auto : R.string.f4));
        applyPreferences(false);
    }

    /**
     * The web view takes the changed settings at once; a new user agent needs the page again.
     */
    private void applyPreferences(boolean reload) {
        // The app-wide config is applied first, then the presenter applies it to the selected web
        // view, if there is one.
        BrowserConfig.applyPreferences(requireContext());
        WebView view = getWebView();
        if (view != null) {
            presenter.applySettings(view);
            if (reload) {
                view.reload();
            }
        }
    }

    /**
     * The dialog asks the launcher for a shortcut to this page, unless the launcher is known to
     * refuse (-1).
     */
    private void addShortcut() {
        // A permission state of -1 shows a message and opens no dialog.
        if (ShortcutHelper.getPermissionState(requireContext()) == -1) {
            showMessage(R.string.bs);
        } else {
            ShortcutFragment.newInstance(currentUrl(), currentTitle()).show(getParentFragmentManager(), null);
        }
    }

    /**
     * A web archive in the offline folder, named by the page's title as a file name may hold it,
     * which the saved pages list.
     */
    private void savePage(WebView view) {
        String dir = FileUtils.getOfflineDir(requireContext());
        String path = new File(dir, WebViewHelper.getSafeTitle(view) + ".mht").getPath();
        // The archive is written only when a view exists, the folder exists or can be created, and
        // saveArchive succeeds; any failure stays silent.
        if (view != null && FileUtils.ensureDirectory(dir) && WebViewHelper.saveArchive(view, path)) {
            showMessage(R.string.page_saved);
        }
    }

    /**
     * A swipe up or down on the address bar runs the action that QuickActionsFragment set for it.
     */
    private void attachToolbarGestures() {
        toolbarSwipe.setCallback(new SwipeHelper.SwipeCallback() {
            @Override
            public boolean canSwipe() {
                return true;
            }

            @Override
            public void onSwipeStart(View swipeView, int swipeDirection) {
            }

            @Override
            public int getSwipeFlags() {
                // Only the two vertical flags are accepted; onSwiped treats 0x4 as up and any
                // other direction as down.
                return 0x4 | 0x8;
            }

            @Override
            public void onDown(int x, int y) {
            }

            @Override
            public void onSwiped(int direction) {
                toolbarSwiped = true;
                runSwipeAction(direction == 0x4);
            }
        }).attachTo(addressView);
        // onTouch feeds each event to SwipeHelper and consumes it only when that event finished a
        // swipe.
        addressView.setOnTouchListener(this::onTouch);
    }

    /**
     * The toolbar's buttons run the actions QuickActionsFragment set for their slots, and a drag
     * on it the swipe actions. The floating button stands in for the hidden toolbar: a tap shows
     * or hides the toolbar, a swipe up or down runs the swipe action, and after a long press it
     * moves.
     */
    private void attachToolbar(View view) {
        toolbar = view.findViewById(R.id.d0);
        for (int i = 0; i < TOOLBAR_BUTTONS.length; i++) {
            // The slot index is captured, but the action is read from toolbarActions at click
            // time, so applyToolbar's changes apply without attaching new listeners.
            int slot = i;
            toolbar.findViewById(TOOLBAR_BUTTONS[i]).setOnClickListener(v -> runAction(toolbarActions[slot]));
        }
        // A drag shorter than 24dp on the toolbar does not count as a swipe.
        toolbar.setDragDistance(UiUtils.dpToPx(requireContext(), 24.0F));
        toolbar.setInterceptTouchEvent(true);
        toolbar.setOnDragListener(this::runSwipeAction);
        floatButton = view.findViewById(R.id.browser_float);
        new DragTouchListener(floatButton)
                .setTouchSlop(ViewConfiguration.get(requireContext()).getScaledTouchSlop())
                .setLongPressEnabled(true)
                .setCallback(new DragTouchListener.DragCallback() {
                    @Override
                    public int[] computeTargetPosition(View button, int currentX, int currentY) {
                        // It stays where it was dropped, also when the screen is laid out again.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) button.getLayoutParams();
                        // Top-left gravity with margins at the current position pins the button
                        // where it was dropped.
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.setMargins(button.getLeft(), button.getTop(), 0, 0);
                        return new int[]{button.getLeft(), button.getTop()};
                    }

                    @Override
                    public void onDirectionChanged(int direction) {
                    }

                    @Override
                    public void onRelease() {
                    }

                    /**
                     * 2 is up and 3 down; left and right have no action.
                     */
                    @Override
                    public void onSwipe(int direction) {
                        if (direction >= 2) {
                            runSwipeAction(direction == 2);
                        }
                    }

                    @Override
                    public void onClick() {
                        // This toggle is not written to settings, so the next applyToolbar sets
                        // the visibility from isHideToolbar again.
                        toolbar.setVisibility(toolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
        applyToolbar();
    }

    /**
     * Reads the toolbar's choices again: each button shows the icon of its action, and a hidden
     * toolbar leaves the floating button in its place.
     */
    private void applyToolbar() {
        AppConfig settings = AppLocator.getSettings();
        // Each action number indexes both R.array.action_icons and R.array.h, so the two arrays
        // have to stay in the same order.
        toolbarActions = new int[]{settings.getActionSlot0(), settings.getActionSlot1(), settings.getActionSlot2(),
                settings.getActionSlot3(), settings.getActionSlot4()};
        TypedArray icons = getResources().obtainTypedArray(R.array.action_icons);
        String[] names = getResources().getStringArray(R.array.h);
        for (int i = 0; i < TOOLBAR_BUTTONS.length; i++) {
            ImageView button = toolbar.findViewById(TOOLBAR_BUTTONS[i]);
            button.setImageDrawable(icons.getDrawable(toolbarActions[i]));
            button.setContentDescription(names[toolbarActions[i]]);
        }
        // The TypedArray is recycled once the icons are read, as the API requires.
        icons.recycle();
        toolbar.setVisibility(settings.isHideToolbar() ? View.GONE : View.VISIBLE);
        floatButton.setVisibility(settings.isHideToolbar() ? View.VISIBLE : View.GONE);
    }

    private void runSwipeAction(boolean up) {
        AppConfig settings = AppLocator.getSettings();
        runAction(up ? settings.getDragUpAction() : settings.getDragDownAction());
    }

    /**
     * action is a position in R.array.h: back, forward, home, tabs, menu, new tab, reload,
     * bookmarks, none.
     */
    private void runAction(int action) {
        WebView view = getWebView();
        // Back, forward and reload do nothing without a web view or history to move through; 8 and
        // any unknown number do nothing.
        if (action == 0 && view != null && view.canGoBack()) {
            view.goBack();
        } else if (action == 1 && view != null && view.canGoForward()) {
            view.goForward();
        } else if (action == 2) {
            HomePageUtils.openHomepage(this);
        } else if (action == 3) {
            showTabs();
        } else if (action == 4) {
            showMenu();
        } else if (action == 5) {
            onNewTabRequested();
        } else if (action == 6 && view != null) {
            view.reload();
        } else if (action == 7) {
            FragmentHelper.replaceFragmentWithArgs(this, PagerFragment.class, PagerFragment.createArguments(true, 1));
        }
    }

    // TabListPanel.TabListener

    @Override
    public void onTabSelected(int position) {
        selectTab(position);
        panelSwitcher.hide();
    }

    /**
     * Closing the last tab opens a new one with the home page.
     */
    @Override
    public void onTabClosed(int position) {
        // The pair's second value is the index to select next; the panel drops the row before the
        // count is shown.
        Pair<Boolean, Integer> removed = tabManager.removeTab(position);
        tabListPanel.onTabRemoved(position);
        updateTabCount();
        if (tabManager.getCount() == 0) {
            // Closing the last tab leaves none, so a new one is opened at once.
            onNewTabRequested();
        } else {
            selectTab(removed.second);
        }
    }

    @Override
    public void onNewTabRequested() {
        // A tab with a null URL loads nothing when activated (see WebTab.activate), so the home
        // page is what fills it.
        openTab(null);
        HomePageUtils.openHomepage(this);
        panelSwitcher.hide();
    }

    // SearchPanel.Listener: find in page

    @Override
    public void onTextChanged(String keyword) {
        WebView view = getWebView();
        // An empty keyword clears the highlights; any other text starts an asynchronous search.
        if (view != null && keyword.isEmpty()) {
            view.clearMatches();
        } else if (view != null) {
            view.findAllAsync(keyword);
        }
    }

    @Override
    public void onDone(boolean confirm) {
        WebView view = getWebView();
        if (confirm && view != null) {
            // Confirming steps forward to the next match; otherwise, including when there is no
            // web view, the panel closes.
            view.findNext(true);
        } else {
            panelSwitcher.hide();
        }
    }

    private void saveTabs() {
        FileUtils.saveBundle(requireContext(), tabsState(), TABS_FILE).subscribeOn(Schedulers.io()).subscribe();
    }

    private Bundle tabsState() {
        ArrayList<Bundle> states = new ArrayList<>();
        for (Tab tab : tabManager.getTabs()) {
            // Each state carries the tab's URL and title as well, so a tab that never had a web
            // view can still be restored.
            states.add(((WebTab) tab).getState());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tabs", states);
        bundle.putInt("selected", tabManager.getSelectedIndex());
        return bundle;
    }

    private void restoreTabs(Bundle savedInstanceState) {
        // The instance-state copy from a configuration change wins over the file; a null result
        // means no saved tabs.
        Bundle bundle = savedInstanceState != null && savedInstanceState.containsKey(TABS_FILE)
                ? savedInstanceState.getBundle(TABS_FILE) : FileUtils.loadBundle(requireContext(), TABS_FILE);
        if (bundle == null) {
            return;
        }
        List<Bundle> states = bundle.getParcelableArrayList("tabs");
        for (Bundle state : states) {
            // Tabs are added unselected and only the saved index is then selected, so only that
            // one tab activates and gets a live web view.
            tabManager.addTab(new BundleTabInfo(state), false, tabManager.getCount());
        }
        tabManager.selectTab(bundle.getInt("selected"));
    }

    // TabManager.TabFactory

    @Override
    public Tab createTab(HasUrl hasUrl) {
        // Every tab shows its web view in content, the page area that setContentActive blocks.
        return new WebTab(content, hasUrl, this);
    }

    // WebViewController.Listener

    @Override
    public void onCreateWebView(ExtendedWebView webView) {
        presenter.setupWebView(webView);
        // Each web view gets its own clients, and both call back into this fragment.
        webView.setWebViewClient(new BrowserWebViewClient(this));
        webView.setWebChromeClient(new BrowserChromeClient(this));
        webView.setDownloadListener(this::onDownloadStart);
        // The long click is consumed only when showLinkPopup handles it.
        webView.setOnLongClickListener(v -> showLinkPopup(webView));
    }

    /**
     * A long press on a link or an image asks the page for its address; the popup opens it in a
     * new tab or in the background, or copies it. Elsewhere the page handles the press.
     */
    private boolean showLinkPopup(WebView webView) {
        int type = webView.getHitTestResult().getType();
        // Only link, image link and image hits show the popup; everything else returns false so
        // the page handles the press.
        if (type != WebView.HitTestResult.SRC_ANCHOR_TYPE && type != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                && type != WebView.HitTestResult.IMAGE_TYPE) {
            return false;
        }
        // requestFocusNodeHref answers later through the message, so the popup is built in
        // OpenPageHandler's listener. The link's href is preferred and the image src is used when
        // it is empty.
        webView.requestFocusNodeHref(new OpenPageHandler().setListener((title, src, url) -> {
            String link = TextUtils.isEmpty(url) ? src : url;
            ActionPopup.create(requireActivity())
                    .addAction(new ActionPopup.ActionItem(getString(R.string.a3), v -> openTab(link)))
                    .addAction(new ActionPopup.ActionItem(getString(R.string.a2), v -> openTab(link, false)))
                    .addAction(new ActionPopup.ActionItem(getString(R.string.h), v -> copyText(link)))
                    .show(webView);
        }).obtainMessage());
        return true;
    }

    @Override
    public void onAttach(ExtendedWebView webView, String url) {
        // A web view attached to a tab is reported like a page start, so the presenter and the
        // address bar follow it.
        presenter.onPageStarted(webView, url);
        showPage(url, null);
    }

    // BrowserCallbacks

    @Override
    public boolean canGoBack(WebView webView) {
        return webView.canGoBack();
    }

    @Override
    public boolean isBlockedUrl(String url) {
        return presenter.isBlockedUrl(url);
    }

    @Override
    public void onCloseWindow() {
        // Closing the selected tab goes through onTabClosed, which selects the next tab or opens a
        // new one.
        onTabClosed(tabManager.getSelectedIndex());
    }

    /**
     * A page's new window opens in a new tab.
     */
    @Override
    public void onCreateWindow(WebView webView, boolean isDialog, Message msg) {
        openTab(null);
        ((WebView.WebViewTransport) msg.obj).setWebView(getWebView());
        msg.sendToTarget();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // The system downloads the link, and the downloads list shows it.
        try {
            TaskManager.getInstance(requireContext()).enqueue(url, userAgent, contentDisposition, mimetype);
            showMessage(R.string.dl);
        } catch (IllegalArgumentException e) {
            // Only http and https links can be downloaded.
            showMessage(R.string.dk);
        }
    }

    @Override
    public void onExternalOpen(String url) {
        // HomePageUtils.openLink gets the first chance; when it returns true, no intent is
        // started.
        if (HomePageUtils.openLink(this, getWebView(), url)) {
            return;
        }
        try {
            // URI_INTENT_SCHEME also parses intent: addresses; any failure, whether in parsing or
            // with no app to handle it, shows the same message.
            startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            showMessage(R.string.browser_no_app);
        }
    }

    @Override
    public void onLoadUrl(String url, String title) {
        WebView view = getWebView();
        if (view != null) {
            // The presenter hears the finish only when a web view is selected; the address bar
            // updates either way.
            presenter.onPageFinished(view, url);
        }
        showPage(url, title);
    }

    @Override
    public void onPageStarted(WebView webView, String url) {
        // An address ending in ".user.js" stops the load and opens the editor; the presenter never
        // sees that page start.
        if (url != null && url.endsWith(".user.js")) {
            openScriptEditor(webView, url);
            return;
        }
        presenter.onPageStarted(webView, url);
        showPage(url, null);
    }

    /**
     * A user script's address opens the script editor with a template that loads it; the saved
     * script runs from the next page on.
     */
    private void openScriptEditor(WebView webView, String url) {
        webView.stopLoading();
        // When the editor reports "script_result", the script pointers are reloaded, which is why
        // a saved script applies from the next page.
        FragmentHelper.setFragmentResultListener(getParentFragmentManager(), "script_result", this,
                (key, result) -> BrowserApp.getAppComponent().getScriptPointerManager().reloadPointers());
        FragmentHelper.replaceFragmentWithArgs(this, ScriptEditFragment.class, ScriptEditFragment.newArgsForUrl(url));
    }

    @Override
    public void onPauseView(WebView webView) {
        WebViewHelper.pauseWebView(webView);
    }

    @Override
    public void onProgressChanged(int progress) {
        setProgress(progress);
    }

    @Override
    public void onResumeView(WebView webView) {
        WebViewHelper.resumeWebView(webView);
    }

    @Override
    public void onSaveUrl(String url, String title) {
        presenter.saveHistory(url, title);
    }

    @Override
    public void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
        ViewGroup window = (ViewGroup) requireActivity().getWindow().getDecorView();
        // Any previous video view is removed first, so at most one video view is ever shown.
        if (videoView != null) {
            window.removeView(videoView);
            videoView = null;
        }
        videoCallback = callback;
        if (view != null) {
            // The video fills the screen beneath the gestures' hints: brightness, volume, seek
            // and speed.
            videoView = new VideoGestureView(requireActivity());
            videoView.setBackgroundColor(Color.BLACK);
            videoView.addView(view, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            window.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The gesture view is bound to the selected tab's web view.
            PageVideoController.bind(getWebView(), videoView);
        }
        // The orientation comes from the page; on exit Back passes SCREEN_ORIENTATION_UNSPECIFIED.
        requireActivity().setRequestedOrientation(orientation);
        setFullscreen(view != null || AppLocator.getSettings().isFullscreenEnabled());
    }

    /**
     * A page's file input opens the system's picker; the page hears the picked file, or null.
     */
    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        // The picker intent comes from the page's file input parameters, so startForResult
        // launches that intent.
        resultIntent = fileChooserParams.createIntent();
        startForResult(0, 0, result -> {
            Uri picked = pickedUri(result);
            callback.onReceiveValue(picked == null ? null : new Uri[]{picked});
        });
    }

    private static Uri pickedUri(ActivityResult result) {
        // Only RESULT_OK with data gives a Uri; cancels and empty results give null.
        return result.getResultCode() == Activity.RESULT_OK && result.getData() != null ? result.getData().getData() : null;
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        toolbarSwiped = false;
        toolbarSwipe.handleTouch(view, motionEvent);
        if (toolbarSwiped) {
            // The swipe ran its action: no click or long press follows it.
            view.setPressed(false);
            // Cancels the pressed state and the pending long press, so the popup from the address
            // bar's long click does not open after a swipe.
            view.cancelLongPress();
        }
        return toolbarSwiped;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> callback) {
        // The older chooser asks for any openable file type.
        resultIntent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        startForResult(0, 0, result -> callback.onReceiveValue(pickedUri(result)));
    }

    @Override
    public Object getVideoPoster() {
        return null;
    }

    @Override
    public void setFullscreen(boolean enabled) {
        if (enabled) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // The bar is shown below 100 and hidden once the page reaches 100.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isPrivateMode() {
        // BrowserWebViewClient reads this after a page finishes and skips saving history while it
        // is true.
        return BrowserConfig.privateBrowsing;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, String scheme, String url) {
        // The scheme and the address of the last page started come from BrowserWebViewClient.
        return presenter.interceptRequest(webResourceRequest, scheme, url);
    }

    // SearchHost

    @Override
    public void showMessage(int id) {
        Toast.makeText(requireContext(), id, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setTheme(int color) {
        addressView.setBackgroundColor(color);
    }

    @Override
    public void showPopupAt(View anchor) {
        String url = currentUrl();
        ActionPopup.create(requireActivity())
                .addAction(new ActionPopup.ActionItem(getString(R.string.h), v -> copyText(url)))
                .addAction(new ActionPopup.ActionItem(getString(R.string.hn), v -> ShareHelper.share(requireContext(), url)))
                .show(anchor);
    }

    @Override
    public void setTabIndex(int index) {
        selectTab(index);
    }

    @Override
    public void closeSearch() {
        // The back stack is popped only when a SearchFragment is found under its simple class name
        // as tag.
        Fragment search = getParentFragmentManager().findFragmentByTag(SearchFragment.class.getSimpleName());
        if (search != null) {
            getParentFragmentManager().popBackStack();
        }
    }

    @Override
    public void copyText(String text) {
        ToastUtils.copyText(requireContext(), text, R.string.jv);
    }

    @Override
    public void setSelectedTab(int id) {
        // Converts the tab's id to its index and selects it through setTabIndex.
        setTabIndex(tabManager.indexOfId(id));
    }

    @Override
    public boolean isValidUrl(String url) {
        return TextCleaner.isValidUrl(url);
    }

    /**
     * Starts resultIntent and hands its result to the listener; with no app to start, the
     * listener hears a cancel. id and index are not read.
     */
    @Override
    public void startForResult(int id, int index, ActivityResultCallback<ActivityResult> listener) {
        resultListener = listener;
        try {
            // resultIntent has to be set before this call; both file chooser callbacks set it
            // first.
            resultLauncher.launch(resultIntent);
        } catch (ActivityNotFoundException e) {
            listener.onActivityResult(new ActivityResult(Activity.RESULT_CANCELED, null));
        }
    }

    @Override
    public void requestPermissions(String[] permissions, String message) {
        // The message is not shown; the permissions are requested with request code 0.
        requestPermissions(permissions, 0);
    }

    @Override
    public void showSuggestions(List<ListItem> items) {
    }

    @Override
    public void openUrl(String url) {
        loadUrl(url);
    }

    @Override
    public Fragment getHostFragment() {
        return this;
    }

    @Override
    public Context getHostContext() {
        return requireContext();
    }

    @Override
    public ListItem createItem(HasUrl tabState) {
        // The item is built from the tab state's URL with 0 as its first argument.
        return new ListItem(0, tabState.getUrl());
    }

    @Override
    public void post(Runnable task) {
        // requireView throws when there is no view, so this must only run while the view exists.
        requireView().post(task);
    }
}
