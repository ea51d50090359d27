/*
 * Hosts a two-page pager, the favorites grid and the bookmark edit page, inside a sheet whose
 * height is clamped to the screen and animated when the correction is small. The sheet owns the
 * FavoriteViewModel; pages are created through its child fragment manager, and the grid gets the
 * same instance through getParentFragment. page and done arrive as LiveData: page moves the pager,
 * and done posts an empty favoriteChanged result to the activity and goes back. Arguments from
 * newArguments carry the minimum column count and an optional height, and the window's soft input
 * mode is switched to pan in onCreate and restored in onDestroy.
 */
package com.pelvevan.favorites;

import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.pelvevan.file.AppInfo;
import com.pelvevan.event.fragment.BaseFragment;
import com.pelvevan.vrm.R;

import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import app.ui.util2.ChoiceUtils;
import app.ui.common.util2.PanelStyles;
import app.ui.util2.UiUtils;

public class FavoriteSheetFragment extends BaseFragment {
    private ViewPager2 pager;
    private FavoriteViewModel viewModel;

    private static class SheetPagerAdapter extends FragmentStateAdapter {
        /**
         * Type 0 gives the grid and any other type the edit page, so the two positions match the
         * view model's page indices.
         */
        private final int[] pageTypes = {0, 1};

        public SheetPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public Fragment createFragment(int position) {
            if (pageTypes[position] != 0) {
                return new BookmarkEditFragment();
            }
            return new FavoriteGridFragment();
        }

        @Override
        public int getItemCount() {
            return pageTypes.length;
        }
    }

    /**
     * height is in pixels, and 0 means use the default. minColumns is copied into the view model in
     * onViewCreated.
     */
    public static Bundle newArguments(int minColumns, int height) {
        // The keys "count" and "height" are read back in onViewCreated and updateSheetHeight.
        Bundle args = new Bundle();
        args.putInt("count", minColumns);
        args.putInt("height", height);
        return args;
    }

    private void applyAnimatedHeight(ViewGroup.LayoutParams params, ValueAnimator valueAnimator) {
        // Setting the layout params again on each frame is what makes the pager resize.
        params.height = (Integer) valueAnimator.getAnimatedValue();
        pager.setLayoutParams(params);
    }

    private void onCloseClick(View view) {
        getParentFragmentManager().popBackStack();
    }

    private void selectPage(Integer pageIdx) {
        pager.setCurrentItem(pageIdx, true);
    }

    /**
     * The value is ignored. Any emission of done, true or false, runs both steps, so the grid's
     * done button triggers this too.
     */
    private void onFavoriteChanged(Boolean done) {
        // The empty bundle only signals a change under the favoriteChanged key; onDestroy posts
        // the same result again.
        requireActivity().getSupportFragmentManager().setFragmentResult("favoriteChanged", new Bundle());
        requireActivity().onBackPressed();
    }

    private void animateHeight(int fromHeight, int toHeight) {
        final ViewGroup.LayoutParams params = pager.getLayoutParams();

        ValueAnimator animator = ValueAnimator.ofInt(fromHeight, toHeight);
        // 80 ms plus 100 ms per 512 px of change, so a 256 px change takes 80 + 50 = 130 ms.
        animator.setDuration((long) (80 + 100.0f * (Math.abs(fromHeight - toHeight) / 512.0f)));
        // Both control points lie on the diagonal, so the progress is linear.
        animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f,0.8f));
        animator.addUpdateListener(valueAnimator -> applyAnimatedHeight(params, valueAnimator));
        animator.start();
    }

    private void updateSheetHeight() {
        final ViewGroup.LayoutParams params = pager.getLayoutParams();
        // A missing or 0 height, also after onConfigurationChanged has cleared the arguments,
        // falls back to the default below.
        int desiredHeight = getArguments() != null ? getArguments().getInt("height", 0) : 0;
        int screenHeight = UiUtils.getScreenHeight(requireContext());

        if (desiredHeight == 0) {
            desiredHeight = screenHeight / 2 + ChoiceUtils.resolveDimension(requireContext(), R.dimen.b0);
        }

        // With a 1000 px screen, 1 px per dp and an R.dimen.b0 of 50 px, the default is 550, the
        // maximum 650 and the minimum 218, so the default passes unchanged.
        int maxHeight = (screenHeight * 3) / 5 + ChoiceUtils.resolveDimension(requireContext(), R.dimen.b0);
        int minHeight = ChoiceUtils.resolveDimension(requireContext(), R.dimen.b0) + UiUtils.dpToPx(requireContext(), 168);
        int finalHeight = Math.min(Math.max(desiredHeight, minHeight), maxHeight);

        // small corrections are animated, large ones are applied at once
        if (finalHeight != desiredHeight && Math.abs(finalHeight - desiredHeight)
                <= UiUtils.dpToPx(requireContext(), 96)) {
            // With those numbers, a requested 700 clamps to 650; the 50 px gap is within 96 dp, so
            // the pager is set to 700 and then animated to 650 after 100 ms, while a requested 900
            // jumps straight to 650.
            params.height = desiredHeight;
            pager.setLayoutParams(params);
            int startHeight = desiredHeight;
            pager.postDelayed(() -> animateHeight(startHeight, finalHeight),
                    100);
        } else {
            params.height = finalHeight;
            pager.setLayoutParams(params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Copied into the shared view model before the adapter is set, so the grid's first column
        // count sees it.
        if (getArguments() != null) {
            viewModel.setMinColumns(getArguments().getInt("count", 0));
        }

        view.findViewById(R.id.bw).setOnClickListener(this::onCloseClick);

        pager = view.findViewById(R.id.ed);
        updateSheetHeight();
        pager.setOnClickListener(v -> {/* consume the click event */});
        pager.setUserInputEnabled(false); // can only swipe through buttons
        pager.setAdapter(new SheetPagerAdapter(getChildFragmentManager(), getLifecycle()));
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(0, false);

        // styling
        ViewCompat.setBackground(pager, PanelStyles.forGravity(requireContext(), true));

        // page values come from selectItem (1) and returnToGrid (0); both observers are bound to
        // the view lifecycle.
        viewModel.page.observe(getViewLifecycleOwner(), this::selectPage);
        viewModel.done.observe(getViewLifecycleOwner(), this::onFavoriteChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to this fragment, so it lives as long as the sheet and is the instance the grid
        // finds through its parent.
        viewModel = new ViewModelProvider(this)
                .get(FavoriteViewModel.class);

        Window window = requireActivity().getWindow();
        if (window != null) {
            // The mode is saved so onDestroy can restore it. -1 means nothing was saved.
            softInputMode = window.getAttributes().softInputMode;
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.r, container, false);
    }

    private int softInputMode = -1;

    @Override
    public void onDestroy() {
        // Posted on every destroy, so the result goes out however the sheet was closed.
        requireActivity().getSupportFragmentManager().setFragmentResult("favoriteChanged", new Bundle());
        if (softInputMode != -1) {
            Window window = requireActivity().getWindow();
            if (window != null) {
                // setSoftInputMode ignores 0, so the saved mode is put back through the attributes.
                WindowManager.LayoutParams attrs = window.getAttributes();
                attrs.softInputMode = softInputMode;
                window.setAttributes(attrs);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // drop the passed height so it is recalculated
        if (getArguments() != null) {
            // clear() also removes "count", which is read only in onViewCreated.
            getArguments().clear();
        }
        super.onConfigurationChanged(newConfig);
        if (pager != null) {
            updateSheetHeight();
        }
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard through the pager view before the fragment pauses.
        AppInfo.hideKeyboard(pager);
        super.onPause();
    }
}
