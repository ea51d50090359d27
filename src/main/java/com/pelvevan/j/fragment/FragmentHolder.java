/*
 * Panel that hosts a fragment inside one full-size FrameLayout, built once in the constructor and
 * added to a container by attachTo. loadState fills that frame with a task list fragment through
 * the given FragmentManager, and clear removes whatever fragment currently occupies it. Gravity is
 * only stored: setGravity records it and onHide resets it to NO_GRAVITY. The panel always reports
 * itself as an overlay of type 8.
 */
package com.pelvevan.j.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvevan.panel.Panel;
import com.pelvevan.tasks.TaskListFragment;

import androidx.core.view.ViewCompat;

import app.ui.core.view.ViewBuilder;

public class FragmentHolder implements Panel {
    /**
     * Static, so it is generated once when the class loads and every holder uses it both for its
     * frame and for fragment lookups by id.
     */
    private static final int CONTAINER_ID = ViewCompat.generateViewId();

    private int gravity;

    private final FragmentManager fragmentManager;
    private final View view;

    public FragmentHolder(FragmentActivity activity, FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;

        ViewBuilder<FrameLayout> viewBuilder = new ViewBuilder<>(new FrameLayout(activity));
        viewBuilder.setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewBuilder.setId(CONTAINER_ID);
        this.view = viewBuilder.build();
    }

    /**
     * Packs the given fragment class into a bundle under the "fragment" key, relying on Class
     * being Serializable.
     */
    public static Bundle createArgs(Class<? extends Fragment> fragmentClass) {
        Bundle args = new Bundle();
        args.putSerializable("fragment", fragmentClass);
        return args;
    }

    @Override
    public void attachTo(ViewGroup container) {
        container.addView(this.view);
    }

    @Override
    public void clear() {
        // Finds the fragment currently placed in the frame, if any; when the frame is empty no
        // transaction is started.
        Fragment fragment = this.fragmentManager.findFragmentById(CONTAINER_ID);
        if (fragment != null) {
            FragmentTransaction transaction = this.fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }
    }

    @Override
    public int getGravity() {
        return this.gravity;
    }

    @Override
    public int getType() {
        return 8;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    @Override
    public void loadState(Bundle args) {
        FragmentTransaction transaction = this.fragmentManager.beginTransaction();
        // Puts a task list built from newArguments(false) in place of any fragment in the frame;
        // commit() schedules the transaction rather than running it immediately.
        transaction.replace(CONTAINER_ID, TaskListFragment.class, TaskListFragment.newArguments(false), null);
        transaction.commit();
    }

    @Override
    public void onHide(boolean userAction) {
        // Hiding forgets the gravity, so it stays NO_GRAVITY until the next setGravity call.
        this.gravity = Gravity.NO_GRAVITY;
    }

    @Override
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            this.gravity = gravity;
        }
    }
}
