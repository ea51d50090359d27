/*
 * Runs work on two shared background executors and posts follow-up work to the UI thread only
 * while the owning activity or fragment is still usable.
 */
package com.pelvevan.file;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ThreadHelper {
	/**
	 * One worker thread runs tasks one at a time in submission order, while the cached pool below
	 * runs tasks concurrently on threads it creates as needed.
	 */
	private static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor();
	private static final Executor cachedThreadExecutor = Executors.newCachedThreadPool();

	public static void executeOnSingleThread(Runnable runnable) {
		singleThreadExecutor.execute(runnable);
	}

	public static void executeOnCachedThread(Runnable runnable) {
		cachedThreadExecutor.execute(runnable);
	}

	public static void runOnActivityUi(Activity activity, Runnable runnable) {
		if (activity != null && !activity.isFinishing()) activity.runOnUiThread(runnable);
	}

	public static void runOnFragmentUi(Fragment fragment, Runnable runnable) {
		// A fragment that is not added, or is detached, drops the runnable silently.
		if (fragment == null || !(fragment.isAdded() && !fragment.isDetached())) return;
		fragment.requireActivity().runOnUiThread(runnable);
	}
}
