/*
 * Builds a full-size RecyclerView as the content below the base layout's optional header, and
 * swaps it with an empty view created only when first needed. setEmptyState records the shown
 * state in showingEmpty and acts only when that state changes, calling onEmptyStateChanged
 * afterwards. The empty view is added to the RecyclerView's parent, so createContent must have run
 * and the RecyclerView must be attached before the first empty call.
 */
package com.pelvevan.event.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.file.AppInfo;
import com.pelvevan.vrm.R;

import app.ui.core.util2.EmptyViews;
import app.ui.core.view.ViewBuilder;

public class BaseRecyclerFragment extends BaseContentFragment
{
    protected RecyclerView recyclerView;
    protected boolean showingEmpty = false;

    private View emptyView;

    /**
     * Creates the empty view (will be attached to recyclerView parent when needed).
     */
    protected View createEmptyView()
    {
        String message = getString(R.string.errPermission);
        return EmptyViews.create(requireContext(), AppInfo.getAppName(), message);
    }

    /**
     * Creates the empty view at most once and appends it to the RecyclerView's parent, after the
     * RecyclerView; getParent() must be non-null by then.
     */
    private View ensureEmptyView()
    {
        if (emptyView == null)
        {
            emptyView = createEmptyView();
            // The recyclerView's parent should be contentLayout (LinearLayout) from BaseContentFragment
            ((ViewGroup)recyclerView.getParent()).addView(emptyView);
        }
        return emptyView;
    }

    @Override
    protected View createContent(LayoutInflater inflater, ViewGroup container)
    {
        ViewBuilder<RecyclerView> vb = new ViewBuilder<>(new RecyclerView(requireContext()));
        vb.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        vb.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        recyclerView = vb.build();
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return recyclerView;
    }

    protected void setEmptyState(boolean empty)
    {
        // Repeated calls with the same state return here, so the hook fires only on real changes;
        // since showingEmpty starts false, an initial call with false does nothing.
        if (empty == showingEmpty) return;

        if (empty)
        {
            ensureEmptyView();
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        else
        {
            if (emptyView != null)
                emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // Updated before the hook runs, so onEmptyStateChanged sees the new state in showingEmpty.
        showingEmpty = empty;
        onEmptyStateChanged(empty);
    }

    /**
     * Hook for subclasses to react to empty state change
     */
    protected void onEmptyStateChanged(boolean empty) {}
}
