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

import app.recycler.k;
import app.ui.util2.d_2;
import app.ui.util2.e_2;
import e.c.c.s.b;

import java.util.List;

import timber.log.Timber;

/**
 * Overlay listing the shared tab list with a new-tab button below it. Views are built on first
 * attach and dropped on hide. Callers change the list passed to setTabs, then call onTabAdded,
 * onTabRemoved or onTabChanged.
 */
public class TabListPanel implements Panel {
    private final Context context;
    private final TabListener listener;

    private int mode;
    private ViewGroup container;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private e.c.c.o.j_2<Tab> adapter;
    private int height;
    private List<Tab> tabs;
    private boolean heightChanged = false;
    private Drawable defaultIcon;
    private boolean created = false;

    public TabListPanel(Context context, TabListener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void scrollTo(int index) {
        this.recyclerView.scrollToPosition(index);
    }

    private void onTabClick(k holder, View view) {
        this.listener.onTabSelected(holder.getAdapterPosition());
    }

    private void updateHeight() {
        setHeight(true);
    }

    /**
     * No-op before the views exist. Jumps straight to the new height when not animated or not
     * visible.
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

        // The start value appears twice, so the old height holds for about the first half of the
        // 350 ms run, then changes.
        int[] values = new int[]{params.height, params.height, height};
        ValueAnimator animator = ValueAnimator.ofInt(values);

        animator.setInterpolator(PathInterpolatorCompat.create(0.2f, 0.2f, 0.8f, 0.8f));
        animator.setDuration(350L);
        animator.addUpdateListener(animation -> applyAnimatedHeight(params, animation));
        animator.start();
    }

    private void bindTab(k holder, Tab tab, int position) {
        TextView textView = (TextView) holder.M(R.id.du);
        String title = tab.getTitle();
        // Untitled tabs show their URL instead.
        textView.setText(TextUtils.isEmpty(title)
                ? tab.getUrl() : title);

        int textColor;
        if (tab.isSelected()) {
            Typeface typeface = Typeface.defaultFromStyle(Typeface.BOLD);
            textView.setTypeface(typeface);
            textColor = ContextCompat.getColor(this.context, R.color.z);
        } else {
            Typeface typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
            textView.setTypeface(typeface);
            textColor = d_2.a(this.context, R.attr.a2);
        }
        textView.setTextColor(textColor);

        Bitmap icon = tab.getIcon();
        if (icon != null) {
            holder.O(R.id.bn, icon);
        } else {
            holder.P(R.id.bn, this.defaultIcon);
        }

        // Rebound on every bind, so the click reads the holder's current position.
        holder.R(R.id.bm, view -> onTabClick(holder, view));
    }

    /**
     * loadState reads these keys; "height" is the space the list may fill.
     */
    public static Bundle createArgs(int selectedPosition, int height) {
        Bundle args = new Bundle();
        args.putInt("idx", selectedPosition);
        args.putInt("height", height);
        return args;
    }

    /**
     * The list is as tall as its rows but capped at the available height minus spacing and both
     * paddings, never below 0. E.g. height 500, spacing 8, padding 2*12: cap 468; 10 rows of 48 =
     * 480, so 468. setTabs must come first.
     */
    private int computeHeight() {
        int itemHeight = d_2.b(this.context, R.dimen.az);
        int spacing = d_2.b(this.context, R.dimen.a);
        int padding = d_2.b(this.context, R.dimen.ac) * 2;

        int screenHeight = Math.max(0, height - spacing - padding);
        int listHeight = itemHeight * tabs.size();
        return Math.min(screenHeight, listHeight);
    }

    /**
     * Built once; onHide clears created so the next attach builds fresh views.
     */
    private View getView() {
        if (!this.created) {
            this.created = true;
            createViews();
        }
        return this.container;
    }

    private void createViews() {
        Context ctx = this.context;
        this.defaultIcon = d_2.c(ctx, R.drawable.bl,
                d_2.a(ctx, R.attr.a0));

        int height = computeHeight();

        b<RecyclerView> builder = new b<>(new RecyclerView(this.context));
        builder.e(-1);
        builder.m(height);
        builder.a(R.id.cj);
        this.recyclerView = builder.i();

        this.layoutManager = new LinearLayoutManager(this.context);
        // Bottom gravity lists the tabs from the bottom up
        this.layoutManager.setReverseLayout((this.mode & 0x50) == 80);
        this.recyclerView.setLayoutManager(this.layoutManager);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setMoveDuration(100L);
        animator.setAddDuration(100L);
        animator.setChangeDuration(100L);
        this.recyclerView.setItemAnimator(animator);

        this.adapter = new e.c.c.o.j_2<Tab>(R.layout.ac, this.tabs) {
            @Override
            protected void D(k holder, Tab item, int position) {
                bindTab(holder, tabs.get(position), position);
            }
        };
        this.adapter.M((view, position) -> onCloseTab(view, position));
        this.adapter.N((view, position) -> onCopyUrl(view, position));
        this.recyclerView.setAdapter(this.adapter);

        // Swipes in either horizontal direction (start or end) report the row as selected;
        // dragging is disabled.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, 48) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target2) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int index = viewHolder.getAdapterPosition();
                listener.onTabSelected(index);
            }

        }).attachToRecyclerView(this.recyclerView);


        int closeSize = d_2.b(this.context, R.dimen.ab);
        int closePadding = d_2.b(this.context, R.dimen.a);
        b<ImageView> closeBuilder = new b<>(new ImageView(this.context));
        closeBuilder.e(-1);
        closeBuilder.m(closePadding);
        closeBuilder.g(closeSize);
        closeBuilder.c(ContextCompat.getDrawable(context, R.drawable.g));
        closeBuilder.a(R.id.a_);
        // configureCloseButton makes this button request a new tab.
        closeBuilder.f((i) -> configureCloseButton(i));

        ImageView imageView = closeBuilder.i();

        int padSize = d_2.b(this.context, R.dimen.ac);
        b<LinearLayout> containerBuilder = new b<>(new LinearLayout(this.context));
        containerBuilder.e(-1);
        containerBuilder.m(-2);
        containerBuilder.d(0, padSize, 0, padSize);
        containerBuilder.f((layout) -> {
            layout.setOrientation(LinearLayout.VERTICAL);
        });

        this.container = (ViewGroup) containerBuilder.i();
        this.container.addView(recyclerView);
        this.container.addView(imageView);
    }

    private boolean isContainerShown() {
        return this.container != null && this.container.isShown();
    }

    private void onCloseTab(View view, int position) {
        this.listener.onTabClosed(position);
    }

    private boolean onCopyUrl(View view, int position) {
        String url = tabs.get(position).getUrl();
        // File URLs are not copied; returns true either way.
        if (!URLUtil.isFileUrl(url)) {
            e.c.c.r.j_2.b(this.context, url, R.string.jv);
        }
        return true;
    }

    private void configureCloseButton(ImageView closeButton) {
        closeButton.setContentDescription(this.context.getString(R.string.a0));
        Context ctx = this.context;
        Drawable iconDrawable = d_2.c(ctx, R.drawable.ak,
                d_2.a(ctx, R.attr.a0));
        closeButton.setImageDrawable(iconDrawable);
        closeButton.setOnClickListener(view -> onNewTabClick(view));
    }

    private void applyAnimatedHeight(ViewGroup.LayoutParams params, ValueAnimator animator) {
        Integer animatedHeight = (Integer) animator.getAnimatedValue();
        // Skips relayout while the value is unchanged, which the held first segment produces
        // repeatedly.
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
     * No-op until views exist. The tab must already be in the shared list at this index.
     */
    public void onTabAdded(int index) {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        adapter.notifyItemInserted(index);
        updateHeight();
        Timber.d("tab added: %d", new Object[]{index});
    }

    public void onTabChanged(int position) {
        // Negative positions are ignored.
        if (this.adapter == null || position < 0) {
            return;
        }
        Timber.d("tab changed: %d", new Object[]{position});

        this.adapter.notifyItemChanged(position);
    }

    public void onTabRemoved(int index) {
        RecyclerView.Adapter adapter = this.adapter;
        if (adapter == null) {
            return;
        }

        adapter.notifyItemRemoved(index);
        updateHeight();
        Timber.d("tab removed: %d", new Object[]{index});
    }

    @Override
    public int getGravity() {
        return this.mode;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean isOverlay() {
        return true;
    }

    /**
     * Falls back to height 500 and index 0 without args. Needs the views from attachTo, since
     * recyclerView is used directly.
     */
    @Override
    public void loadState(Bundle args) {
        int height = 500;
        if (args != null) {
            height = args.getInt("height", 500);
        }
        if (height != this.height) {
            this.height = height;
            this.heightChanged = true;
        }
        if (this.heightChanged) {
            setHeight(false);
        }

        int index = 0;
        if (args != null) {
            index = args.getInt("idx", 0);
        }
        int scrollIndex = index;
        // Posted so the scroll runs after the list has laid out.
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
        // With adapter null, tab notifications are no-ops until the next attach. layoutManager is
        // kept.
        this.container.removeAllViews();
        recyclerView = null;
        adapter = null;
        created = false;
        mode = Gravity.NO_GRAVITY;
    }

    /**
     * Before the views exist only mode is stored; createViews applies it. Bottom gravity reverses
     * the list and swaps the container's background.
     */
    @Override
    public void setGravity(int gravity) {
        if (this.mode != gravity) {
            if (this.container != null) {
                ViewGroup container = this.container;
                ViewCompat.setBackground(container, e_2.a(this.context, (gravity & 0x50) == 80));
            }
            if (this.layoutManager != null) {
                LinearLayoutManager layoutManager = this.layoutManager;
                boolean reversed = (gravity & 0x50) == 80;
                layoutManager.setReverseLayout(reversed);
            }
            this.mode = gravity;
        }
    }

    public interface TabListener {
        void onTabClosed(int position);
        void onNewTabRequested();
        void onTabSelected(int position);
    }
}
