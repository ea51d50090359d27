/*
 * Shows one registered panel at a time inside the host's container, sliding it in or out
 * vertically. Panels are kept in a SparseArray keyed by getType, and currentId holds the shown key
 * or -1. showPanel attaches the panel, then applies gravity and width, then calls loadState, in
 * that order, since panels use their view in those steps; hide calls clear and hands focus back to
 * content. The animating flag rejects show and hide calls until the running slide ends.
 */
package com.pelvevan.panel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.pelvevan.vrm.R;

import app.ui.animation.ViewAnimations;

import timber.log.Timber;

public class PanelSwitcher {

  public interface Host {

    void setContentActive(boolean active);

    RelativeLayout getContainer();

  }

  private final Host host;
  private final Context context;

  private RelativeLayout container;
  private final SparseArray<Panel> panels = new SparseArray<>();
  /**
   * -1 means no panel is shown; it is reset as soon as a hide starts, not when the slide ends.
   */
  private int currentId = -1;
  /**
   * Tracks the container's current overlay styling, so it is only reapplied when a panel with the
   * other mode is shown.
   */
  private boolean overlayActive = false;
  private int contentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;

  /**
   * Set when a show or hide starts and cleared in the animator end callbacks, or at once for an
   * unanimated hide; while set, showPanel and hideWithAnimation return early.
   */
  private boolean animating = false;

  public PanelSwitcher(Context context, Host host) {
    this.context = context;
    this.host = host;
  }

  private void animateIn(View panel, final boolean top) {
    // Top panels start 120 px above their place and others 120 px below, then slide to 0 over 150
    // ms.
    final float y = top ? -120 : 120;
    panel.setVisibility(View.VISIBLE);
    final ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationY", y, 0);
    animator.setDuration(150L);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        animating = false;
      }
    });
    animator.start();
  }

  private void animateOut(final View panel, final boolean top) {
    final float y = top ? -120 : 120;
    final ObjectAnimator animator = ObjectAnimator.ofFloat(panel, "translationY", 0, y);
    animator.setDuration(150L);
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // The view becomes GONE only after the slide, so it stays visible while moving out.
        panel.setVisibility(View.GONE);
        animating = false;
      }
    });
    animator.start();
  }

  private void onOverlayClick(View panel) {
    hide();
  }

  public void register(Panel panel) {
    if (panel == null) {
      return;
    }
    // SparseArray.append falls back to put for keys not above the last one, so a second panel of
    // the same type replaces the first.
    this.panels.append(panel.getType(), panel);
  }

  public boolean hasPanel(int panelId) {
    return panels.indexOfKey(panelId) >= 0;
  }

  public void hide() {
    hideWithAnimation(true);
  }

  public void hideWithAnimation(boolean animate) {
    if (animating || container == null || currentId == -1) {
      return;
    }

    animating = true;
    final Panel panel = panels.get(currentId);
    // clear runs before content is reactivated, and currentId is reset below even while the slide
    // is still running.
    panel.clear();
    host.setContentActive(true);
    if (animate) {
      // hide container
      ViewAnimations.hide(container, 1);
      // animate panel
      final View panelView = container.getChildAt(0);
      final boolean top = (panel.getGravity() & Gravity.TOP) == Gravity.TOP;
      animateOut(panelView, top);
    } else {
      this.container.setVisibility(View.GONE);
      this.container.getChildAt(0).setVisibility(View.GONE);
      animating = false;
    }
    currentId = -1;
  }

  public boolean isShowing() {
    return container != null && currentId != -1;
  }

  public void resetAll(boolean animate) {
    // hideWithAnimation may return early while animating; every registered panel still gets
    // onHide, not only the current one.
    hideWithAnimation(animate);
    final int count = this.panels.size();
    for (int i = 0; i < count; ++i) {
      Panel panel = this.panels.valueAt(i);
      panel.onHide(animate);
    }
  }

  public void setContentWidth(int width) {
    contentWidth = width;
  }

  public void showPanel(final int panelId, final int gravity, final Bundle panelArg) {
    // Rejected while a slide runs or when the same panel is already shown; a different panel
    // replaces the shown one, since the container is emptied below.
    if (animating || currentId == panelId) {
      Timber.d("content view is null or is showing, %d", currentId);
      return;
    }
    final Panel p = panels.get(panelId);
    if (p == null) {
      Timber.d("content view is null or is showing, %d", currentId);
      return;
    }

    animating = true;
    Timber.d("content view show: %d", currentId);

    currentId = panelId;
    // The container is fetched from the host on the first show and reused afterwards.
    if (container == null) {
      container = host.getContainer();
    } else {
      container.removeAllViews();
    }
    container.setGravity(gravity);

    // Overlay panels get a tinted, clickable backdrop that hides the panel on tap, while
    // non-overlay panels get a transparent, non-clickable container.
    if (p.isOverlay() != overlayActive) {
      overlayActive = p.isOverlay();
      if (p.isOverlay()) {
        container.setBackgroundColor(
            ContextCompat.getColor(context, R.color.ac));
        container.setClickable(true);
        container.setFocusable(true);
        container.setOnClickListener(this::onOverlayClick);
      } else {
        container.setBackgroundColor(Color.TRANSPARENT);
        container.setClickable(false);
        container.setFocusable(false);
      }
    }

    ViewAnimations.show(container, 1);

    p.attachTo(container);
    final View panelView = container.getChildAt(0);

    // Gravity is applied after attachTo, so panels that restyle their view in setGravity have a
    // view to style.
    if (gravity != p.getGravity()) {
      p.setGravity(gravity);
    }
    ViewGroup.LayoutParams lp = panelView.getLayoutParams();
    // Width is forced to contentWidth, which is WRAP_CONTENT until setContentWidth is called.
    if (lp.width != contentWidth) {
      lp.width = contentWidth;
      panelView.setLayoutParams(lp);
      Timber.d("update width");
    }

    // loadState runs after the view is attached, since panels such as SearchPanel read their view
    // here.
    p.loadState(panelArg);

    host.setContentActive(false);
    // animate
    final boolean top = (gravity & Gravity.TOP) == Gravity.TOP;
    animateIn(panelView, top);
  }
}
