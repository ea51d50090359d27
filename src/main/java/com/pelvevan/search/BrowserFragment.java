package com.pelvevan.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.pelvevan.BrowserApp;
import com.pelvevan.browser.callback.Tab;
import com.pelvevan.config.AppLocator;
import com.pelvevan.config.InjectorComponent;
import com.pelvevan.config.ServiceModule;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.FragmentHelper;
import com.pelvevan.file.TextCleaner;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.j.callback.BrowserCallbacks;
import com.pelvevan.j.callback.BrowserChromeClient;
import com.pelvevan.j.callback.BrowserWebViewClient;
import com.pelvevan.j.tabs.TabManager;
import com.pelvevan.j.tabs.WebTab;
import com.pelvevan.j.tabstate.BundleTabInfo;
import com.pelvevan.j.tabstate.HasUrl;
import com.pelvevan.j.tabstate.UrlTabInfo;
import com.pelvevan.j.webview.WebViewController;
import com.pelvevan.m.browser.site.BrowserConfig;
import com.pelvevan.task.NameUtils;
import com.pelvevan.userscript.ScriptEditFragment;
import com.pelvevan.vrm.R;
import com.pelvevan.widget.webview.ExtendedWebView;

import com.valmeno.support.dialog.DialogBuilder.ListItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import app.core.download.TaskManager;
import app.ui.util2.ToastUtils;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The browser's main screen: the tabs, the page of the selected tab, the address bar and the
 * host side of the web views' callbacks. Shell hands it keys, Back, new intents and focus.
 */
