package app.ui.core.view;

import android.view.View;

/**
 * Callbacks that ViewBuilder runs on the view it builds.
 */
public final class ViewCallbacks {

    private ViewCallbacks() {
    }

    public interface ViewCallback<T extends View> {
        void apply(T view);
    }
}
