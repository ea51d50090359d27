package com.pelvevan.event.fragment;

import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pelvevan.file.AppInfo;
import com.pelvevan.vrm.R;

import app.ui.util2.ChoiceUtils;
import app.ui.core.util2.EmptyViews;
import app.ui.core.view.ViewBuilder;

/**
 * Base fragment for list UI.
 *
 * <p>Default behavior:
 * <ul>
 *   <li>The content is a ListView</li>
 *   <li>Empty view uses the default "no permission" UI</li>
 * </ul>
 *
 * <p>Subclasses can override {@link #createEmptyView()} to customize the empty UI.</p>
 */
public abstract class BaseListFragment extends BaseContentFragment
{
    protected ListView listView;
    protected View emptyView;

    protected abstract ListAdapter createAdapter();

    /**
     * Creates the empty view shown when list is empty.
     *
     * <p>Default implementation returns the "no permission" style view.</p>
     */
    protected View createEmptyView()
    {
        String message = getString(R.string.errPermission);
        return EmptyViews.create(requireContext(), AppInfo.getAppName(), message);
    }

    /**
     * Updates visibility by empty state.
     */
    protected void setEmptyState(boolean empty)
    {
        // The empty view is created lazily and only once. If createEmptyView returns null, the
        // method returns early and listView visibility is never changed.
        if (empty && emptyView == null)
        {
            emptyView = createEmptyView();
            // Appended after the list, so it sits below the list inside contentLayout.
            if (emptyView != null)
                contentLayout.addView(emptyView);
        }

        if (emptyView == null)
            return;

        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        // Needs createContent to have run first, since listView is null before then.
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void configureListView(ListView listView)
    {
        // Drawing no dividers means any spacing between items must come from the item views.
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setSelector(R.drawable.list_selector);

        // setScrollBarSize is only available from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            listView.setScrollBarSize(
                    ChoiceUtils.resolveDimension(requireContext(), R.dimen.list_scrollbar_size));
        }

        listView.setHorizontalScrollBarEnabled(false);
        listView.setVerticalScrollBarEnabled(true);
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container)
    {
        ViewBuilder<ListView> vb = new ViewBuilder<>(new ListView(requireContext()));
        vb.setSize(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Gives the list the platform's standard list id, so it can be found by that id.
        vb.setId(android.R.id.list);
        vb.apply(this::configureListView);

        listView = vb.build();
        // createAdapter is called again on every view creation.
        listView.setAdapter(createAdapter());

        return listView;
    }
}
