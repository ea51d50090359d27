package com.pelvevan.event.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.file.ToolbarHelper;
import com.pelvevan.vrm.R;

import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;

/**
 * Base fragment that builds a vertical root layout.
 *
 * <p>
 * Responsibilities:
 * <ul>
 *     <li>Creates the common root layout</li>
 *     <li>Optionally creates a TitleBarLayout header</li>
 *     <li>Delegates content creation to subclasses</li>
 *     <li>Returns the root wrapped by {@link UiUtils#wrapContentView}</li>
 * </ul>
 */
public abstract class BaseContentFragment extends BaseFragment
{
    /**
     * Vertical root that is null until onCreateView runs and is replaced on each call. Subclasses
     * may add extra views, such as empty views, to it.
     */
    protected LinearLayout contentLayout;

    /**
     * Whether the title bar header should be displayed.
     *
     * <p>
     * Subclasses can override this to hide the header.
     */
    protected boolean showHeader()
    {
        return true;
    }

    /**
     * Whether a swipe from the edge closes the screen; passed to {@link UiUtils#wrapContentView}
     * with the root layout.
     *
     * <p>
     * Enabled by default.
     */
    protected boolean isDraggable()
    {
        return true;
    }

    /**
     * Creates the main content area.
     *
     * <p>
     * The returned view will be added below the optional title bar.
     */
    protected abstract View createContent(LayoutInflater inflater,
                                          ViewGroup container);

    /**
     * Called after the title bar layout is created.
     *
     * <p>
     * Subclasses can use this to adjust title style or content.
     */
    protected void onHeaderCreated(TitleBarLayout headerLayout)
    {
        // Optional customization point for subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        ViewBuilder<LinearLayout> vb = new ViewBuilder<>(new LinearLayout(requireContext()));
        vb.setSize(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        vb.apply(layout -> layout.setOrientation(LinearLayout.VERTICAL));
        contentLayout = vb.build();

        // The header is added before the content so it sits above it in the vertical root.
        if (showHeader())
        {
            ViewBuilder<TitleBarLayout> headerBuilder = new ViewBuilder<>(new TitleBarLayout(requireContext()));
            headerBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            headerBuilder.setHeight(ChoiceUtils.resolveDimension(requireContext(), R.dimen.title_bar_height), 0);
            // The toolbar id is set only when showHeader is true, so no view carries that id when
            // the header is hidden.
            headerBuilder.setId(ToolbarHelper.toolbarId);
            headerBuilder.apply(this::onHeaderCreated);

            TitleBarLayout header = headerBuilder.build();
            contentLayout.addView(header);
        }

        // contentLayout is already assigned here, so createContent may use it. Its result is
        // appended last, below any header.
        contentLayout.addView(createContent(inflater, container));
        // The fragment's view is the wrapped result, not contentLayout itself.
        return UiUtils.wrapContentView(this, contentLayout, isDraggable());
    }
}
