/*
 * Lets the user drag the single content view sideways from an enabled screen edge and, past a
 * threshold or after a fast fling, slide it fully off. ViewDragHelper tracks the touches, and
 * DragCallback decides which edge may start a drag, clamps the movement and turns the position
 * into dragPercent. On release it settles the view either back to 0 or beyond its width;
 * computeScroll drives that animation and derives shadeAmount, which drawChild uses to dim the
 * uncovered strip. Each drag step is reported to the registered SwipeListeners.
 * FragmentSwipeListener uses these reports to reveal and shift the previous fragment's view, and
 * pops the back stack once the percentage passes 1. attachView or attachFragment must be called
 * first, because the shadow and right-edge percentages read contentView.
 */
package com.valmeno.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.customview.widget.ViewDragHelper;
import androidx.fragment.app.Fragment;

import app.ui.PaletteRes;

import app.ui.util2.RtlUtils;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.List;

public class SwipeBackLayout extends FrameLayout {

    /**
     * Created in initView, so it exists before any setter that forwards to it runs.
     */
    private ViewDragHelper dragHelper;
    private View contentView;
    /**
     * Fraction of the width the content has moved, set in onViewPositionChanged; it can exceed 1
     * when a release settles the view 10 px past its width.
     */
    private float dragPercent;

    /**
     * Fraction of the width past which a release completes the swipe; setScrollThresHoldSize never
     * raises it above 0.46.
     */
    private float scrollThreshold = 0.46f;
    private boolean gestureEnabled = true;
    /**
     * Alpha of the dim on a 0 to 255 scale, so 0x40 is 64; 0 makes drawChild skip the shadow
     * entirely.
     */
    private int dimAlpha = 0x40;
    // edge flags: 1 = left, 2 = right
    private int draggingEdge;
    /**
     * Equals 1 - dragPercent as of the last computeScroll, so it shrinks as the content is pulled
     * away.
     */
    private float shadeAmount;
    private List<SwipeListener> swipeListeners;
    /**
     * Edge flags on which a drag may begin; it is passed to the helper's edge tracking and also
     * filters onEdgeTouched and tryCaptureView.
     */
    private int edgeOrientation;
    /**
     * Pointer that last touched an enabled edge; tryCaptureView accepts only this pointer, and it
     * is reset when the helper goes idle.
     */
    private int activePointerId;

