/*
 * Wraps one view together with a MarginLayoutParams that is attached in the constructor. Each
 * setter changes that params object or the view and returns the builder, so calls can be chained.
 * build sets the params once more, which makes the view pick up sizes and margins that were
 * changed on the shared object.
 */
package app.ui.core.view;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.ui.util2.UiUtils;

/**
 * Sets up a view built in code. The view always carries MarginLayoutParams, WRAP_CONTENT by
 * default. A trailing unit argument is 0 for pixels and 1 for dp; MATCH_PARENT and WRAP_CONTENT
 * pass through either way.
 */
public class ViewBuilder<T extends View> {
    private final T view;
    private final ViewGroup.MarginLayoutParams params;

    public ViewBuilder(T view) {
        this.view = view;
        this.params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(params);
    }

    /**
     * Negative values pass through unconverted, because MATCH_PARENT (-1) and WRAP_CONTENT (-2)
     * are negative; a negative dp margin is therefore taken as raw pixels too. For example,
     * setWidth(48, 1) stores dpToPx(48), while setWidth(-1, 1) stores -1.
     */
    private int toPx(int value, int unit) {
        if (unit != 1 || value < 0) {
            return value;
        }
        return UiUtils.dpToPx(view.getContext(), value);
    }

    /**
     * The forms without a unit argument use unit 0, pixels.
     */
    public ViewBuilder<T> setWidth(int width) {
        return setWidth(width, 0);
    }

    public ViewBuilder<T> setWidth(int width, int unit) {
        params.width = toPx(width, unit);
        return this;
    }

    public ViewBuilder<T> setHeight(int height) {
        return setHeight(height, 0);
    }

    public ViewBuilder<T> setHeight(int height, int unit) {
        params.height = toPx(height, unit);
        return this;
    }

    public ViewBuilder<T> setSize(int width, int height) {
        return setSize(width, height, 0);
    }

    public ViewBuilder<T> setSize(int width, int height, int unit) {
        // Width and height use the same unit.
        return setWidth(width, unit).setHeight(height, unit);
    }

    public ViewBuilder<T> setMargins(int left, int top, int right, int bottom, int unit) {
        params.setMargins(toPx(left, unit), toPx(top, unit), toPx(right, unit), toPx(bottom, unit));
        return this;
    }

    public ViewBuilder<T> setPadding(int left, int top, int right, int bottom, int unit) {
        view.setPadding(toPx(left, unit), toPx(top, unit), toPx(right, unit), toPx(bottom, unit));
        return this;
    }

    public ViewBuilder<T> setUniformPadding(int padding, int unit) {
        return setPadding(padding, padding, padding, padding, unit);
    }

    public ViewBuilder<T> setId(int id) {
        view.setId(id);
        return this;
    }

    public ViewBuilder<T> setBackground(Drawable background) {
        ViewCompat.setBackground(view, background);
        return this;
    }

    /**
     * Runs the callback on the view at once.
     */
    public ViewBuilder<T> apply(ViewCallbacks.ViewCallback<T> callback) {
        // The callback runs now, not at build, so it sees only what has been set so far.
        callback.apply(view);
        return this;
    }

    public T build() {
        // The params object is the same one attached in the constructor; setting it again makes
        // the view request a new layout.
        view.setLayoutParams(params);
        return view;
    }
}
