/*
 * Shows a home-page preview in a WebView above a five-tab pager of design editors, and keeps the
 * toolbar and system bars tinted to match the page. onCreate gets the HomeViewModel. onViewCreated
 * saves the window's bar state, builds the WebView and the tabs, loads the homepage URL from
 * HomePageUtils, and subscribes to the view model's four signals. Those signals reload the page,
 * clear its cache, flag a color resync, or rebuild the tab adapter. Each time a page finishes or
 * passes 50% progress, onPageLoaded either applies the stored bar color or samples the page color
 * 500 ms later. onDestroyView restores the saved bars and tears the WebView down.
 */
package com.pelvevan.home;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.widget.TitleBarLayout;
import com.valmeno.support.widget.VTabLayout;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.task.HomePageUtils;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.file.WebViewHelper;
import com.pelvevan.config.AppLocator;
import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.design.ui.BackgroundFragment;
import com.pelvevan.design.ui.LogoFragment;
import com.pelvevan.design.ui.FavoritesDesignFragment;
import com.pelvevan.design.ui.SearchDesignFragment;
import com.pelvevan.design.ui.ShapeDesignFragment;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

import app.ui.util.DataChecker;
import app.ui.common.util2.PanelStyles;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class HomeFragment extends BaseContentFragment {

    private WebView webView;
    private FrameLayout webContainer;
    private TitleBarLayout toolbar;
    private AppConfig appConfig;
    private HomeViewModel viewModel;
    private VTabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * The window bar state saved by saveSystemBars and written back by restoreSystemBars, so the
     * tints applied here are undone when the view goes.
     */
    private int statusBarColor;
    private int navigationBarColor;
    private int systemUiVisibility;
    /**
     * The color last applied by applyBarColor, or -1 before any. onPageLoaded compares it with the
     * stored color so the same tint is not applied again.
     */
    private int lastThemeColor = -1;
    /**
     * Set by the view model's data-refresh signal so that the next page load samples the page
     * color even when a color is already stored. syncThemeWithHomepage clears it.
     */
    private boolean needsRefresh = false;

    /**
     * Tints the toolbar, status bar and navigation bar, choosing the toolbar content color by the
     * background's lightness. It does nothing while the bar color is locked, and it returns early
     * once onDestroyView has nulled webView.
     */
    private void applyBarColor(int color) {
        if (webView == null) return;
        int titleBarColor = UiUtils.isLightColor(color) || appConfig.isBarColorLocked()
                ? ContextCompat.getColor(requireContext(), R.color.a6)
                : ContextCompat.getColor(requireContext(), R.color.a7);
        if (!appConfig.isBarColorLocked()) {
            // Recording the color lets onPageLoaded skip reapplying it on later loads.
            lastThemeColor = color;
            toolbar.setBackgroundColor(color);
            toolbar.setContentColor(titleBarColor);
            UiUtils.setStatusBarColor(requireActivity(), color);
            UiUtils.setNavigationBarColor(requireActivity(), color);
        }
    }

    /**
     * Wraps homepage.css from the files directory as a text/css response. If the file is missing,
     * it logs the exception and returns null, and the WebView then fetches the request normally.
     */
    private WebResourceResponse loadHomepageCss() {
        WebResourceResponse response = null;
        try {
            String path = new File(requireContext().getFilesDir(), "homepage.css").getAbsolutePath();
            response = new WebResourceResponse(
                    "text/css", "UTF-8", new BufferedInputStream(new FileInputStream(path)));
            // Response headers can only be set from API 21, so older devices get the body without
            // the no-cache and CORS headers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                HashMap<String, String> map = new HashMap<>();
                map.put("Cache-Control", "no-cache");
                map.put("Access-Control-Allow-Origin", "*");
                map.put("Content-Type", "text/css");
                response.setResponseHeaders(map);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return response;
    }

    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled"})
    private void setupWebView() {
        // A new WebView is made for every view and added to the container, which is why
        // onDestroyView removes and clears it.
        webView = new WebView(requireActivity());
        webContainer.addView(webView);
        // Consuming every touch makes the preview display-only: the page cannot be scrolled or
        // tapped.
        webView.setOnTouchListener((v, e) -> true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load and reload request the page and its CSS again instead of
        // reading a cached copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        // Requests for homepage.css are served from the app's files directory
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                HomeFragment.this.onPageLoaded();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // API 21 and later call this overload. The String overload below applies the same
                // rule on older levels.
                if (webResourceRequest.getUrl().toString().endsWith("homepage.css")) {
                    return HomeFragment.this.loadHomepageCss();
                }
                return null;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, String url) {
                WebResourceResponse response = null;
                if (url == null) {
                    return null;
                }
                if (url.endsWith("homepage.css")) {
                    response = HomeFragment.this.loadHomepageCss();
                }
                return response;
            }
        });
        // This also calls onPageLoaded on every progress update above 50, so it can run several
        // times per load alongside onPageFinished, and its checks must tolerate repeats.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 50) {
                    HomeFragment.this.onPageLoaded();
                }
            }
        });
    }

    /**
     * Sizes the pager's parent panel, installs the adapter and styles the tab strip. The height is
     * the smaller of a third of the screen height and 280 dp; for example, a 1920 px screen at 3x
     * density compares 640 px with 840 px and gets 640. The width is the screen's shorter side.
     */
    private void setupTabs() {
        ViewGroup parent = (ViewGroup) viewPager.getParent();
        ViewUtils.setBackground(parent, PanelStyles.forGravity(requireContext(), true));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) parent.getLayoutParams();
        int size = UiUtils.getMinScreenSize(requireContext());
        params.height = Math.min(
                UiUtils.getScreenHeight(requireContext()) / 3,
                UiUtils.dpToPx(requireContext(), 280.0F));
        params.width = size;
        parent.setLayoutParams(params);

        viewPager.setAdapter(new HomeTabsAdapter(getChildFragmentManager(), getLifecycle()));
        // Swiping is off, so pages change only through the tabs.
        viewPager.setUserInputEnabled(false);
        tabLayout.setIndicatorColor(ContextCompat.getColor(requireContext(), R.color.z));
        final ColorStateList list = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_selected}, new int[]{}},
                new int[]{
                        ContextCompat.getColor(requireContext(), R.color.z),
                        ChoiceUtils.resolveColor(requireContext(), R.attr.a2)
                });
        tabLayout.setTextColor(list);
        tabLayout.setTextSize(ChoiceUtils.resolveDimension(requireContext(), R.dimen.a3));
        tabLayout.setAllCaps(false);
        // The five titles line up with the adapter's five positions in order.
        tabLayout.setupWithViewPager(viewPager, new String[]{
                getString(R.string.j0), getString(R.string.j1), getString(R.string.iw), getString(R.string.r), getString(R.string.ib)});
    }

    private void loadPageUrl(String url) {
        webView.loadUrl(url);
    }

    private void onRefreshRequested(Boolean signal) {
        fetchAndLoadHomepage();
    }

    private void onCacheClearRequested(Boolean signal) {
        webView.clearCache(false);
    }

    /**
     * This only sets a flag; the resync happens at the next page load through onPageLoaded.
     */
    private void onNeedsRefresh(Boolean signal) {
        this.needsRefresh = true;
    }

    private void onTabsChanged(Boolean signal) {
        rebuildTabAdapter();
    }

    /**
     * The emitted url is not used: reload() requests again whatever page loadPageUrl loaded.
     */
    private void reloadWebView(String url) {
        webView.reload();
    }

    /**
     * Reads the page color through IntentUtils, applies it and stores it. If isLightColor gives
     * different results for the old and new colors, it marks key 12 with DataChecker and fetches
     * the homepage again.
     */
    private void syncThemeWithHomepage() {
        // This runs 500 ms after being posted, so the view may already be destroyed by then.
        if (webView == null) return;
        this.needsRefresh = false;
        int newColor = IntentUtils.getPageColor(webView);
        applyBarColor(newColor);
        // The old value must be read before it is overwritten, because the lightness comparison
        // below needs it.
        int oldColor = appConfig.getBarColor();
        appConfig.setBarColor(newColor);
        if (UiUtils.isLightColor(oldColor) != UiUtils.isLightColor(newColor)) {
            DataChecker.getInstance().set(12);
            fetchAndLoadHomepage();
        }
    }

    /**
     * Gets the homepage URL from HomePageUtils and delivers it on the main thread. The
     * subscription is disposed with the fragment lifecycle, and errors are logged with Timber.
     */
    private void fetchAndLoadHomepage() {
        HomePageUtils.getHomepageUrl(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(HomeFragment.this)))
                .subscribe(url -> reloadWebView(url), Timber::e);
    }

    /**
     * Has two outcomes. With no tabs configured, an unlocked color, and a stored color different
     * from the last one applied, it applies the stored color and stops. With tabs present and
     * either no stored color (-1) or a pending refresh, it samples the page color later. For
     * example, stored -1 with non-empty tabs schedules a sync, while stored -1 with empty tabs and
     * lastThemeColor -1 does nothing.
     */
    private void onPageLoaded() {
        int themeColor = appConfig.getBarColor();
        boolean needsSync = (themeColor == -1 || this.needsRefresh) &&
                !appConfig.getTabs().isEmpty();
        boolean noTabs = appConfig.getTabs().isEmpty();
        if (noTabs && lastThemeColor != themeColor
                && !appConfig.isBarColorLocked()) {
            applyBarColor(themeColor);
            return;
        }
        if (needsSync) {
            // Handler() binds to the main looper here, since the WebView callbacks run on the main
            // thread.
            new Handler().postDelayed(() -> syncThemeWithHomepage(), 500);
        }
    }

    /**
     * A new adapter instance makes ViewPager2 create all the pages again.
     */
    private void rebuildTabAdapter() {
        viewPager.setAdapter(new HomeTabsAdapter(getChildFragmentManager(), getLifecycle()));
    }

    /**
     * Undoes the tints from applyBarColor using the values from saveSystemBars. The navigation bar
     * is restored only on API 27 and later, matching what was saved.
     */
    private void restoreSystemBars() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;

        Window window = requireActivity().getWindow();
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(systemUiVisibility);
        window.setStatusBarColor(statusBarColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.setNavigationBarColor(navigationBarColor);
        }
    }

    /**
     * Must run before any applyBarColor call so that it captures the window's own state, which is
     * why onViewCreated calls it first.
     */
    private void saveSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = requireActivity().getWindow();
            systemUiVisibility = window.getDecorView().getSystemUiVisibility();
            statusBarColor = window.getStatusBarColor();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                navigationBarColor = window.getNavigationBarColor();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        saveSystemBars();
        appConfig = AppLocator.getSettings();
        webContainer = view.findViewById(R.id.az);
        tabLayout = view.findViewById(R.id.ee);
        viewPager = view.findViewById(R.id.ec);
        setupWebView();
        setupTabs();
        if (!appConfig.isBarColorLocked()) {
            // Applies the stored color at once, so the bars are tinted before the page arrives.
            applyBarColor(appConfig.getBarColor());
        }
        // The first load uses loadUrl; later refresh signals call reload instead.
        HomePageUtils.getHomepageUrl(requireContext())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(HomeFragment.this)))
                .subscribe(url -> loadPageUrl(url), Timber::e);

        // LiveData redelivers its latest value to a new observer, so a recreated view gets again
        // any signal already raised in this fragment's view model. For example, after resetDesign
        // all four handlers run again.
        viewModel.reloadSignalData.observe(getViewLifecycleOwner(), signal -> onRefreshRequested(signal));
        viewModel.cacheClearSignalData.observe(getViewLifecycleOwner(), signal -> onCacheClearRequested(signal));
        viewModel.dataRefreshSignalData.observe(getViewLifecycleOwner(), signal -> onNeedsRefresh(signal));
        viewModel.tabsSignalData.observe(getViewLifecycleOwner(), signal -> onTabsChanged(signal));
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.n, container, false);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout toolbar) {
        super.onHeaderCreated(toolbar);
        this.toolbar = toolbar;
        ToolbarHelper.setTitleFromResource(toolbar, R.string.ij);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so it outlives view recreation but not the fragment itself.
        viewModel = new ViewModelProvider(this).get(HomeViewModel.class);
        DataChecker.getInstance().setAll(13, 12);
    }

    @Override
    public void onDestroyView() {
        // Restores the bars, marks key 1, saves DataChecker's checked keys to AppConfig, then
        // detaches and clears the WebView.
        restoreSystemBars();
        DataChecker.getInstance().set(1);
        appConfig.saveCheckedKeys(DataChecker.getInstance().getCheckedKeys());
        webContainer.removeAllViews();
        WebViewHelper.clearWebView(webView);
        // With webView null, a pending delayed sync and any later applyBarColor call return
        // without touching the released view.
        webView = null;
        super.onDestroyView();
    }

    /**
     * Maps the five tab positions to design pages through pageOrder. For example, position 1 reads
     * index 4 and gives ShapeDesignFragment, and position 4 reads index 3 and gives
     * SearchDesignFragment.
     */
    private static class HomeTabsAdapter extends FragmentStateAdapter {
        // Tab position to page index
        private final int[] pageOrder = new int[]{0, 4, 1, 2, 3};

        public HomeTabsAdapter(FragmentManager fragmentManager,
                               Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            // position must be in 0..4, because a larger index throws ArrayIndexOutOfBoundsException.
            switch (pageOrder[position]) {
                case 0:
                    return new LogoFragment();
                case 1:
                    return new BackgroundFragment();
                case 2:
                    return new FavoritesDesignFragment();
                case 3:
                    return new SearchDesignFragment();
                case 4:
                    return new ShapeDesignFragment();

                default:
                    // Reached only if pageOrder holds a value outside 0 to 4.
                    return new BaseFragment();
            }
        }

        @Override
        public int getItemCount() {
            return pageOrder.length;
        }
    }
}
