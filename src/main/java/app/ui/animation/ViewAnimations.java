package app.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import com.pelvevan.vrm.R;

/**
 * Common methods for view animations.
 * <p>
 * Animation ways: 3 slides from/to the top, 5 from/to the bottom,
 * 7 from/to the left, 9 from/to the right; any other value fades.
 */
public class ViewAnimations {

    /**
     * Shows the view with an animation whenever it is not VISIBLE, whether GONE or INVISIBLE.
     */
    public static void show(View view, int animWay) {
        showConditionally(view, animWay, true);
    }

    /**
     * With deleteGone true, GONE or INVISIBLE views are animated in. With false, only INVISIBLE
     * ones are, so a GONE view stays gone.
     */
    public static void showConditionally(View view, int animWay, boolean deleteGone) {
        // A hide still running ends first, so its end does not hide the view after this show.
        if (view != null && view.getTag(R.id.hide_animator) != null)
            ((Animator) view.getTag(R.id.hide_animator)).cancel();
        if (view != null && (deleteGone ? view.getVisibility() != View.VISIBLE :
                view.getVisibility() == View.INVISIBLE)) {
            animateIn(view, animWay);
        }
    }

    public static void hide(View view, int animWay) {
        animateOut(view, animWay, true);
    }

    public static void animateOut(View view, int animWay, boolean setGone) {
        // Only a VISIBLE view is animated out, so a second hide during a running one does nothing.
        if (view == null || view.getVisibility() != View.VISIBLE)
            return;
        Animator anim;
        switch (animWay) {
            case 3:
                // Slides move by 120 pixels. The view keeps that offset after it ends, and
                // animateIn resets it by starting from the same offset.
                anim = ObjectAnimator.ofFloat(view, "translationY", 0, -120);
                break;
            case 5:
                anim = ObjectAnimator.ofFloat(view, "translationY", 0, 120);
                break;
            case 7:
                anim = ObjectAnimator.ofFloat(view, "translationX", 0, -120);
                break;
            case 9:
                anim = ObjectAnimator.ofFloat(view, "translationX", 0, 120);
                break;
            default:
                anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        }
        anim.setDuration(150);
        // Both control points lie on the diagonal, so progress follows elapsed time linearly over
        // the 150 ms.
        anim.setInterpolator(PathInterpolatorCompat.create(0.2F, 0.2F, 0.8F, 0.8F));

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // setGone picks GONE, which frees layout space, or INVISIBLE, which keeps it. Only
                // INVISIBLE views pass showConditionally when deleteGone is false.
                view.setVisibility(setGone ? View.GONE : View.INVISIBLE);
            }
        });

        // Stored so that a later show can cancel this hide before it finishes.
        view.setTag(R.id.hide_animator, anim);
        anim.start();
    }

    public static void animateIn(View view, int animWay) {
        if (view == null)
            return;
        Animator anim;
        switch (animWay) {
            case 3:
                anim = ObjectAnimator.ofFloat(view, "translationY", -120, 0);
                break;
            case 5:
                anim = ObjectAnimator.ofFloat(view, "translationY", 120, 0);
                break;
            case 7:
                anim = ObjectAnimator.ofFloat(view, "translationX", -120, 0);
                break;
            case 9:
                anim = ObjectAnimator.ofFloat(view, "translationX", 120, 0);
                break;
            default:
                anim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        }
        anim.setDuration(150);
        anim.setInterpolator(PathInterpolatorCompat.create(0.2F, 0.2F, 0.8F, 0.8F));
        // The view is made visible before the animator starts, so it enters from its offset or
        // zero alpha.
        view.setVisibility(View.VISIBLE);

        anim.start();
    }
}
