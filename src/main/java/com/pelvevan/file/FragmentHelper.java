package com.pelvevan.file;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import com.pelvevan.config.AppLocator;
import com.pelvevan.vrm.R;

/**
 * Helper methods for Fragment operations.
 * Consolidates fragment transaction patterns and fragment result listener setup.
 */
public class FragmentHelper {

    /**
     * Shared by every container from createFragmentContainer and by all helpers below that take no
     * container id, so any two such containers on screen carry the same id.
     */
    private static final int FRAGMENT_CONTAINER_ID = 0x8888;

    /**
     * Setup a fragment result listener that forwards the result to the given callback
     * and then passes the request key back to the fragment manager.
     *
     * @param fragmentManager The fragment manager
     * @param requestKey The request key to listen for
     * @param lifecycleOwner The lifecycle owner (typically the fragment)
     * @param listener The callback to execute when result is received
     */
    public static void setFragmentResultListener(
            FragmentManager fragmentManager,
            String requestKey,
            LifecycleOwner lifecycleOwner,
            FragmentResultListener listener) {

        // The handler uses the captured requestKey, not k, for the trailing call. Both are the
        // same key for this registration.
        fragmentManager.setFragmentResultListener(requestKey, lifecycleOwner, (k, result) -> {
            // A null callback is allowed: the result is dropped, but the trailing call below still
            // runs.
            if (listener != null) {
                listener.onFragmentResult(k, result);
            }
            // Runs after the callback returns, so it is skipped if the callback throws.
            fragmentManager.clearFragmentResultListener(requestKey);
        });
    }

    /**
     * Create a FrameLayout container for fragment hosting.
     * Sets up the container with the standard ID and full-size layout params.
     *
     * @param context The context
     * @return A FrameLayout configured for fragment hosting
     */
    public static FrameLayout createFragmentContainer(Context context) {
        // The container has no parent. The caller must attach it before any fragment is committed
        // to FRAGMENT_CONTAINER_ID.
        FrameLayout container = new FrameLayout(context);
        container.setId(FRAGMENT_CONTAINER_ID);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));

        return container;
    }

    /**
     * Commit a fragment transaction with standard animations and configuration.
     *
     * @param parentFragment The parent fragment
     * @param containerId The container view ID
     * @param fragmentClass The fragment class to instantiate
     * @param args Arguments to pass to the fragment (can be null)
     * @param tag The fragment tag
     */
    public static void commitFragment(
            Fragment parentFragment,
            int containerId,
            Class<? extends Fragment> fragmentClass,
            Bundle args,
            String tag) {

        FragmentTransaction transaction =
                parentFragment.getParentFragmentManager().beginTransaction();

        transaction.setReorderingAllowed(true);
        // Argument order is enter, exit, pop-enter, pop-exit. Swapping entries swaps which
        // animation plays on forward and back navigation.
        transaction.setCustomAnimations(
                R.animator.e,
                R.animator.f,
                R.animator.l,
                R.animator.m
        );
        // args may be null. The tag is passed unchanged, so callers that reuse a tag get several
        // fragments under one tag.
        transaction.add(containerId, fragmentClass, args, tag);
        transaction.hide(parentFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Replace a fragment with standard configuration.
     * Creates a new instance of the specified fragment class and commits the transaction.
     *
     * @param parentFragment The parent fragment
     * @param fragmentClass The fragment class to instantiate
     */
    public static void replaceFragment(
            Fragment parentFragment,
            Class<? extends Fragment> fragmentClass) {

        // The tag is the simple class name, so classes with the same simple name in different
        // packages share a tag.
        commitFragment(
                parentFragment,
                FRAGMENT_CONTAINER_ID,
                fragmentClass,
                null,
                fragmentClass.getSimpleName()
        );
    }

    /**
     * Replace a fragment with arguments.
     *
     * @param parentFragment The parent fragment
     * @param fragmentClass The fragment class to instantiate
     * @param args Arguments to pass to the fragment
     */
    public static void replaceFragmentWithArgs(
            Fragment parentFragment,
            Class<? extends Fragment> fragmentClass,
            Bundle args) {

        // Same tag rule as replaceFragment. Only the arguments differ.
        commitFragment(
                parentFragment,
                FRAGMENT_CONTAINER_ID,
                fragmentClass,
                args,
                fragmentClass.getSimpleName()
        );
    }

    /**
     * Replace a fragment with custom tag.
     *
     * @param parentFragment The parent fragment
     * @param fragmentClass The fragment class to instantiate
     * @param args Arguments to pass to the fragment (can be null)
     * @param tag The fragment tag
     */
    public static void replaceFragmentWithTag(
            Fragment parentFragment,
            Class<? extends Fragment> fragmentClass,
            Bundle args,
            String tag) {

        commitFragment(
                parentFragment,
                FRAGMENT_CONTAINER_ID,
                fragmentClass,
                args,
                tag
        );
    }

    /**
     * Detach and attach a fragment again, so that its view is created anew.
     *
     * @param parentFragment The parent fragment
     */
    public static void reattachFragment(Fragment parentFragment) {
        // Acts on parentFragment itself, passing the same fragment to both steps below.
        FragmentTransaction transaction =
                parentFragment.getParentFragmentManager().beginTransaction();

        transaction.detach(parentFragment);
        transaction.attach(parentFragment);
        transaction.commit();
    }

    /**
     * Reattach a fragment only if a setting is enabled.
     * Only reattaches the fragment if AppLocator.getSettings().isFragmentRemovalEnabled() returns true.
     *
     * @param parentFragment The parent fragment
     */
    public static void reattachFragmentIfEnabled(Fragment parentFragment) {
        // The setting is read on every call, so a change applies to the next call. When it is off,
        // nothing happens.
        if (AppLocator.getSettings().isFragmentRemovalEnabled()) {
            reattachFragment(parentFragment);
        }
    }

    /**
     * Replace a fragment in an activity using FragmentManager directly.
     * This is used for fragments hosted directly in an activity rather than nested fragments.
     *
     * @param activity The hosting activity
     * @param fragmentClass The fragment class to instantiate
     * @param args Arguments to pass to the fragment (can be null)
     * @param tag The fragment tag
     */
    public static void replaceFragmentInActivity(
            FragmentActivity activity,
            Class<? extends Fragment> fragmentClass,
            Bundle args,
            String tag) {

        // The activity must hold a view with FRAGMENT_CONTAINER_ID. Unlike commitFragment, no
        // custom animations are set here.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction =
                fragmentManager.beginTransaction();

        transaction.setReorderingAllowed(true);
        transaction.replace(
                FRAGMENT_CONTAINER_ID,
                fragmentClass,
                args,
                tag
        );
        transaction.commit();
    }
}
