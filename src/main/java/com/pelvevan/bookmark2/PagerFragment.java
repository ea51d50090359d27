/*
 * Shows the bookmark, history and offline-page tabs in a ViewPager2, with a tab strip in the title
 * bar, and publishes which tab is current through the view model it owns. onViewCreated relies on
 * pager and tabLayout already having been set by createContent and onHeaderCreated; it then
 * attaches the adapter, builds the tab titles, picks the initial tab and observes the view model's
 * scroll, close and background-open events. The lifecycle callbacks publish the current page type,
 * or 0 when paused or hidden, and the history tab reads that value to decide whether to handle
 * back presses. The window's soft input mode is overridden between onAttach and onDetach, and the
 * opened URLs are returned as a fragment result in onDestroy.
 */
package com.pelvevan.bookmark2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.valmeno.support.widget.SwipeBackLayout;
import com.valmeno.support.widget.TitleBarLayout;
import com.valmeno.support.widget.VTabLayout;
import com.pelvevan.config.AppLocator;
import com.pelvevan.event.fragment.BaseContentFragment;
import com.pelvevan.event.url.UrlBundles;
import com.pelvevan.vrm.R;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.ToastUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;

/**
 * Hosts the bookmark, history and offline-page tabs. It owns the BrowserViewModel that the child
 * tabs reach through getParentFragment.
 */
public class PagerFragment extends BaseContentFragment {
    private BrowserViewModel viewModel;
    /**
     * Array order is tab order. These values are what setSelectedPageType publishes, and 0 is
     * published when no tab is active.
     */
    private static final int[] pageTypes = {1, 2, 3};

    /**
     * Creates one child fragment per entry in the page-type array, in the same order.
     */
    private static class TabPagerAdapter extends FragmentStateAdapter {
        private final int[] pageTypes;

        public TabPagerAdapter(FragmentManager fm, Lifecycle lifecycle, int[] pageTypes) {
            super(fm, lifecycle);
            this.pageTypes = pageTypes;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The modulo keeps the index inside the array. With three types, position 4 maps to
            // index 1, which gives HistoryFragment.
            final int pageType = pageTypes[position % pageTypes.length];
            switch (pageType) {
                case 1: {
                    return new BookmarkListFragment();
                }
                case 2: {
                    return new HistoryFragment();
                }
                case 3: {
                    return new FileListFragment();
                }
            }
            throw new NullPointerException("DataPagerAdapater can not find a fragment for " + pageTypes[position]);
        }

        @Override
        public int getItemCount() {
            // The count equals the array length, so positions run from 0 to 2.
            return pageTypes.length;
        }

    }

    private ViewPager2 pager;
    private VTabLayout tabLayout;
    private SwipeBackLayout swipeBackLayout;
    /**
     * Holds the window's soft input mode saved in onAttach, or -1 when nothing was saved.
     */
    private int savedSoftInputMode;

