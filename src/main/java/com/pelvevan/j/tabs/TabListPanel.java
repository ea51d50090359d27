/*
 * Shows the browser's tabs as a vertical list with a new-tab button below it, and forwards user
 * actions to a TabListener instead of changing the tabs itself: tapping a row's R.id.bm view
 * selects, an adapter item click or a horizontal swipe closes, a long click copies the URL, and
 * the button asks for a new tab. The owner hands over the tab list with setTabs before attachTo,
 * which builds the views lazily. It then reports edits through onTabAdded, onTabChanged and
 * onTabRemoved, which notify the adapter and re-fit the list height. loadState needs those views
 * to exist, because it posts a scroll on the list; onHide tears them down.
 */
package com.pelvevan.j.tabs;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.browser.callback.Tab;
import com.pelvevan.panel.Panel;
import com.pelvevan.vrm.R;

import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import app.recycler.ItemHolder;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ChoiceUtils;
import app.ui.common.util2.PanelStyles;
import app.ui.core.view.ViewBuilder;
import app.ui.util2.ToastUtils;

import java.util.List;

import timber.log.Timber;

public class TabListPanel implements Panel {
    private final Context context;
    private final TabListener listener;

    private int gravity;
    private ViewGroup container;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SimpleListAdapter<Tab> adapter;
    /**
     * Space available to the whole panel, taken from loadState's "height" argument; computeHeight
     * subtracts the new-tab row and the container padding from it.
     */
    private int height;
    /**
     * The owner's list, held by reference; the adapter, bindItem and computeHeight all read it, so
     * it must be set before the views are created.
     */
    private List<Tab> tabs;
    /**
     * Raised when loadState receives a height that differs from the stored one, which makes
     * loadState resize the list without animation.
     */
    private boolean heightChanged = false;
    private Drawable defaultIcon;
    /**
     * Guards lazy creation in getView; onHide clears it so the next attachTo builds fresh views.
     */
    private boolean created = false;

