/*
 * Adapter for favorite tiles. The constructor converts the design's tile size and radius into
 * pixels once, onViewInflated sizes each new row's views from them, and bindItem shows either the
 * cached icon for the item's host or a tile with the title's first letter. A delete badge on each
 * tile reports its position to an optional listener.
 */
package com.pelvevan.favorites;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.recycler.ItemHolder;
import app.recycler.SimpleListAdapter;
import app.ui.util2.ChoiceUtils;

import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.design.model.FavoritesDesignInfo;
import com.pelvevan.file.IconCache;
import com.pelvevan.file.IntentUtils;
import com.pelvevan.task.HomePageUtils;
import com.pelvevan.vrm.R;

import androidx.core.view.ViewCompat;

import java.util.List;

public class BookmarkIconAdapter extends SimpleListAdapter<HistoryItem> {

    private final int cornerRadius;
    private final String iconDir;
    private final int tileHeight;
    /**
     * Copied from isLabelDisabled. When set, the letter text gets a theme colour and letter tiles
     * get no coloured background.
     */
    private final boolean tintText;
    private final int tileWidth;
    /**
     * When set, bindItem never loads icons, so every tile shows the letter.
     */
    private final boolean noIcon;
    private OnDeleteClickListener deleteClickListener;

    @SuppressLint("WrongConstant")
    public BookmarkIconAdapter(List<HistoryItem> items, String iconDir, FavoritesDesignInfo info,
                               Resources res) {
        super(R.layout.a9, items);
        this.iconDir = iconDir;

        // A zero side copies the other one, and if both are zero the tile is 54 dp square; for
        // example, height 0 with width 60 gives 60 × 60.
        int buttonHeight = info.getHeight();
        int buttonWidth = info.getWidth();
        if (buttonHeight == 0) {
            buttonHeight = buttonWidth;
        }
        if (buttonWidth == 0) {
            buttonWidth = buttonHeight;
        }
        if (buttonHeight == 0) {
            buttonHeight = 54;
            buttonWidth = buttonHeight;
        }
        // Converts dp to px, rounded to the nearest pixel: at density 2.625, 54 dp gives 141.75 +
        // 0.5, truncated to 142 px.
        float density = res.getDisplayMetrics().density;
        tileWidth = (int) (buttonWidth * density + 0.5f);
        tileHeight = (int) (buttonHeight * density + 0.5f);
        float radius = info.getRadius() / 127.0f;
        // The design radius out of 127 times half the shorter side; 127 rounds the tile fully
        // across its short axis.
        cornerRadius = (int) (radius * Math.min(tileHeight, tileWidth) / 2.0f);
        tintText = info.isLabelDisabled();
        noIcon = info.isIconDisabled();
    }

    /**
     * The position is read at click time so it follows moves since binding; it can be
     * RecyclerView.NO_POSITION while the item is being removed.
     */
    private void notifyDeleteClick(ItemHolder holder, View view) {
        if(deleteClickListener != null) {
            deleteClickListener.onDeleteClick(view, holder.getAdapterPosition());
        }
    }

    @Override
    protected void onViewInflated(View view) {
        super.onViewInflated(view);
        TextView iconText = view.findViewById(R.id.dj);
        if (tintText) {
            iconText.setTextColor(ChoiceUtils.resolveColor(view.getContext(), R.attr.a2));
        }
        ViewGroup.LayoutParams iconLayoutParams = iconText.getLayoutParams();
        iconLayoutParams.height = tileHeight;
        iconLayoutParams.width = tileWidth;
        iconText.setLayoutParams(iconLayoutParams);
        TextView titleText = view.findViewById(R.id.dk);
        ViewGroup.LayoutParams titleLayoutParams = titleText.getLayoutParams();
        titleLayoutParams.width = tileWidth;
        titleText.setLayoutParams(titleLayoutParams);
    }

    @Override
    protected void bindItem(ItemHolder holder, HistoryItem item, int position) {
        holder.setText(R.id.dk, item.getTitle());
        Drawable icon = noIcon ? null : IconCache.loadIconDrawable(iconDir,
                IntentUtils.getHost(item.getUrl(), false), tileWidth, tileHeight, cornerRadius);
        if (icon == null) {
            // No cached icon: show the first letter of the title instead.
            if (item.getTitle().length() > 0) {
                holder.setText(R.id.dj, item.getTitle().substring(0, 1));
            }
            if (!tintText) {
                ViewCompat.setBackground(holder.getView(R.id.dj),
                        IconCache.createRoundedDrawable(cornerRadius, IntentUtils.getIconColor(item.getUrl())));
            } else {
                ViewCompat.setBackground(holder.getView(R.id.dj), null);
            }
        } else {
            // Clears any letter left on a recycled view before the icon becomes its background.
            holder.setText(R.id.dj, "");
            ViewCompat.setBackground(holder.getView(R.id.dj), icon);
        }

        View deleteBadge = holder.getView(R.id.bg);
        deleteBadge.setOnClickListener(v -> notifyDeleteClick(holder, v));
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.deleteClickListener = listener;
    }

    public interface OnDeleteClickListener {
         void onDeleteClick(View v, int position);
    }
}