    /**
     * Linear search over the tab order. An unknown type such as 5 returns -1.
     */
    private int indexOfPageType(int pageType) {
        for (int i = 0; i < pageTypes.length; ++i) {
            if (pageTypes[i] == pageType) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null for a type outside 1 to 3.
     */
    private String titleForPage(int pageType) {
        switch (pageType) {
            case 1:
                return getString(R.string.g);
            case 2:
                return getString(R.string.u);
            case 3:
                return getString(R.string.ac);
        }
        return null;
    }

    /**
     * Scroll requests from the view model switch tabs with animation. Types that are not in the
     * array are ignored.
     */
    private void selectPage(Integer pageType) {
        final int index = indexOfPageType(pageType);
        if (index >= 0) {
            pager.setCurrentItem(index, true);
        }
    }

    /**
     * Pops the activity's back stack rather than the child stack, removing this whole screen.
     */
    private void onCloseRequested(Void v) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void showOpenedInBackground(Void v) {
        ToastUtils.show(requireContext(), R.string.gu);
    }

    private void configurePager() {
        // Keeps one page on each side of the current one alive; onViewCreated applies this from a
        // post delayed by one second.
        pager.setOffscreenPageLimit(1);
    }

    private void onCloseClicked(View view) {
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void styleTabs(VTabLayout tabs) {
        tabs.setIndicatorColor(Color.TRANSPARENT);
        // The theme attribute is resolved to a color resource id, and that id is then turned into
        // a color.
        final int textColorId = ChoiceUtils.resolveResourceId(requireContext(), R.attr.ax);
        tabs.setTextColor(ContextCompat.getColor(requireContext(), textColorId));
        tabs.setTextSize(ChoiceUtils.resolveDimension(requireContext(), R.dimen.a3));
        tabs.setAllCaps(false);
    }

    private static final String ARG_DRAGGABLE = "draggable";
    private static final String ARG_PAGE = "page";

    /**
     * draggable feeds isDraggable. pageType picks the initial tab, and an unknown type leaves the
     * first tab.
     */
    public static Bundle createArguments(boolean draggable, int pageType) {
        final Bundle args = new Bundle();
        args.putBoolean(ARG_DRAGGABLE, draggable);
        args.putInt(ARG_PAGE, pageType);
        return args;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeBackLayout = view.findViewById(UiUtils.contentViewId);

        UiUtils.increasePagerTouchSlop(pager);
        // The child fragment manager makes each tab a child of this fragment, which is what lets a
        // tab's getParentFragment call succeed in its onCreate.
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager(),
                getViewLifecycleOwner().getLifecycle(), pageTypes));

        // The page callback exists only in draggable mode. There, the swipe-back gesture works
        // only on the first tab, so horizontal swipes on the other tabs go to the pager, and each
        // selection publishes its page type. Without the callback, the page type is published only
        // from onResume and onHiddenChanged.
        if (isDraggable()) {
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    swipeBackLayout.setEnableGesture(position == 0);
                    viewModel.setSelectedPageType(pageTypes[position]);
                }
            });
        }

        String[] titles = new String[pageTypes.length];
        for (int i = 0; i < pageTypes.length; ++i) {
            titles[i] = titleForPage(pageTypes[i]);
        }
        tabLayout.setupWithViewPager(pager, titles);

        // The initial tab is set without animation. A missing page argument defaults to 0, which
        // maps to -1 and leaves the first tab in place.
        if (getArguments() != null) {
            int index = indexOfPageType(getArguments().getInt(ARG_PAGE, 0));
            if (index >= 0) {
                pager.setCurrentItem(index, false);
            }
        }

        viewModel.scrollEventsLive.observe(getViewLifecycleOwner(), this::selectPage);
        viewModel.closeSignalLive.observe(getViewLifecycleOwner(), this::onCloseRequested);
        viewModel.backgroundOpenedLive.observe(getViewLifecycleOwner(), this::showOpenedInBackground);
        pager.postDelayed(this::configurePager, 1000L);
    }

    @Override
    protected boolean isDraggable() {
        // Defaults to true when there are no arguments or the key is absent.
        return getArguments() == null || getArguments().getBoolean(ARG_DRAGGABLE, true);
    }

    @Override
    protected View createContent(LayoutInflater inflater, @Nullable ViewGroup container) {
        final ViewPager2 vp = new ViewPager2(requireContext());
        final ViewBuilder<ViewPager2> builder = new ViewBuilder<>(vp);
        builder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The pager is kept in a field because onViewCreated uses it later.
        pager = builder.build();
        return pager;
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout layout) {
        // The navigation icon closes the screen, and the tab strip goes at the start of the
        // header.
        super.onHeaderCreated(layout);
        layout.setNavigationIcon(R.drawable.am, R.string.gx, this::onCloseClicked);
        final VTabLayout tl = new VTabLayout(requireContext());
        final ViewBuilder<VTabLayout> builder = new ViewBuilder<>(tl);
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        builder.apply(this::styleTabs);
        tabLayout = builder.build();
        layout.addStartView(tabLayout);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Activity activity = requireActivity();
        final Window window = activity.getWindow();
        if (window == null) {
            // -1 stands for "nothing saved", so onDetach skips restoring it.
            savedSoftInputMode = -1;
            return;
        }
        // The current mode is saved before being replaced with ADJUST_NOTHING, so onDetach can put
        // it back.
        savedSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment; the child tabs obtain the same instance by passing their parent
        // fragment to ViewModelProvider.
        viewModel = new ViewModelProvider(this, AppLocator.getViewModelFactory())
                .get(BrowserViewModel.class);
    }

    @Override
    public void onDestroy() {
        // Hands the opened URLs to the activity's fragment manager under the key "result" as this
        // fragment goes away.
        requireActivity().getSupportFragmentManager().setFragmentResult("result", UrlBundles.toBundle(viewModel.getOpenedUrls()));
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        final Activity activity = requireActivity();
        final Window window = activity.getWindow();
        // The mode is restored only when one was saved and the window still exists.
        if (savedSoftInputMode != -1 && window != null) {
            // setSoftInputMode ignores 0, so the saved mode is put back through the attributes.
            WindowManager.LayoutParams attrs = window.getAttributes();
            attrs.softInputMode = savedSoftInputMode;
            window.setAttributes(attrs);
        }
        super.onDetach();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding publishes 0; showing publishes the type of the current tab.
        viewModel.setSelectedPageType(hidden ? 0 : pageTypes[pager.getCurrentItem()]);
    }

    @Override
    public void onPause() {
        // Publishing 0 on pause turns off the history tab's back callback until onResume publishes
        // the current tab again.
        viewModel.setSelectedPageType(0);
        super.onPause();
    }

    @Override
    public void onResume() {
        viewModel.setSelectedPageType(pageTypes[pager.getCurrentItem()]);
        super.onResume();
    }
}
