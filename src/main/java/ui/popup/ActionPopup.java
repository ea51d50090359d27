/*
 * Shows a horizontal row of text actions in a cancelable dialog placed next to an anchor view. The
 * constructor measures the activity's content view once, falling back to screen size and status
 * bar height when it is absent. show() uses those numbers to place the popup above the anchor when
 * the anchor sits in the lower half of that area, and below it otherwise. The dialog and its
 * buttons are built on the first show(), so actions added later do not appear. Tapping an action
 * runs its listener and then dismisses the popup, and swiping it away also dismisses it.
 */
package ui.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.BuildActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import com.valmeno.support.widget.SwipeBackLayout;

import lib.ui.view.ViewUtils;

import app.ui.DimenRes;
import app.ui.PaletteRes;
import app.ui.ResourceIdsExtra;
import app.ui.ThemeAttrs;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.RtlUtils;
import app.ui.util2.UiUtils;
import app.ui.core.view.ViewBuilder;
import app.ui.core.view.ViewCallbacks;

import java.util.ArrayList;
import java.util.List;

/**
 * 这个Popup用于实现以下显示方式:
 * 显示在View so的上方或者下放, 可以调整距离x轴的距离
 */
public class ActionPopup {

    private final Context context;
    private final int screenHeight;
    private final int screenWidth;
    private final int topOffset;
    private final List<ActionItem> actions;
    private Dialog dialog;

    private ActionPopup(Context context) {
        this.context = context;
        this.actions = new ArrayList<>();

        // The cast requires an Activity context; a plain Context fails with ClassCastException.
        View decorView = ((Activity)context).findViewById(android.R.id.content);
        int top;
        if (decorView != null) {
            screenHeight = decorView.getHeight();
            screenWidth = decorView.getWidth();
            int[] location = new int[2];
            decorView.getLocationOnScreen(location);
            top = location[1];
        } else {
            screenHeight = UiUtils.getScreenHeight(context);
            screenWidth = UiUtils.getScreenWidth(context);
            top = UiUtils.getStatusBarHeight(context);
        }

        this.topOffset = top;
    }

    private Dialog createDialog() {
        Dialog dialog = new Dialog(context, ResourceIdsExtra.popup_dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final View content = createContent();

        SwipeBackLayout swipeCloseLayout = new SwipeBackLayout(context);
        swipeCloseLayout.setEdgeSize(ViewGroup.LayoutParams.WRAP_CONTENT);
        swipeCloseLayout.addSwipeListener(new SwipeBackLayout.SimpleSwipeListener() {
            @Override
            public void onDragScrolled(int edgeFlag, float scrollPercent) {
                // Dragging past the full extent closes the popup; the dismiss is posted so it runs
                // after the current drag callback returns.
                if (scrollPercent > 1)
                    content.post(new Runnable() {
                        @Override
                        public void run() {
                            ActionPopup.this.dismiss();
                        }
                    });
            }
        });

        swipeCloseLayout.attachView(content);
        swipeCloseLayout.setDimAmount(0);

        dialog.setContentView(swipeCloseLayout);
        return dialog;
    }

    private ViewGroup createContent() {

        int hmargin = ChoiceUtils.resolveDimension(context, DimenRes.popup_margin);
        ViewBuilder<LinearLayout> frame = new ViewBuilder<>(new LinearLayout(context));
        frame.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        frame.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        frame.setMargins(hmargin, 0, hmargin, 0, 0);
        frame.apply(new ViewCallbacks.ViewCallback<LinearLayout>() {
            @Override
            public void apply(LinearLayout layout) {
                // set the background
                final int bgId = ChoiceUtils.resolveResourceId(context, ThemeAttrs.popup_background);
                ViewUtils.setBackground(layout, ContextCompat.getDrawable(layout.getContext(), bgId));
                layout.setOrientation(LinearLayout.HORIZONTAL);
            }
        });
        LinearLayout container = frame.build();

        // Buttons are placed along the row in the order their actions were added.
        for (final ActionItem action : actions) {
            // add actions to the layout
            ViewBuilder<TextView> builder = new ViewBuilder<>(new TextView(context));
            builder.setHeight(48, 1);
            builder.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            int margin = 16;
            builder.setMargins(margin, 0, margin, 0, 1);
            builder.apply(new ViewCallbacks.ViewCallback<TextView>() {
                @Override
                public void apply(TextView view) {
                    bindAction(action, view);
                }
            });

            container.addView(builder.build());
        }

        return container;
    }

    private void bindAction(final ActionItem action, TextView view) {
        TextViewCompat.setTextAppearance(view, ResourceIdsExtra.popup_text);
        view.setText(action.label);
        view.setGravity(Gravity.CENTER);

        ViewUtils.setBackground(view, ContextCompat.getDrawable(view.getContext(), PaletteRes.itemBackground));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed, and the popup still dismisses.
                if (action.listener != null)
                    action.listener.onClick(v);
                dismiss();
            }
        });

        String label = action.label;
        BuildActivity.a();
    }

    public static ActionPopup create(Context context) {
        return new ActionPopup(context);
    }

    public ActionPopup addAction(ActionItem action) {
        actions.add(action);
        return this;
    }

    /**
     * Does nothing before the first show or when the popup is already hidden; the dialog is kept
     * for reuse.
     */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void show(View anchor) {
        // A second show() while the popup is visible is ignored, so its position is not
        // recomputed.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        if (dialog == null) {
            dialog = createDialog();
        }

        Window win = dialog.getWindow();
        if (win != null) {
            WindowManager.LayoutParams lp = win.getAttributes();

            final int[] location = new int[2];

            anchor.getLocationOnScreen(location);

            // make the minimum left is 6 dp
            int x = Math.max(location[0], UiUtils.dpToPx(context, 6));
            // In RTL the left offset becomes the measured width, replacing the anchor-based x.
            if (RtlUtils.isRtl(context))
                x = screenWidth;

            // y starts as the anchor's top on screen. Below the midpoint of the measured height,
            // the popup moves above the anchor; otherwise the anchor's height is added so it sits
            // just under it. topOffset is subtracted in both cases.
            int y = location[1];

            String msg = "view location, x: " + location[0] + ", y: " + location[1];
            BuildActivity.a();

            // bottom side
            if (y > (screenHeight >> 1)) {
                // Example: with screenHeight 2000, an anchor at y 1400 is past 1000, so y = 1400 −
                // 48dp − topOffset; with 48dp = 144px and topOffset 60, that gives 1196.
                y = y - UiUtils.dpToPx(context, 48) - topOffset;
            } else {
                // top site
                y = anchor.getHeight() - topOffset + y;
            }

            // Gravity LEFT, unlike START, ignores layout direction, so lp.x and lp.y count from
            // the top-left corner.
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.x = x;
            lp.y = y;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Clears the dim flag so the screen behind stays undimmed, matching the zero dim
            // amount on the swipe layout.
            lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            win.setAttributes(lp);
        }

        dialog.show();
    }

    public static class ActionItem {
        public final String label;
        public final View.OnClickListener listener;

        /**
         * Stores title as label; listener may be null.
         */
        public ActionItem(String title, View.OnClickListener listener) {
            this.label = title;
            this.listener = listener;
        }
    }
}
