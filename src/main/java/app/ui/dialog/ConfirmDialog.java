/*
 * Shows the bar as a view added to the activity's content frame, tagged with its own
 * ConfirmDialog, which is how a later show finds an earlier bar. finish is the single exit for
 * every path: it checks the finished flag, cancels the timeout, removes the bar and runs one
 * runnable. A tap, the timeout, a newer bar and detaching all call finish, and once the flag is
 * set, any later call does nothing.
 */
package app.ui.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvevan.vrm.R;

import app.ui.util2.UiUtils;

/**
 * A bar at the bottom of the screen with a message and one action button, such as "Deleted x" /
 * "Undo". It goes away after a few seconds. Exactly one of the two runnables runs: the action's
 * when the button is tapped, otherwise the dismissed one, when the bar times out, is replaced by
 * another bar or leaves the window.
 */
public class ConfirmDialog {
    /**
     * Milliseconds the bar stays before the timeout calls finish(false).
     */
    static final long DURATION = 3500;

    private final Activity activity;
    private final String message;
    private final String action;
    private final Runnable onAction;
    private final Runnable onDismissed;
    private View bar;
    private boolean finished;
    /**
     * Kept as one field so that finish can cancel the very Runnable that show posted;
     * removeCallbacks matches by instance.
     */
    private final Runnable timeout = () -> finish(false);

    public ConfirmDialog(Activity activity, int messageRes, int actionRes, Runnable onAction) {
        this(activity, activity.getString(messageRes), activity.getString(actionRes), onAction, null);
    }

    public ConfirmDialog(Activity activity, String message, String action, Runnable onAction) {
        this(activity, message, action, onAction, null);
    }

    public ConfirmDialog(Activity activity, String message, String action, Runnable onAction,
            Runnable onDismissed) {
        this.activity = activity;
        this.message = message;
        this.action = action;
        this.onAction = onAction;
        this.onDismissed = onDismissed;
    }

    public void show() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // One bar at a time: the one showing goes away as if it had timed out.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            Object tag = content.getChildAt(i).getTag();
            if (tag instanceof ConfirmDialog) {
                ((ConfirmDialog) tag).finish(false);
            }
        }
        bar = createBar();
        // The tag is how a later show finds this bar.
        bar.setTag(this);
        bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // This also fires when finish removes the bar itself; finished is already true by
                // then, so that call returns at once. When the window goes away first, the
                // dismissed runnable runs.
                finish(false);
            }
        });
        content.addView(bar);
        // The timeout is posted on the bar so it runs on the main thread; finish removes it.
        bar.postDelayed(timeout, DURATION);
    }

    private int dp(int value) {
        return UiUtils.dpToPx(activity, value);
    }

    private View createBar() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setBackgroundColor(0xEE323232);
        layout.setPadding(dp(16), 0, dp(8), 0);
        layout.setMinimumHeight(dp(48));

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        text.setMaxLines(2);
        // Width 0 with weight 1 lets the message take the room left beside the button; longer text
        // is cut to two lines.
        layout.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView button = new TextView(activity);
        button.setText(action);
        button.setTextColor(ContextCompat.getColor(activity, R.color.accent));
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        button.setOnClickListener(v -> finish(true));
        layout.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // These FrameLayout params put the bar along the bottom of the content view, with 8 dp of
        // margin on the sides and bottom.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        params.setMargins(dp(8), 0, dp(8), dp(8));
        layout.setLayoutParams(params);
        return layout;
    }

    private void finish(boolean byAction) {
        if (finished) {
            return;
        }
        // The flag is set before removeView, because removing the bar fires
        // onViewDetachedFromWindow, which calls finish again; without the flag a second runnable
        // would run.
        finished = true;
        bar.removeCallbacks(timeout);
        if (bar.getParent() != null) {
            ((ViewGroup) bar.getParent()).removeView(bar);
        }
        // The constructors without onDismissed pass null, so a dismissal then runs nothing.
        Runnable next = byAction ? onAction : onDismissed;
        if (next != null) {
            next.run();
        }
    }
}
