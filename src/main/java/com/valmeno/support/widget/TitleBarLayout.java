/*
 * Builds a horizontal title bar in code around a weighted Space that splits it into a start group
 * and an end group. The navigation button goes to index 0, the title and start views go just
 * before the spacer, and menu buttons are appended after it. Navigation, title and search views
 * use fixed generated ids, so repeated setter calls find and update the existing view instead of
 * adding another. Menu items are kept in menuItems for their group ids, while their views are
 * found again by item id to change visibility.
 */
package com.valmeno.support.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.ui.DimenRes;

import app.ui.PaletteRes;

import app.ui.ThemeAttrs;

import app.ui.util2.ChoiceUtils;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class TitleBarLayout extends LinearLayout {

    /**
     * These ids are generated once at class load and shared by every bar; they only need to be
     * unique among one bar's children.
     */
    private static final int titleId = ViewCompat.generateViewId();
    private static final int navigationId = ViewCompat.generateViewId();
    private static final int searchId = ViewCompat.generateViewId();

    /**
     * Records each item's group and visibility; the view itself is looked up by itemId.
     */
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Its zero width and weight 1 take up all leftover width, pushing views added after it to the
     * far end.
     */
    private Space spacer;

    public TitleBarLayout(Context context) {
        this(context, null);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    public void addStartView(View view) {
        addBeforeSpacer(view);
    }

    private void addBeforeSpacer(View view) {
        // Inserts at the spacer's current index, after earlier start views: [nav, title, spacer,
        // menu] becomes [nav, title, X, spacer, menu].
        addView(view, indexOfChild(spacer));
    }

    private void insertAtStart(View view) {
        addView(view, 0);
    }

    private void addAtEnd(View view) {
        addView(view);
    }

    public void addMenuItem(MenuItem menuItem, OnClickListener l) {
        // Uniqueness is checked against this bar and its children, and the throw happens before
        // the list or layout changes.
        if (findViewById(menuItem.itemId) != null) {
            throw new IllegalArgumentException("The menu item id must be unique");
        }
        menuItems.add(menuItem);
        View v = createMenuItemView(menuItem.icon, menuItem.description, l);
        v.setId(menuItem.itemId);
        v.setVisibility(menuItem.visible ? View.VISIBLE : View.GONE);
        addAtEnd(v);
    }

    // an icon button when a drawable is given, otherwise a text button
    private View createMenuItemView(Drawable icon, String description, OnClickListener l) {
        View view;
        // An icon gives a tinted ImageView with 12 dp padding and a fixed 44 dp width. Without
        // one, a single-line, ellipsized TextView sized to its content is used, shown in capitals
        // from API 17.
        if (icon != null) {
            ImageView imgView = new ImageView(getContext());
            imgView.setImageDrawable(icon);
            imgView.setColorFilter(ChoiceUtils.resolveColor(getContext(), ThemeAttrs.iconTint));
            int padding = (int) dpToPx(12);
            ChoiceUtils.setPadding(imgView, padding, 0);
            imgView.setContentDescription(description);
            view = imgView;
        } else {
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(getContext(), DimenRes.menuTextSize));
            tv.setTextColor(ChoiceUtils.resolveColor(getContext(), ThemeAttrs.textColor));
            tv.setText(description);
            tv.setSingleLine();
            tv.setMaxLines(1);
            tv.setLines(1);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                tv.setAllCaps(true);
            }
            int padding = ChoiceUtils.resolveDimension(getContext(), DimenRes.menuPadding);
            ChoiceUtils.setPadding(tv, padding, 0);
            view = tv;
        }
        ViewCompat.setBackground(view, ContextCompat.getDrawable(view.getContext(), PaletteRes.itemBackground));
        view.setOnClickListener(l);
        // For example, at density 2.75 the icon button is (int)121.0 = 121 px wide, inside 4 dp
        // margins on every side.
        int width = icon == null ? LayoutParams.WRAP_CONTENT : (int) dpToPx(44);
        LayoutParams layoutParams = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        int margin = (int) dpToPx(4);
        layoutParams.leftMargin = margin;
        layoutParams.rightMargin = margin;
        layoutParams.topMargin = margin;
        layoutParams.bottomMargin = margin;
        view.setLayoutParams(layoutParams);
        return view;
    }

    private float dpToPx(float dp) {
        Resources r = getResources();
        // Scales by display density; for example, 12 dp at density 3 is 36 px, and callers
        // truncate the result with an int cast.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    private void initLayout() {
        setOrientation(HORIZONTAL);
        ViewCompat.setBackground(this, ContextCompat.getDrawable(getContext(), PaletteRes.titleBarBackground));

        spacer = new Space(getContext());
        LayoutParams spacerParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        spacerParams.weight = 1;
        spacer.setLayoutParams(spacerParams);
        // The spacer is the first child, and every later insertion is placed relative to it.
        addView(spacer);
    }

    private void onBackClicked(View v) {
        ((Activity) getContext()).onBackPressed();
    }

    private void setNavigationView(View view) {
        insertAtStart(view);
    }

    public void setMenuGroupVisible(int groupId, boolean visible) {
        for (MenuItem menuItem : menuItems) {
            // Each matching item goes through setMenuItemVisible, so items whose views are no
            // longer in the bar are skipped.
            if (menuItem.groupId == groupId) {
                setMenuItemVisible(menuItem.itemId, visible);
            }
        }
    }

    public void setMenuItemVisible(int itemId, boolean visible) {
        View v = findViewById(itemId);
        if (v == null) {
            return;
        }
        // Acts only on a real change, and updates the stored flag so it matches the view.
        if (visible != (v.getVisibility() == View.VISIBLE)) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
            for (MenuItem menuItem : menuItems) {
                if (menuItem.itemId == itemId) {
                    menuItem.visible = visible;
                    break;
                }
            }
        }
    }

    public void setNavigationIcon(int drawableId, int stringId) {
        // The default click handler calls the Activity's onBackPressed.
        setNavigationIcon(drawableId, stringId, this::onBackClicked);
    }

    public void setNavigationIcon(int drawableId, int stringId, OnClickListener l) {
        Drawable icon = ContextCompat.getDrawable(getContext(), drawableId);
        String description = getResources().getString(stringId);
        setNavigationItem(icon, description, l);
    }

    public void setNavigationItem(Drawable icon, String description, OnClickListener l) {
        int id = navigationId;
        View v = findViewById(id);
        // The first call creates the view and inserts it at index 0; later calls update it in
        // place. Whether it is an icon or text is fixed on creation, so a view first made from
        // text only gets its text updated even if an icon is passed later.
        if (v == null) {
            v = createMenuItemView(icon, description, l);
            v.setId(id);
            setNavigationView(v);
        } else {
            if (v instanceof ImageView) {
                ImageView imgView = (ImageView) v;
                imgView.setImageDrawable(icon);
                imgView.setContentDescription(description);
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(description);
            }
            v.setOnClickListener(l);
        }
    }

    public void setContentColor(final int color) {
        int count = getChildCount();
        // Walks only direct children: text views get a text color, image views get a color filter
        // that replaces their theme tint, and the spacer is untouched.
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child != null) {
                if (child instanceof TextView) {
                    TextView tv = (TextView) child;
                    tv.setTextColor(color);
                } else if (child instanceof ImageView) {
                    ImageView iv = (ImageView) child;
                    iv.setColorFilter(color);
                }
            }
        }
    }

    public void setSearchViewVisible(boolean visible) {
        // Does nothing when this bar has no view with searchId.
        View v = findViewById(searchId);
        if (v == null) {
            return;
        }
        if (visible != (v.getVisibility() == View.VISIBLE)) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public String getSearchViewContent() {
        // Returns null when no view with searchId exists in this bar.
        EditText et = findViewById(searchId);
        if (et != null) {
            return et.getText().toString();
        }
        return null;
    }

    public void setTitle(CharSequence title) {
        int id = titleId;
        TextView v = findViewById(id);
        // The title is created on first use in bold and placed before the spacer, so it follows
        // any navigation button.
        if (v == null) {
            v = new TextView(getContext());
            v.setTextSize(TypedValue.COMPLEX_UNIT_PX, ChoiceUtils.resolveDimension(getContext(), DimenRes.titleTextSize));
            v.setTextColor(ChoiceUtils.resolveColor(getContext(), ThemeAttrs.textColor));
            v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            v.setSingleLine();
            v.setMaxLines(1);
            v.setEllipsize(TextUtils.TruncateAt.END);
            v.setGravity(Gravity.CENTER_VERTICAL);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            v.setLayoutParams(layoutParams);
            v.setId(id);
            addBeforeSpacer(v);
        }
        // A null title hides the view but keeps its old text; any other value sets the text and
        // shows the view.
        if (title == null) {
            v.setVisibility(GONE);
        } else {
            v.setText(title);
            v.setVisibility(VISIBLE);
        }
    }

    public static class MenuItem {

        public final int itemId;
        public final int groupId;
        public final Drawable icon;
        public final String description;
        /**
         * The only mutable field; setMenuItemVisible keeps it in step with the view's visibility.
         */
        public boolean visible;

        public MenuItem(int id, int groupId, Drawable icon, String description) {
            // The constructors chain down with defaults: visible true, disabled false, checkable
            // true.
            this(id, groupId, icon, description, true);
        }

        public MenuItem(int id, int groupId, Drawable icon, String description, boolean visible) {
            this(id, groupId, icon, description, visible, false);
        }

        public MenuItem(int id, int groupId, Drawable icon, String description, boolean visible, boolean disabled) {
            this(id, groupId, icon, description, visible, disabled, true);
        }

        public MenuItem(int id, int groupId, Drawable icon, String description, boolean visible, boolean disabled, boolean checkable) {
            this.itemId = id;
            this.groupId = groupId;
            this.icon = icon;
            this.description = description;
            this.visible = visible;
        }

        public static MenuItem create(Context context, int drawableId, int stringId) {
            // Each call gets a fresh generated id in group 0, and because the icon comes from a
            // drawable resource the item is shown as an icon button.
            int id = ViewCompat.generateViewId();
            int groupId = 0;
            Drawable icon = ContextCompat.getDrawable(context, drawableId);
            String description = context.getString(stringId);
            return new MenuItem(id, groupId, icon, description);
        }
    }
}
