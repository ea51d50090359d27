/*
 * Lists the lines of one rule file in a read-only screen, opened from PageListFragment with a file
 * path and an optional title. onHeaderCreated takes both values from the arguments. onViewCreated
 * reads the file on an IO thread and copies the lines into the adapter's list on the main thread.
 * Tapping a row shows that line in full in an alert.
 */
package com.pelvevan.adblock;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.file.FileUtils;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.event.fragment.BaseRecyclerFragment;
import com.pelvevan.vrm.R;

import app.recycler.ItemHolder;
import app.recycler.ItemViews;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ToastUtils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

public class PathListFragment extends BaseRecyclerFragment{

    private String path;
    /**
     * Owned by the adapter once it is built; it is refilled in place and never replaced.
     */
    private List<String> paths;
    private SimpleListAdapter<String> adapter;

    public static Bundle newArgs(String path, String title) {
        Bundle args = new Bundle();
        args.putString("path", path);
        // An empty or null title is left out so that onHeaderCreated falls back to its default
        // title string.
        if (!TextUtils.isEmpty(title)) {
            args.putString("title", title);
        }
        return args;
    }

    private void onPathClick(View view, int position) {
        ToastUtils.showAlert(requireContext(), R.string.a8, paths.get(position));
    }

    private void showPaths(List<String> paths) {
        // The contents are copied into the field's list because the adapter keeps a reference to
        // that list object; the parameter shadows the field, so the count and empty check below
        // use the loaded list.
        this.paths.clear();
        this.paths.addAll(paths);
        adapter.notifyDataSetChanged();

        Timber.d("count: %d", paths.size());
        setEmptyState(paths.isEmpty());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paths = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SimpleListAdapter<String>(-1, paths) {
            @Override
            protected void bindItem(ItemHolder item, String entry, int position) {
                item.setText(ItemViews.ID_TITLE, entry);
            }
        };
        adapter.setOnItemClickListener(this::onPathClick);
        recyclerView.setAdapter(adapter);

        // Uses whatever path holds at this point, which is assigned only in onHeaderCreated;
        // Single.just rejects null. Errors are only logged, and the subscription is disposed with
        // the fragment's lifecycle.
        Single
                .just(path)
                .map(FileUtils::readLines)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this)))
                .subscribe(this::showPaths, Timber::e);
    }

    @Override
    protected void onHeaderCreated(TitleBarLayout header) {
        super.onHeaderCreated(header);
        String title = getString(R.string.a8);
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("path")) {
                // This is the only place path is set.
                path = args.getString("path");
            }
            if (args.containsKey("title")) {
                title = args.getString("title");
            }
        }

        ToolbarHelper.setToolbarTitle(header, title);
    }
}
