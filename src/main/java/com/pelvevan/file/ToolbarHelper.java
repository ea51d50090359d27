package com.pelvevan.file;

import com.valmeno.support.widget.TitleBarLayout;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

/**
 * Helper methods for toolbar setup and configuration.
 * Provides reusable toolbar patterns for fragments with consistent styling.
 */
public class ToolbarHelper {

    /**
     * Generated once when the class loads, so every toolbar configured here shares this id.
     */
    public static final int toolbarId = ViewUtils.generateViewId();

    /**
     * Setup a toolbar with a title from a string resource.
     * Sets the toolbar ID, title, and adds the standard icon action.
     *
     * @param toolbar The TitleBarLayout to configure
     * @param titleRes The string resource ID for the title
     */
    public static void setTitleFromResource(TitleBarLayout toolbar, int titleRes) {
        // A null toolbar is ignored, and the string is not looked up.
        if (toolbar == null) return;
        String title = toolbar.getContext().getString(titleRes);
        setToolbarTitle(toolbar, title);
    }

    /**
     * Setup a toolbar with a title string.
     * Sets the toolbar ID, title, and adds the standard icon action.
     *
     * @param toolbar The TitleBarLayout to configure
     * @param title The title string
     */
    public static void setToolbarTitle(TitleBarLayout toolbar, String title) {
        if (toolbar == null) return;
        toolbar.setId(toolbarId);
        toolbar.setTitle(title);
        // Runs on every call, including repeat calls on the same toolbar.
        toolbar.setNavigationIcon(
                R.drawable.am,
                R.string.gx
        );
    }
}
