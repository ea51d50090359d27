/*
 * Defines the calls PanelSwitcher makes on a registered panel to attach, place, load, clear and
 * reset it.
 */
package com.pelvevan.panel;

import android.os.Bundle;
import android.view.ViewGroup;

public interface Panel {

  int getType();

  void attachTo(ViewGroup container);

  void setGravity(int gravity);

  int getGravity();

  void loadState(Bundle state);

  boolean isOverlay();

  void clear();

  void onHide(boolean animate);

}