    /**
     * Widths of the system gesture areas on enabled edges; a down event inside them is not handed
     * to the drag helper.
     */
    private int insetLeft = 0;
    private int insetRight = 0;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // A sensitivity of 0.18 divides the helper's touch slop by 0.18, making it about 5.6 times
        // larger before a drag is recognised. The edge then follows the layout direction: the
        // right edge in RTL, the left edge otherwise.
        dragHelper = ViewDragHelper.create(this, 0.18f, new DragCallback());
        setShadowResource(PaletteRes.edgeShadow, ViewDragHelper.EDGE_LEFT);
        setShadowResource(PaletteRes.edgeShadow, ViewDragHelper.EDGE_RIGHT);
        setEdgeOrientation(RtlUtils.isRtl(getContext()) ? ViewDragHelper.EDGE_RIGHT : ViewDragHelper.EDGE_LEFT);
    }

    private void setContentView(View contentView) {
        this.contentView = contentView;
    }

    // positive values are pixels, -2 is the full screen width, -1 half of it, anything else 20dp
    private void applyEdgeSize(final int edgeSize) {
        if (edgeSize > 0) {
            dragHelper.setEdgeSize(edgeSize);
        } else {
            // Uses the default display's metrics, so -2 and -1 are fractions of the screen width
            // rather than this view's width. For example, at 1080 px and density 2.625, -1 gives
            // 540 and 0 gives (int)(52.5 + 0.5) = 53.
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
            if (edgeSize == -2) {
                dragHelper.setEdgeSize(dm.widthPixels);
            } else if (edgeSize == -1) {
                dragHelper.setEdgeSize(dm.widthPixels / 2);
            } else {
                dragHelper.setEdgeSize((int) (20 * dm.density + 0.5f));
            }
        }
    }

    @Override
    public void computeScroll() {
        // For example, dragPercent 0.25 gives shadeAmount 0.75. Once dragPercent passes 1,
        // shadeAmount is negative, so no further settle frame is requested.
        shadeAmount = 1 - dragPercent;
        if (shadeAmount >= 0 && dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (dimAlpha == 0) {
            return super.drawChild(canvas, child, drawingTime);
        }
        final boolean drawContent = child == contentView;

        boolean ret = super.drawChild(canvas, child, drawingTime);
        // The shadow is painted after the content child and only while a drag or settle is
        // running, so an idle layout draws no dim.
        if (drawContent && shadeAmount > 0 && dragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            drawShadow(canvas, child);
        }
        return ret;
    }

    // dims the area uncovered by the dragged content
    private void drawShadow(Canvas canvas, View child) {
        // Scales the alpha by how much is still covered and shifts it into the top byte of an ARGB
        // value with zero RGB, giving black. For example, 64 * 0.5 = 32 becomes 0x20000000.
        int baseAlpha = (int) (dimAlpha * shadeAmount);
        int alpha = (baseAlpha << 24);
        // Clips to the strip the content has uncovered: from the layout's left to the child's left
        // edge, or from the child's right edge to the right.
        if ((draggingEdge & ViewDragHelper.EDGE_LEFT) != 0) {
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
        } else if ((draggingEdge & ViewDragHelper.EDGE_RIGHT) != 0) {
            canvas.clipRect(child.getRight(), 0, getRight(), getHeight());
        }
        canvas.drawColor(alpha);
    }

    public void addSwipeListener(SwipeListener listener) {
        // The list is created on the first add; duplicates are not checked, so a listener added
        // twice is called twice.
        if (swipeListeners == null) {
            swipeListeners = new ArrayList<>();
        }
        swipeListeners.add(listener);
    }

    public void attachFragment(Fragment fragment, View view) {
        // The view becomes a child and the dragged content, and a FragmentSwipeListener is
        // registered to reveal the fragment beneath and pop back when the swipe completes.
        addView(view);
        setContentView(view);
        addSwipeListener(new FragmentSwipeListener(fragment));
    }

    public void attachView(View view) {
        addView(view);
        setContentView(view);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Gesture insets come from the root window insets, which are read here once the view is
        // attached; setEdgeOrientation refreshes them only when already attached.
        updateInsets();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!gestureEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        // While gestures are enabled, the helper decides whether to take the event stream from the
        // children, which happens once a drag is captured.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is tested against the insets: a down inside an enabled side's system
        // gesture area goes to the default handler instead of the helper. Every other event is fed
        // to the helper and consumed.
        if (!gestureEnabled || (ev.getAction() == MotionEvent.ACTION_DOWN && ((insetLeft > 0 && ev.getX() < (getLeft() + insetLeft)) || (insetRight > 0 && ev.getX() > (getRight() - insetRight))))) {
            return super.onTouchEvent(ev);
        }
        dragHelper.processTouchEvent(ev);
        return true;
    }

    public void setShadowResource(int shadowRes, int dragEdge) {
        setShadow(getResources().getDrawable(shadowRes), dragEdge);
    }

    public void setShadow(Drawable shadow, int dragEdge) {
        if ((dragEdge & ViewDragHelper.EDGE_LEFT) != 0) {
        } else if ((dragEdge & ViewDragHelper.EDGE_RIGHT) != 0) {
        }
        invalidate();
    }

    public void setDimAmount(float dimAmount) {
        // The accepted range is inclusive, so 0 turns the dim off and 1 gives full alpha. For
        // example, 0.25 becomes (int)63.75 = 63.
        if (dimAmount > 1 || dimAmount < 0) {
            throw new IllegalArgumentException("DimAmount value should be between 0 and 1.0");
        }
        this.dimAlpha = (int) (255 * dimAmount);
    }

    public void setEdgeOrientation(int orientation) {
        this.edgeOrientation = orientation;
        // Edge tracking makes the helper report edge touches only for these flags; the insets are
        // recomputed because which sides count depends on the orientation.
        dragHelper.setEdgeTrackingEnabled(orientation);
        // isAttachedToWindow needs API 19, so on older versions the insets keep their earlier
        // values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isAttachedToWindow()) {
            updateInsets();
        }
    }

    public void setEdgeSize(final int edgeSize) {
        applyEdgeSize(edgeSize);
    }

    public void setEnableGesture(boolean enable) {
        this.gestureEnabled = enable;
    }

    public void setScrollThresHoldPercent(float thresHoldPercent) {
        // Both bounds are exclusive, unlike setDimAmount.
        if (thresHoldPercent >= 1 || thresHoldPercent <= 0) {
            throw new IllegalArgumentException("Threshold percent should be between 0 and 1.0");
        }
        scrollThreshold = thresHoldPercent;
    }

    public void setScrollThresHoldSize(float thresHoldSize) {
        if (thresHoldSize < 0) {
            throw new IllegalArgumentException("Threshold size should be greater than 0");
        }
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Converts a pixel size to a fraction of the screen width, capped at 0.46. For example, on
        // a 1080 px screen 300 gives 0.278, and 600 gives 0.555, which is capped to 0.46.
        scrollThreshold = Math.min(thresHoldSize / dm.widthPixels, 0.46f);
    }

    private void updateInsets() {
        // System gesture insets exist only from API 29; on earlier versions both insets stay 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Insets sizes = ViewCompat.getRootWindowInsets(this).getSystemGestureInsets();
            this.insetLeft = (this.edgeOrientation & ViewDragHelper.EDGE_LEFT) != 0 ? sizes.left : 0;
            this.insetRight = (this.edgeOrientation & ViewDragHelper.EDGE_RIGHT) != 0 ? sizes.right : 0;
        }
    }

    // Shows and moves the previous fragment with a view while this fragment is swiped away
    public static class FragmentSwipeListener extends SimpleSwipeListener {

        private final Fragment fragment;
        /**
         * Cached on the first edge touch and reused for later drags by this listener.
         */
        private Fragment previousFragment;
        /**
         * Translation the previous view had when cached; drags interpolate from it toward 0, and
         * idle restores it.
         */
        private float previousTranslationX;

        public FragmentSwipeListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onEdgeTouched(int edgeFlag) {
            if (previousFragment == null) {
                if (fragment != null) {
                    List<Fragment> list = fragment.getParentFragmentManager().getFragments();
                    if (list != null && list.size() > 1) {
                        // Walks backward from the entry before this fragment to the nearest
                        // fragment that has a view. With [A(view), B(no view), this], B is skipped
                        // and A chosen; if this fragment is not in the list, indexOf is -1, the
                        // start index is -2 and nothing is cached.
                        int index = list.indexOf(fragment) - 1;
                        while (index >= 0) {
                            Fragment candidate = list.get(index);
                            if (candidate != null && candidate.getView() != null) {
                                break;
                            }
                            index--;
                        }

                        if (index >= 0 && list.get(index) != null) {
                            Fragment previous = list.get(index);
                            previous.getView().setVisibility(View.VISIBLE);
                            previousTranslationX = previous.getView().getTranslationX();
                            previousFragment = previous;
                        }
                    }
                }
            } else {
                // Later edge touches only make the cached view visible again, since an idle state
                // may have set it GONE.
                View previousView = previousFragment.getView();
                if (previousView != null && previousView.getVisibility() != View.VISIBLE) {
                    previousView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onDragStateChanged(int state) {
            // At state 0 the earlier fragment's translation is restored, and it is hidden again
            // unless the completed swipe has popped back to it.
            if (state == ViewDragHelper.STATE_IDLE) {
                if (previousFragment != null && previousFragment.getView() != null) {
                    View previousView = previousFragment.getView();
                    previousView.setVisibility(previousFragment.isHidden() ? View.GONE : View.VISIBLE);
                    previousView.setTranslationX(previousTranslationX);
                }
            }
        }

        @Override
        public void onDragScrolled(int edgeFlag, float scrollPercent) {
            // The drag itself is clamped to the width, so values above 1 come from a release
            // settling the view at width + 10; at that point the back stack is popped.
            if (scrollPercent > 1) {
                if (fragment != null && !fragment.isDetached()) {
                    fragment.getParentFragmentManager().popBackStack();
                }
            } else if (previousFragment != null) {
                View previousView = previousFragment.getView();
                if (previousView != null) {
                    // Moves the previous view toward 0 in step with the drag; for example, a
                    // translation of -300 at 0.5 becomes -150.
                    previousView.setTranslationX(previousTranslationX * (1 - scrollPercent));
                }
            }
        }
    }

    /**
     * Gives empty bodies for the edge and state callbacks, leaving subclasses to implement only
     * onDragScrolled.
     */
    public abstract static class SimpleSwipeListener implements SwipeListener {

        @Override
        public void onEdgeTouched(int edgeFlag) {
        }

        @Override
        public void onDragStateChanged(int state) {
        }
    }

    class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content on the dragged side: the left edge allows [0, width] and the right
            // edge allows [-width, 0]. With no edge set, 0 holds the view in place; for example,
            // at width 1000 a left-edge proposal of 1200 becomes 1000.
            int ret = 0;
            if ((draggingEdge & ViewDragHelper.EDGE_LEFT) != 0) {
                ret = Math.min(child.getWidth(), Math.max(left, 0));
            } else if ((draggingEdge & ViewDragHelper.EDGE_RIGHT) != 0) {
                ret = Math.min(0, Math.max(left, -child.getWidth()));
            }
            return ret;
        }


        @Override
        public int getViewHorizontalDragRange(View child) {
            // Any positive range lets the helper's horizontal touch-slop check pass, so the child
            // can be dragged sideways.
            return 1;
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {
            super.onEdgeTouched(edgeFlags, pointerId);
            // Touches on edges outside edgeOrientation are ignored, so they set neither the edge
            // nor the pointer that tryCaptureView checks.
            if ((edgeOrientation & edgeFlags) == 0) {
                return;
            }
            draggingEdge = edgeFlags;
            activePointerId = pointerId;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (state == ViewDragHelper.STATE_IDLE) {
                // Clearing the pointer means the next drag needs a fresh edge touch before it can
                // be captured.
                activePointerId = ViewDragHelper.INVALID_POINTER;
            }
            if (swipeListeners != null && !swipeListeners.isEmpty()) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onDragStateChanged(state);
                }
            }
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            super.onViewPositionChanged(changedView, left, top, dx, dy);
            if ((draggingEdge & ViewDragHelper.EDGE_LEFT) != 0) {
                // The left edge divides by this layout's width and the right edge by the content's
                // width, taking the absolute value because right drags are negative. For example,
                // left -270 at width 1080 gives 0.25.
                dragPercent = Math.abs((float) left / getWidth());
            } else if ((draggingEdge & ViewDragHelper.EDGE_RIGHT) != 0) {
                dragPercent = Math.abs((float) left
                        / contentView.getWidth());
            }
            invalidate();

            if (swipeListeners != null && !swipeListeners.isEmpty()) {
                for (SwipeListener listener : swipeListeners) {
                    listener.onDragScrolled(draggingEdge, dragPercent);
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int childWidth = releasedChild.getWidth();
            int left = 0;
            if ((draggingEdge & ViewDragHelper.EDGE_LEFT) != 0) {
                // Completes when past the threshold, or on a fling faster than 300 px/s that is
                // more horizontal than vertical and past 2/5 of the threshold (0.184 at 0.46). The
                // target width + 10 puts the view fully off-screen and pushes dragPercent above 1.
                left = dragPercent > scrollThreshold || xvel > 300 && xvel > Math.abs(yvel) && dragPercent > scrollThreshold * 2f / 5 ? childWidth + 10 : 0;
            } else if ((draggingEdge & ViewDragHelper.EDGE_RIGHT) != 0) {
                left = dragPercent > scrollThreshold || xvel < -300 && xvel < -Math.abs(yvel) && dragPercent > scrollThreshold * 2f / 5 ? -(childWidth + 10) : 0;
            }
            // The helper allows this call only from onViewReleased; the settle animation is then
            // advanced frame by frame in computeScroll.
            dragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Captures only the pointer recorded by onEdgeTouched and only while it is on an
            // enabled edge; when both edges qualify, the left one wins.
            boolean result = pointerId == activePointerId && dragHelper
                    .isEdgeTouched(edgeOrientation, pointerId);
            if (result) {
                if ((edgeOrientation & ViewDragHelper.EDGE_LEFT) == ViewDragHelper.EDGE_LEFT && dragHelper
                        .isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId)) {
                    draggingEdge = ViewDragHelper.EDGE_LEFT;
                } else if ((edgeOrientation & ViewDragHelper.EDGE_RIGHT) == ViewDragHelper.EDGE_RIGHT && dragHelper
                        .isEdgeTouched(ViewDragHelper.EDGE_RIGHT, pointerId)) {
                    draggingEdge = ViewDragHelper.EDGE_RIGHT;
                }
                if (swipeListeners != null && !swipeListeners.isEmpty()) {
                    for (SwipeListener listener : swipeListeners) {
                        listener.onEdgeTouched(draggingEdge);
                    }
                }
            }
            return result;
        }
    }


    /**
     * onEdgeTouched fires when a drag is captured, onDragStateChanged fires on each helper state
     * change, and onDragScrolled fires on every position change with the current fraction.
     */
    public interface SwipeListener {
        void onEdgeTouched(int edgeFlag);

        void onDragStateChanged(int state);

        void onDragScrolled(int edgeFlag, float scrollPercent);
    }
}
