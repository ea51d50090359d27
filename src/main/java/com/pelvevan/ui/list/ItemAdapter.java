/*
 * Shows a list of Item rows in a RecyclerView, picking a layout and holder from each item's view
 * type: 2 seek, 4 check, 6 toggle, 8 spacer, anything else text. Binding copies item state into
 * the views, and taps and seeks write back into the same items, so state survives rebinds. Click
 * handlers flip the item, call notifyItemChanged to rebind that row, then tell the optional
 * ItemListener.
 */
package com.pelvevan.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.gesture.SimpleSeekBarListener;
import com.pelvevan.vrm.R;

import lib.ui.view.ViewUtils;
import app.ui.util2.ChoiceUtils;
import app.ui.util2.UiUtils;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ItemListener listener;

    /**
     * Stored as given, not copied, so any change the caller makes to it must be followed by the
     * matching notify call.
     */
    private List<Item> items;

    public ItemAdapter(List<Item> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Branches on holder class, and each branch casts the item at position, so the item must
        // be the matching subclass. Spacer holders match no branch and stay as inflated.
        if (holder instanceof TextViewHolder) {
            final TextViewHolder textHolder = (TextViewHolder) holder;
            final TextItem textItem = (TextItem) items.get(position);
            textHolder.title.setText(textItem.getTitle());
            textHolder.subtitle.setText(textItem.getSubtitle());
            // Passes the holder rather than position, so the click reads the row's current
            // position when it happens.
            textHolder.itemView.setOnClickListener(v -> onTextItemClick(holder, v));
        } else if (holder instanceof SeekViewHolder) {
            final SeekViewHolder seekHolder = (SeekViewHolder) holder;
            final SeekItem seekItem = (SeekItem) items.get(position);
            seekHolder.title.setText(seekItem.getTitle());
            seekHolder.subtitle.setText(seekItem.getSubtitle());
            // Holders are reused, so the old listener is detached first; otherwise setMax and
            // setProgress below would report this bind's values through the previous binding's
            // callback.
            seekHolder.seekBar.setOnSeekBarChangeListener(null);
            // Max goes in before progress so the bar does not clamp the new progress against the
            // previous row's max.
            seekHolder.seekBar.setMax(seekItem.getMax());
            seekHolder.seekBar.setProgress(seekItem.getProgress());
            seekHolder.seekBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
                @Override
                protected void onSeekValue(int value, boolean fromUser) {
                    // The bound position may be stale after inserts or removals; NO_POSITION means
                    // the holder is detached or waiting for layout, and the change is dropped.
                    final int realPosition = holder.getAdapterPosition();
                    if (realPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final SeekItem realSeek = (SeekItem) items.get(realPosition);

                    // Stores the value in the item captured at bind time, where SeekItem caps it
                    // at max; no rebind is needed because the bar already shows the value.
                    seekItem.setProgress(value);

                    if (listener != null) {
                        listener.onSeekChanged(realPosition, realSeek, fromUser);
                    }
                }
            });
        } else if (holder instanceof CheckViewHolder) {
            final CheckViewHolder checkHolder = (CheckViewHolder) holder;
            final CheckItem checkItem = (CheckItem) items.get(position);
            checkHolder.title.setText(checkItem.getTitle());
            checkHolder.checkBox.setChecked(checkItem.isChecked());

            // Manually fire the event later.
            checkHolder.checkBox.setEnabled(false);
            checkHolder.checkBox.setFocusable(false);
            checkHolder.checkBox.setClickable(false);
            // Taps on the whole row go to onCheckItemClick, which flips the item, and its rebind
            // then sets the box from the item.
            checkHolder.itemView.setOnClickListener(v -> onCheckItemClick(holder, v));
        } else if (holder instanceof ToggleViewHolder) {
            final ToggleViewHolder toggleHolder = (ToggleViewHolder) holder;
            final ToggleItem toggleItem = (ToggleItem) items.get(position);
            toggleHolder.title.setText(toggleItem.getTitle());

            final Context context = holder.itemView.getContext();
            // A toggle whose state is true gets a rounded rectangle built from a colour and a
            // dimension resource. A false state clears the drawable, so a recycled holder does not
            // keep the old highlight.
            ViewUtils.setCompoundDrawable(toggleHolder.firstToggle, toggleItem.isFirstState()
                    ? UiUtils.createRoundedRect(context, ContextCompat.getColor(context, R.color.u), ChoiceUtils.resolveDimension(context, R.dimen.ab))
                    : null);
            ViewUtils.setCompoundDrawable(toggleHolder.secondToggle, toggleItem.isSecondState()
                    ? UiUtils.createRoundedRect(context, ContextCompat.getColor(context, R.color.u), ChoiceUtils.resolveDimension(context, R.dimen.ab))
                    : null);

            // Fire custom events later.
            toggleHolder.firstToggle.setOnClickListener(v -> onFirstToggleClick(holder, v));
            toggleHolder.secondToggle.setOnClickListener(v -> onSecondToggleClick(holder, v));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These codes match the getViewType values of SeekItem, CheckItem, ToggleItem and
        // SpacerItem; TextItem's 1 and any other code fall through to the text layout.
        if (viewType == 2) {
            final View seek = LayoutInflater.from(parent.getContext()).inflate(R.layout.a5, parent, false);
            return new SeekViewHolder(seek);
        } else if (viewType == 4) {
            final View check = LayoutInflater.from(parent.getContext()).inflate(R.layout.a1, parent, false);
            return new CheckViewHolder(check);
        } else if (viewType == 6) {
            final View toggle = LayoutInflater.from(parent.getContext()).inflate(R.layout.a3, parent, false);
            return new ToggleViewHolder(toggle);
        } else if (viewType == 8) {
            final View spacer = LayoutInflater.from(parent.getContext()).inflate(R.layout.a2, parent, false);
            return new SpacerViewHolder(spacer);
        } else {
            final View text = LayoutInflater.from(parent.getContext()).inflate(R.layout.a4, parent, false);
            return new TextViewHolder(text);
        }
    }

    private void onCheckItemClick(RecyclerView.ViewHolder holder, View view) {
        // Re-reads the position at click time; a holder no longer bound gives NO_POSITION and the
        // tap is ignored.
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final CheckItem item = (CheckItem) items.get(position);

        // Change item state.
        item.setChecked(!item.isChecked());
        // Rebinds the row so the box shows the flipped value; the listener then receives the
        // already updated item.
        notifyItemChanged(position);

        if (listener == null) {
            return;
        }

        listener.onCheckChanged(position, item);
    }

    private void onFirstToggleClick(RecyclerView.ViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final ToggleItem item = (ToggleItem) items.get(position);

        // Change item state.
        item.setFirstState(!item.isFirstState());
        notifyItemChanged(position);

        if (listener == null) {
            return;
        }

        listener.onToggleChanged(position, item);
    }

    private void onSecondToggleClick(RecyclerView.ViewHolder holder, View view) {
        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final ToggleItem item = (ToggleItem) items.get(position);

        // Change item state.
        item.setSecondState(!item.isSecondState());
        notifyItemChanged(position);

        if (listener == null) {
            return;
        }

        listener.onToggleChanged(position, item);
    }

    private void onTextItemClick(RecyclerView.ViewHolder holder, View view) {
        // A text tap changes no state, so with no listener it does nothing.
        if (listener == null) {
            return;
        }

        final int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final TextItem item = (TextItem) items.get(position);
        listener.onTextClicked(position, item);
    }

    public void setListener(ItemListener listener) {
        this.listener = listener;
    }
}