public class BrowserFragment extends Fragment implements BrowserCallbacks, SearchHost,
        TabManager.TabFactory, WebViewController.Listener {
    private static final String TABS_FILE = "tabs";

    // Set by InjectorComponent through ListenerBinder.
    SearchPresenter findQueryListener;
    private TabManager tabManager;
    private ViewGroup content;
    private TextView addressView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        tabManager = new TabManager(this);
        restoreTabs();
        // Shell hands on only later intents; the one that started it is read here, once.
        if (savedInstanceState == null) {
            handleNewIntent(requireActivity().getIntent());
        }
        if (tabManager.getCount() == 0) {
            NameUtils.openHomepage(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
        saveTabs();
    }

    @Override
    public void onDestroyView() {
        tabManager.closeAll();
        super.onDestroyView();
    }

    /**
     * Settings screens hide this one; coming back applies what they changed.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        WebView view = getWebView();
        if (!hidden && view != null) {
            BrowserConfig.applyPreferences(requireContext());
            findQueryListener.applySettings(view);
            // The home page shows what changed in its design or the favorites.
            if (NameUtils.isHomepage(requireContext(), view.getUrl())) {
                NameUtils.openHomepage(this);
            }
        }
    }

    public boolean handleKeyEvent(KeyEvent event) {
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
        if (view != null && canGoBack(view)) {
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
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || TextUtils.isEmpty(url)) {
            return false;
        }
        openTab(url);
        return true;
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            setFullscreen(AppLocator.getSettings().isFullscreenEnabled());
        }
    }

    private WebView getWebView() {
        Tab tab = tabManager == null ? null : tabManager.getSelectedTab();
        return tab == null ? null : ((WebTab) tab).getWebView();
    }

    private void openTab(String url) {
        tabManager.addTab(new UrlTabInfo(url), true, tabManager.getCount());
    }

    private void loadUrl(String url) {
        WebView view = getWebView();
        if (view == null) {
            openTab(url);
        } else {
            view.loadUrl(url);
        }
    }

    private void openSearch() {
        WebView view = getWebView();
        FragmentHelper.setFragmentResultListener(getParentFragmentManager(), "input", this,
                (key, result) -> openInput(result.getString("input")));
        FragmentHelper.replaceFragmentWithArgs(this, SearchFragment.class,
                SearchFragment.newArguments(null, view == null ? null : view.getUrl(), true, 0));
    }

    /**
     * Typed text is an address, or else a search with the chosen engine.
     */
    private void openInput(String input) {
        String url = TextCleaner.cleanUrl(input, AppLocator.getSettings().getSearchEngine());
        if (!TextUtils.isEmpty(url)) {
            loadUrl(url);
        }
    }

    private void showPage(String url, String title) {
        addressView.setText(TextUtils.isEmpty(title) ? url : title);
    }

    private void saveTabs() {
        ArrayList<Bundle> states = new ArrayList<>();
        for (Tab tab : tabManager.getTabs()) {
            states.add(((WebTab) tab).getState());
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("tabs", states);
        bundle.putInt("selected", tabManager.getSelectedIndex());
        FileUtils.saveBundle(requireContext(), bundle, TABS_FILE).subscribeOn(Schedulers.io()).subscribe();
    }

    private void restoreTabs() {
        Bundle bundle = FileUtils.loadBundle(requireContext(), TABS_FILE);
        if (bundle == null) {
            return;
        }
        List<Bundle> states = bundle.getParcelableArrayList("tabs");
        for (Bundle state : states) {
            tabManager.addTab(new BundleTabInfo(state), false, tabManager.getCount());
        }
        tabManager.selectTab(bundle.getInt("selected"));
    }

    // TabManager.TabFactory

    @Override
    public Tab createTab(HasUrl hasUrl) {
        return new WebTab(content, hasUrl, this);
    }

    // WebViewController.Listener

    @Override
    public void onCreateWebView(ExtendedWebView webView) {
        findQueryListener.setupWebView(webView);
        webView.setWebViewClient(new BrowserWebViewClient(this));
        webView.setWebChromeClient(new BrowserChromeClient(this));
        webView.setDownloadListener(this::onDownloadStart);
    }

    @Override
    public void onAttach(ExtendedWebView webView, String url) {
        findQueryListener.onPageStarted(webView, url);
        showPage(url, null);
    }

    // BrowserCallbacks

    @Override
    public boolean canGoBack(WebView webView) {
        return webView.canGoBack();
    }

    @Override
    public boolean isBlockedUrl(String url) {
        return findQueryListener.isBlockedUrl(url);
    }

    @Override
    public void onCloseWindow() {
        int index = tabManager.getSelectedIndex();
        tabManager.selectTab(tabManager.removeTab(index).second);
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
        if (NameUtils.openLink(this, getWebView(), url)) {
            return;
        }
        try {
            startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME));
        } catch (Exception e) {
            showMessage(R.string.browser_no_app);
        }
    }

    @Override
    public void onLoadUrl(String url, String title) {
        WebView view = getWebView();
        if (view != null) {
            findQueryListener.onPageFinished(view, url);
        }
        showPage(url, title);
    }

    @Override
    public void onPageStarted(WebView webView, String url) {
        if (url != null && url.endsWith(".user.js")) {
            openScriptEditor(webView, url);
            return;
        }
        findQueryListener.onPageStarted(webView, url);
        showPage(url, null);
    }

    /**
     * A user script's address opens the script editor with a template that loads it; the saved
     * script runs from the next page on.
     */
    private void openScriptEditor(WebView webView, String url) {
        webView.stopLoading();
        FragmentHelper.setFragmentResultListener(getParentFragmentManager(), "script_result", this,
                (key, result) -> BrowserApp.getAppComponent().getRepository().reloadPointers());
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
        findQueryListener.saveHistory(url, title);
    }

    @Override
    public void onShowCustomView(View view, int orientation, WebChromeClient.CustomViewCallback callback) {
    }

    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams fileChooserParams) {
        callback.onReceiveValue(null);
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> callback) {
        callback.onReceiveValue(null);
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
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean isPrivateMode() {
        return BrowserConfig.privateBrowsing;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest, String scheme, String url) {
        return findQueryListener.interceptRequest(webResourceRequest, scheme, url);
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
    }

    @Override
    public void setTabIndex(int index) {
        tabManager.selectTab(index);
    }

    @Override
    public void closeSearch() {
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
        setTabIndex(tabManager.indexOfId(id));
    }

    @Override
    public boolean isValidUrl(String url) {
        return TextCleaner.isValidUrl(url);
    }

    @Override
    public void startForResult(int id, int index, ActivityResultCallback<ActivityResult> listener) {
    }

    @Override
    public void requestPermissions(String[] permissions, String message) {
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
        return new ListItem(0, tabState.getUrl());
    }

    @Override
    public void post(Runnable task) {
        requireView().post(task);
    }
}
