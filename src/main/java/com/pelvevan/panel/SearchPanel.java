/*
 * Provides a non-overlay panel with a text field whose every change is sent to
 * Listener.onTextChanged, plus cancel and confirm buttons reported through onDone. The view is
 * inflated once and reused until onHide drops it, so the next attach inflates a fresh one with new
 * listeners. loadState needs attachTo to have run first; it resends the current text to the
 * listener, and clear sends an empty string.
 */
package com.pelvevan.panel;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

import app.ui.common.util2.PanelStyles;

public class SearchPanel implements Panel {

  private final Listener listener;
  private final Activity activity;

  private View view;
  private int gravity;

  public SearchPanel(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  private View createView() {
    if (view != null) {
      return view;
    }
    // Inflating against the content root without attaching gives the view layout params for that
    // parent, while PanelSwitcher adds it to its own container.
    view = activity.getLayoutInflater()
        .inflate(R.layout.a, activity.findViewById(android.R.id.content), false);
    EditText et = view.findViewById(R.id.ax);
    et.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        listener.onTextChanged(s.toString());
      }
    });
    view.findViewById(R.id.aw).setOnClickListener(this::onCancelClick);
    view.findViewById(R.id.av).setOnClickListener(this::onConfirmClick);
    return view;
  }

  private void onCancelClick(View view) {
    listener.onDone(false);
  }

  private void onConfirmClick(View view) {
    listener.onDone(true);
  }

  @Override
  public int getType() {
    return 2;
  }

  @Override
  public void attachTo(ViewGroup container) {
    container.addView(createView());
  }

  @Override
  public void setGravity(int gravity) {
    // Style is applied only if the view exists; PanelSwitcher calls this after attachTo.
    if (this.gravity != gravity) {
      if (view != null) {
        ViewUtils.setBackground(view, PanelStyles.forGravity(activity, (gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
      }
      this.gravity = gravity;
    }
  }

  @Override
  public int getGravity() {
    return gravity;
  }

  @Override
  public void loadState(Bundle state) {
    // force call listener onTextChanged
    EditText et = view.findViewById(R.id.ax);
    listener.onTextChanged(et.getText().toString());
  }

  @Override
  public boolean isOverlay() {
    return false;
  }

  @Override
  public void clear() {
    // reset listener
    listener.onTextChanged("");
  }

  @Override
  public void onHide(boolean animate) {
    view = null;
    // Resetting gravity to 0 makes the next nonzero setGravity count as a change, so it styles the
    // freshly inflated view.
    gravity = 0;
  }

  public interface Listener {

    void onTextChanged(String keyword);

    void onDone(boolean confirm);

  }
}
