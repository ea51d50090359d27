/*
 * Supplies an overlay panel whose grid shows a fixed main set of items and, when the item titled
 * R.string.ag is tapped, a second set built from the current settings and the page URL. The grid
 * and both lists are built on first use and kept, so later shows only swap lists and refresh their
 * states. A host passes the URL through createArgs, and loadState reads it back to mark the
 * bookmark item; that step calls into the grid, so createView must have run first. Clicks other
 * than the switch go to the supplied GridItemListener, while loadState and clear report to
 * Listener whether page content should be active.
 */
package com.pelvevan.panel;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.pelvevan.file.IntentUtils;
import com.pelvevan.config.AppLocator;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;

import ui.grid.GridItem;
import ui.grid.GridItemListener;
import ui.grid.GridPanel;
import app.ui.util2.ChoiceUtils;
import app.ui.common.util2.PanelStyles;

import com.pelvevan.data.settings.AppConfig;
import com.pelvevan.data.db.BookmarkDatabase;
import com.pelvevan.data.page.PageUrls;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MenuPanel implements Panel {

  private Context context;
  private GridItemListener itemListener;
  private AppConfig settings;
  private View view;
  private GridPanel menu;
  private int gravity;
  /**
   * True while the grid holds the main list; createView sets it and showExtraMenu clears it, and
   * loadState only refreshes the bookmark item while it is true.
   */
  private boolean showingMainItems;
  private List<GridItem> items = new ArrayList<>();
  private List<GridItem> extraItems = new ArrayList<>();
  /**
   * URL from the last loadState; it stays null when the bundle is null or lacks the key, and is
   * passed on unchanged to the bookmark query and the URL checks.
   */
  private String url = null;
  private Listener panelListener;

  public interface Listener {

    void onPanelState(boolean contentActive);

  }

  /**
   * Packs the URL under the "url" key that loadState reads, so the two keys must match.
   */
  public static Bundle createArgs(String url) {
    Bundle args = new Bundle();
    args.putString("url", url);
    return args;
  }

  public MenuPanel(Context context, GridItemListener listener, Listener panelListener) {
    this.context = context;
    this.itemListener = listener;
    this.settings = AppLocator.getSettings();
    showingMainItems = true;
    this.panelListener= panelListener;
  }

  @Override
  public int getType() {
    // Key under which PanelSwitcher registers and finds this panel; a second panel with the same
    // type would replace it there.
    return 3;
  }

  @Override
  public void attachTo(ViewGroup container) {
    container.addView(createView());
  }

  @Override
  public void setGravity(int gravity) {
    // Style depends only on the bottom bit, so for example Gravity.BOTTOM and Gravity.BOTTOM |
    // Gravity.CENTER_HORIZONTAL get the same background.
    if (this.gravity != gravity) {
      if (view != null) {
        // update layout
        ViewUtils.setBackground(view, PanelStyles.forGravity(context, (gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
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
    // A null bundle clears the URL instead of keeping the previous one.
    url = state != null ? state.getString("url", null) : null;
    if (showingMainItems) {
      updateBookmark(url);
    }
    if (panelListener != null) {
      // Reports content as inactive while this panel is loaded; clear reports it active again.
      panelListener.onPanelState(false);
    }
  }

  @Override
  public boolean isOverlay() {
    return true;
  }

  @Override
  public void clear() {
    if (panelListener != null) {
      panelListener.onPanelState(true);
    }
  }

  @Override
  public void onHide(boolean animate) {
    // items is only filled by createView, which also sets view, so this check also guards the
    // index 0 access below.
    if (view != null) {
      ViewUtils.setBackground(view, PanelStyles.forGravity(context, (gravity & Gravity.BOTTOM) == Gravity.BOTTOM));
      // reset info
      items.get(0).setChecked(animate);
      menu.refreshItem(0, items.get(0));
    }
  }

  private View createView() {
    // The grid and main list are built once; later calls reuse them and only reset the grid to the
    // main list.
    if (menu == null) {
      items.clear();
      items.add(GridItem.ofChecked(context,
          R.string.a1,
          R.drawable.b6,
          settings.isNightMode()));
      items.add(GridItem.of(context, R.string.g, R.drawable.an));
      items.add(GridItem.of(context, R.string.u, R.drawable.b0));
      items.add(GridItem.of(context, R.string.o, R.drawable.as));
      items.add(GridItem.ofChecked(context, R.string.v, R.drawable.b7,
          settings.isPrivateBrowsing()));
      items.add(GridItem.of(context, R.string.ae, R.drawable.bg));
      items.add(GridItem.of(context, R.string.a, R.drawable.al));
      items.add(GridItem.ofChecked(context, R.string.a5,
          R.drawable.b9, settings.isDesktopMode()));
      items.add(GridItem.of(context, R.string.ag, R.drawable.bi));
      items.add(GridItem.of(context, R.string.ib, R.drawable.bf));
      menu = GridPanel.create(context);
      menu.setItemClickListener(new GridItemListener() {
        @Override
        public void onItemClick(View view, GridItem item, int position) {
          // The R.string.ag item is handled here by swapping to the extra list and is never passed
          // to itemListener; every other click and every long click is forwarded.
          if (item.getTitleRes() == R.string.ag) {
            showExtraMenu();
          } else {
            itemListener.onItemClick(view, item, position);
          }
        }

        @Override
        public void onItemLongClick(View view, GridItem item, int position) {
          itemListener.onItemLongClick(view, item, position);
        }
      });
      view = menu.getView();
      ChoiceUtils.setPadding(view, 0, ChoiceUtils.resolveDimension(context, R.dimen.ab));
    }
    // reset items
    menu.setItems(items);
    showingMainItems = true;
    return view;
  }

  private void showExtraMenu() {
    // Built once, so fullscreen and dark page states are read only at this point, while the loop
    // below recomputes enabled and checked states on each switch.
    if (extraItems.isEmpty()) {
      extraItems.add(GridItem.of(context, R.string.s, R.drawable.s));
      extraItems.add(GridItem.of(context, R.string.ab, R.drawable.bc));
      extraItems.add(GridItem.of(context, R.string.ac, R.drawable.b8));
      extraItems.add(GridItem.of(context, R.string.ah, R.drawable.bj));
      extraItems.add(GridItem.of(context, R.string.af, R.drawable.ap));
      extraItems.add(GridItem.ofChecked(context,
          R.string.t, R.drawable.az, settings.isFullscreenEnabled()));
      // Checked when forced or automatic; title is f2 for forced, dark_page_auto for automatic,
      // otherwise f4.
      final boolean darkWebPage = settings.isDarkPageForced() || settings.isDarkPageAuto();
      GridItem darkWebPageItem = GridItem.ofChecked(context,
          R.string.dark_page_auto,
          R.drawable.b_,
          darkWebPage);
      darkWebPageItem.setTitle(
          context.getString(settings.isDarkPageForced()
              ? R.string.f2
              : (settings.isDarkPageAuto() ? R.string.dark_page_auto : R.string.f4)));
      extraItems.add(darkWebPageItem);
      extraItems.add(GridItem.of(context, R.string.hn, R.drawable.bb));
      extraItems.add(GridItem.ofChecked(context,
          R.string.au, R.drawable.bl, false));
      extraItems.add(GridItem.of(context, R.string.gf, R.drawable.b3));
    }
    // update enable status
    final boolean blank = PageUrls.isInternalUrl(context, url);
    // && binds tighter than ||, so a network URL always counts, and a file URL counts only on API
    // 21 or later.
    final boolean hasWebPage = URLUtil.isNetworkUrl(url) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && URLUtil.isFileUrl(url);
    for (GridItem item : extraItems) {
      final int id = item.getTitleRes();
      if (id == R.string.af) {
        item.setEnabled(hasWebPage);
      } else if (id == R.string.ah || id == R.string.ab) {
        item.setEnabled(!blank);
      } else if (id == R.string.au) {
        // Checked for every user agent choice except 1.
        item.setChecked(settings.getUserAgentChoice() != 1);
      }
    }
    showingMainItems = false;
    menu.setItems(extraItems);
    // Slide direction follows bottom gravity.
    IntentUtils.animateSwitch(view, (gravity & Gravity.BOTTOM) == Gravity.BOTTOM);
  }

  private void updateBookmark(String url) {
    final Cursor cursor = BookmarkDatabase.getInstance(context).queryByUrl(url);
    // Any matching row marks the page bookmarked; the cursor is closed right after counting.
    final boolean bookmarked = cursor.getCount() > 0;
    cursor.close();
    Timber.d("bookmark: %s, %s", url, bookmarked);
    // Only the first item titled R.string.a is updated, and its title switches to R.string.bi when
    // the page is bookmarked.
    for (GridItem item : items) {
      if (item.getTitleRes() == R.string.a) {
        item.setChecked(bookmarked);
        item.setTitle(
            context.getString(bookmarked ? R.string.bi : R.string.a)
        );
        break;
      }
    }
    // Pushes the list back to the grid, which must already exist; PanelSwitcher calls loadState
    // only after attachTo.
    menu.setItems(items);
  }

}