    public TabListPanel(Context context, TabListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void scrollTo(int index) {
        this.recyclerView.scrollToPosition(index);
    }

    private void onTabClick(ItemHolder holder, View view) {
        // Reads the holder's adapter position at click time rather than the position it was bound
        // with, so it stays correct after rows above it are inserted or removed; while the row is
        // being removed this is RecyclerView.NO_POSITION (-1).
        this.listener.onTabSelected(holder.getAdapterPosition());
    }

    private void updateHeight() {
        setHeight(true);
    }

    /**
     * Fits the list to computeHeight(), doing nothing when the views are gone or the height
     * already matches; otherwise it jumps straight to the new height or animates to it.
     */
    private void setHeight(boolean animated) {
        if (this.recyclerView == null) {
            return;
        }
        ViewGroup.LayoutParams params = this.recyclerView.getLayoutParams();
        int height = computeHeight();

        if (params.height == height) {
            return;
        }

        // Only animate while the panel is visible
        if (!animated || !isContainerShown()) {
            params.height = height;
            this.recyclerView.setLayoutParams(params);
            return;
        }

        // The start value is listed twice and keyframes are spaced evenly, so going from 300 to
        // 500 px the height holds at 300 for about the first half of the 350 ms and then moves to
        // 500.
        ValueAnimator animator = ValueAnimator.ofInt(params.height, params.height, height);

        animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
        animator.setDuration(350L);
        // Every frame writes into the same params object captured above and reapplies it to the
        // list.
        animator.addUpdateListener(animation -> applyAnimatedHeight(params, animation));
        animator.start();
    }

    private void bindTab(ItemHolder holder, Tab tab, int position) {
        TextView textView = holder.getView(R.id.du);
        String title = tab.getTitle();
        // TextUtils.isEmpty is true for null as well as "", so an untitled tab shows its URL.
        textView.setText(TextUtils.isEmpty(title)
                ? tab.getUrl() : title);

        int textColor;
        // Both branches set typeface and colour because rows are recycled and may keep the styling
        // of a previously bound tab; only the selected tab is bold and uses the fixed colour.
        if (tab.isSelected()) {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            textColor = ContextCompat.getColor(this.context, R.color.z);
        } else {
            textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            textColor = ChoiceUtils.resolveColor(this.context, R.attr.a2);
        }
        textView.setTextColor(textColor);

        Bitmap icon = tab.getIcon();
        if (icon != null) {
            holder.setImageBitmap(R.id.bn, icon);
        } else {
            // Tabs without an icon get the tinted default drawable prepared in createViews.
            holder.setImageDrawable(R.id.bn, this.defaultIcon);
        }

        holder.setOnClickListener(R.id.bm, view -> onTabClick(holder, view));
    }

    /**
     * Packs the selected position and available height under the "idx" and "height" keys that
     * loadState reads.
     */
    public static Bundle createArgs(int selectedPosition, int height) {
        Bundle args = new Bundle();
        args.putInt("idx", selectedPosition);
        args.putInt("height", height);
        return args;
    }

    /**
     * Caps the list at the space left after the new-tab row (R.dimen.a, the same dimen as that
     * button's height) and the top plus bottom padding (R.dimen.ac twice). Example with height
     * 1000, row 48, padding 8 and items of 56: 1000 - 48 - 16 = 936 available, so 5 tabs give 280
     * while 20 tabs would need 1120 and are capped at 936, leaving the rest to scroll. Math.max
     * keeps the result at 0 or above when the height is smaller than that overhead.
     */
    private int computeHeight() {
        int itemHeight = ChoiceUtils.resolveDimension(this.context, R.dimen.az);
        int spacing = ChoiceUtils.resolveDimension(this.context, R.dimen.a);
        int padding = ChoiceUtils.resolveDimension(this.context, R.dimen.ac) * 2;

        int screenHeight = Math.max(0, height - spacing - padding);
        int listHeight = itemHeight * tabs.size();
        return Math.min(screenHeight, listHeight);
    }

    /**
     * Builds the views on first use only, so later calls return the same container until onHide
     * resets created.
     */
    private View getView() {
        if (!this.created) {
            this.created = true;
            createViews();
        }
        return this.container;
    }

    private void createViews() {
        this.defaultIcon = ChoiceUtils.getTintedDrawable(this.context, R.drawable.bl,
                ChoiceUtils.resolveColor(this.context, R.attr.a0));

        // Reads tabs.size(), so setTabs must already have been called.
        int height = computeHeight();

        ViewBuilder<RecyclerView> builder = new ViewBuilder<>(new RecyclerView(this.context));
        builder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setHeight(height);
        builder.setId(R.id.cj);
        this.recyclerView = builder.build();

        this.layoutManager = new LinearLayoutManager(this.context);
        // Bottom gravity lists the tabs from the bottom up
        this.layoutManager.setReverseLayout((this.gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
        this.recyclerView.setLayoutManager(this.layoutManager);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setAddDuration(100L);
        animator.setChangeDuration(100L);
        this.recyclerView.setItemAnimator(animator);

        // Rows are inflated from R.layout.ac; bindItem looks the tab up in the shared list by
        // position.
        this.adapter = new SimpleListAdapter<Tab>(R.layout.ac, this.tabs) {
            @Override
            protected void bindItem(ItemHolder holder, Tab item, int position) {
                bindTab(holder, tabs.get(position), position);
            }
        };
        // An item click asks the listener to close that position, and a long click copies its URL.
        this.adapter.setOnItemClickListener((view, position) -> onCloseTab(view, position));
        this.adapter.setOnItemLongClickListener((view, position) -> onCopyUrl(view, position));
        this.recyclerView.setAdapter(this.adapter);

        // Swipes in either horizontal direction (start or end) close the row's tab; dragging is
        // disabled.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.START | ItemTouchHelper.END) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {
                // Returning false rejects every drag, since no drag directions are enabled.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Only the listener is told; the row leaves the adapter when the owner later calls
                // onTabRemoved.
                int index = viewHolder.getAdapterPosition();
                listener.onTabClosed(index);
            }

        }).attachToRecyclerView(this.recyclerView);


        int newTabPadding = ChoiceUtils.resolveDimension(this.context, R.dimen.ab);
        // Same dimen that computeHeight subtracts as spacing, so the list height plus this row fit
        // inside the panel height.
        int newTabHeight = ChoiceUtils.resolveDimension(this.context, R.dimen.a);
        ViewBuilder<ImageView> newTabBuilder = new ViewBuilder<>(new ImageView(this.context));
        newTabBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        newTabBuilder.setHeight(newTabHeight);
        newTabBuilder.setUniformPadding(newTabPadding, 0);
        newTabBuilder.setBackground(ContextCompat.getDrawable(context, R.drawable.g));
        newTabBuilder.setId(R.id.a_);
        // configureNewTabButton makes this button request a new tab.
        newTabBuilder.apply((button) -> configureNewTabButton(button));

        ImageView newTabButton = newTabBuilder.build();

        // computeHeight subtracts this padding twice, once for the top and once for the bottom.
        int padSize = ChoiceUtils.resolveDimension(this.context, R.dimen.ac);
        ViewBuilder<LinearLayout> containerBuilder = new ViewBuilder<>(new LinearLayout(this.context));
        containerBuilder.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        containerBuilder.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        containerBuilder.setPadding(0, padSize, 0, padSize, 0);
        containerBuilder.apply((layout) -> {
            layout.setOrientation(LinearLayout.VERTICAL);
        });

        this.container = containerBuilder.build();
        // Added in this order so the new-tab button sits below the list in the vertical layout.
        this.container.addView(recyclerView);
        this.container.addView(newTabButton);
    }

