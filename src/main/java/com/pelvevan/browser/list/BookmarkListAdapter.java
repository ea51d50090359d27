package com.pelvevan.browser.list;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.data.model.HistoryItem;
import com.pelvevan.vrm.R;

import app.ui.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListAdapter extends RecyclerView.Adapter<BookmarkListAdapter.ItemViewHolder> {
    private OnItemCheckListener checkListener;
    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    /**
     * Owned copy; setItems copies into it, so the caller's list can change without affecting the
     * adapter.
     */
    private List<HistoryItem> items = new ArrayList();
    private OnStartDragListener touchListener;
    /**
     * Both flags are read only while binding, so a change shows once rows are rebound.
     */
    private boolean selectionMode = false;
    private boolean showDetails = false;

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final CheckBox checkBox;
        private final ImageView iconView;
        private final ImageView actionView;
        private final TextView subtitleView;
        private final TextView titleView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.dv);
            this.subtitleView = itemView.findViewById(R.id.dq);
            this.iconView = itemView.findViewById(R.id.bn);
            this.actionView = itemView.findViewById(R.id.bo);
            this.checkBox = itemView.findViewById(R.id.aj);
        }

        public TextView getTitleView() {
            return this.titleView;
        }

        public TextView getSubtitleView() {
            return this.subtitleView;
        }

        public ImageView getIconView() {
            return this.iconView;
        }

        public ImageView getActionView() {
            return this.actionView;
        }

        public CheckBox getCheckBox() {
            return this.checkBox;
        }
    }

    public interface OnItemCheckListener {
        boolean isItemChecked(int position, HistoryItem item);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, RecyclerView.ViewHolder holder);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, RecyclerView.ViewHolder holder);
    }

    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public void setShowDetails(boolean show) {
        this.showDetails = show;
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    public void setClickListener(OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(OnItemLongClickListener listener) {
        this.longClickListener = listener;
    }

    public void setTouchListener(OnStartDragListener listener) {
        this.touchListener = listener;
    }

    public void setCheckListener(OnItemCheckListener listener) {
        this.checkListener = listener;
    }

    public void insertItem(int position, HistoryItem item) {
        // position may equal size to append; any other out-of-range position is ignored with no
        // notification.
        if (position >= 0 && position <= this.items.size()) {
            this.items.add(position, item);
            notifyItemInserted(position);
        }
    }

    public void moveItem(int fromPosition, int toPosition, boolean notify) {
        // Both positions must name existing rows; removal happens first, so toPosition indexes the
        // shortened list. With notify false only the data changes and the view is left unnotified.
        if (fromPosition >= 0 && fromPosition < this.items.size() && toPosition >= 0 && toPosition < this.items.size()) {
            this.items.add(toPosition, this.items.remove(fromPosition));
            if (notify) {
                notifyItemMoved(fromPosition, toPosition);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.a0, parent, false);
        return new ItemViewHolder(view);
    }

    private void dispatchClick(ItemViewHolder vh, View view) {
        // The listener is read when the click happens, not at bind time, so one set later still
        // reaches rows already bound.
        OnItemClickListener onItemClickListener = this.clickListener;
        if (onItemClickListener != null) {
            onItemClickListener.onItemClick(view, vh);
        }
    }

    private boolean dispatchLongClick(ItemViewHolder vh, View view) {
        OnItemLongClickListener onItemLongClickListener = this.longClickListener;
        return onItemLongClickListener != null && onItemLongClickListener.onItemLongClick(view, vh);
    }

    /**
     * Starts a drag on ACTION_DOWN (press). It returns false so the touch is not consumed and other
     * handlers still see it.
     */
    private boolean dispatchTouch(ItemViewHolder vh, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            OnStartDragListener listener = this.touchListener;
            if (listener != null) {
                listener.onStartDrag(vh);
            }
        }
        return false;
    }

    /**
     * Same as dispatchTouch but for the icon, and folder rows never start a drag.
     */
    private boolean dispatchDrag(boolean isFolder, ItemViewHolder vh, View v, MotionEvent event) {
        if (isFolder) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            OnStartDragListener listener = this.touchListener;
            if (listener != null) {
                listener.onStartDrag(vh);
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder vh, int position) {
        HistoryItem item = this.items.get(position);
        vh.getTitleView().setText(StringUtils.truncate(item.getTitle(), 256));
        // The subtitle is hidden unless details are on and the item has a non-empty folder.
        if (!this.showDetails || item.getFolder() == null || item.getFolder().isEmpty()) {
            vh.getSubtitleView().setVisibility(View.GONE);
        } else {
            vh.getSubtitleView().setText(item.getFolder());
            vh.getSubtitleView().setVisibility(View.VISIBLE);
        }
        // Folder status here comes from the URL prefix, not from isFolder.
        boolean isFolder = item.getUrl().startsWith("folder://");
        vh.getIconView().setImageResource(isFolder ? R.drawable.aw : R.drawable.an);
        // Listeners are set again on each bind because a holder is reused for other positions;
        // they capture the holder rather than the position.
        vh.itemView.setOnClickListener(view -> dispatchClick(vh, view));
        vh.itemView.setOnLongClickListener(view -> dispatchLongClick(vh, view));
        // Handle and check box share one visibility: shown only for non-folders in selection mode.
        int visibility = (isFolder || !this.selectionMode) ? View.GONE : View.VISIBLE;
        vh.getActionView().setVisibility(visibility);
        vh.getActionView().setOnTouchListener((view, motionEvent) -> dispatchTouch(vh, view, motionEvent));
        vh.getIconView().setOnTouchListener((view, motionEvent) -> dispatchDrag(isFolder, vh, view, motionEvent));
        vh.getCheckBox().setVisibility(visibility);
        if (this.selectionMode) {
            // The box can be neither clicked nor focused, so it only mirrors the check listener's
            // answer, and shows unchecked when no listener is set.
            vh.getCheckBox().setClickable(false);
            vh.getCheckBox().setFocusable(false);
            OnItemCheckListener onItemCheckListener = this.checkListener;
            vh.getCheckBox().setChecked(onItemCheckListener != null && onItemCheckListener.isItemChecked(position, item));
        }
    }

    public void removeItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void setItems(List<HistoryItem> list) {
        this.items.clear();
        this.items.addAll(list);
        // Replaces everything at once, so the whole list is redrawn.
        notifyDataSetChanged();
    }
}