    private boolean isContainerShown() {
        // isShown is false unless the container and all its ancestors are visible, so height
        // changes made while the panel is hidden skip the animation.
        return this.container != null && this.container.isShown();
    }

    private void onCloseTab(View view, int position) {
        this.listener.onTabClosed(position);
    }

    /**
     * File URLs are not copied, but the long click is still reported as consumed by returning
     * true.
     */
    private boolean onCopyUrl(View view, int position) {
        String url = tabs.get(position).getUrl();
        if (!URLUtil.isFileUrl(url)) {
            ToastUtils.copyText(this.context, url, R.string.jv);
        }
        return true;
    }

    private void configureNewTabButton(ImageView newTabButton) {
        newTabButton.setContentDescription(this.context.getString(R.string.a0));
        Drawable iconDrawable = ChoiceUtils.getTintedDrawable(this.context, R.drawable.ak,
                ChoiceUtils.resolveColor(this.context, R.attr.a0));
        newTabButton.setImageDrawable(iconDrawable);
        newTabButton.setOnClickListener(view -> onNewTabClick(view));
    }

    /**
     * Skips setLayoutParams when the value has not changed, as on the frames that hold the start
     * height, which avoids needless relayouts.
     */
    private void applyAnimatedHeight(ViewGroup.LayoutParams params, ValueAnimator animator) {
        Integer animatedHeight = (Integer) animator.getAnimatedValue();
        if (params.height != animatedHeight) {
            params.height = animatedHeight;
            this.recyclerView.setLayoutParams(params);
        }
    }

    private void onNewTabClick(View view) {
        this.listener.onNewTabRequested();
    }

    public void setTabs(List<Tab> tabs) {
        this.tabs = tabs;
    }

    /**
     * Does nothing before the views exist, because createViews reads the whole list when they are
     * built.
     */
    public void onTabAdded(int index) {
        if (this.adapter == null) {
            return;
        }

        this.adapter.notifyItemInserted(index);
        updateHeight();
        Timber.d("tab added: %d", index);
    }

    public void onTabChanged(int position) {
        // Negative positions, such as a -1 "not found" index, are ignored.
        if (this.adapter == null || position < 0) {
            return;
        }
        Timber.d("tab changed: %d", position);

        this.adapter.notifyItemChanged(position);
    }

    public void onTabRemoved(int index) {
        if (this.adapter == null) {
            return;
        }

        this.adapter.notifyItemRemoved(index);
        updateHeight();
        Timber.d("tab removed: %d", index);
    }

    @Override
    public int getGravity() {
        return this.gravity;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    @Override
    public void loadState(Bundle args) {
        // Falls back to 500 when there are no arguments or the "height" key is missing.
        int height = 500;
        if (args != null) {
            height = args.getInt("height", 500);
        }
        if (height != this.height) {
            this.height = height;
            this.heightChanged = true;
        }
        if (this.heightChanged) {
            // Jumps to the new height without animating; setHeight returns early if the list has
            // not been built yet.
            setHeight(false);
        }

        int index = 0;
        if (args != null) {
            index = args.getInt("idx", 0);
        }
        // index is reassigned above, so the lambda needs this effectively final copy; posting runs
        // the scroll after pending layout, and it needs the list created by attachTo.
        int scrollIndex = index;
        this.recyclerView.post(() -> scrollTo(scrollIndex));
    }

    @Override
    public void attachTo(ViewGroup container) {
        container.addView(getView());
    }

    @Override
    public void clear() {

    }

    @Override
    public void onHide(boolean userAction) {
        if (!this.created) {
            return;
        }
        // Empties the container and drops the list and adapter, so onTab* notifications become
        // no-ops and the next attachTo builds everything again from the current tabs and gravity.
        this.container.removeAllViews();
        recyclerView = null;
        adapter = null;
        created = false;
        gravity = Gravity.NO_GRAVITY;
    }

    /**
     * Before the views exist only the gravity is stored; createViews applies it. Bottom gravity
     * reverses the list and swaps the container's background.
     */
    @Override
    public void setGravity(int gravity) {
        if (this.gravity != gravity) {
            if (this.container != null) {
                ViewCompat.setBackground(this.container, PanelStyles.forGravity(this.context, (gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
            }
            if (this.layoutManager != null) {
                this.layoutManager.setReverseLayout((gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
            }
            this.gravity = gravity;
        }
    }

    /**
     * Receives the user's requests; positions are indexes into the shared tab list.
     */
    public interface TabListener {
        void onTabClosed(int position);
        void onNewTabRequested();
        void onTabSelected(int position);
    }
}
