/*
 * Extends the list adapter with a selection mode kept in a SelectionManager: while the mode is on,
 * a click or long click on a row toggles that position instead of reaching the item listeners. The
 * manager's mode and count events are passed on to an optional outside listener. Selection changes
 * call notifyItemChanged on the affected rows so bindItem can redraw their selected state.
 */
package app.recycler;

import android.view.View;

import java.util.List;

import app.ui.adapter.SelectionManager;

/**
 * Adds a selection mode on top of SimpleListAdapter. selection.isSelectionMode() is what this class
 * treats as that mode; while it is true, clicks toggle items instead of reaching the click
 * listeners.
 */
public abstract class SelectableAdapter<T> extends SimpleListAdapter<T> {
	private final SelectionManager selection = new SelectionManager();
	private SelectionManager.SelectionListener selectionListener;

	public SelectableAdapter(int layoutId, List<T> items) {
		super(layoutId, items);

		// Registered once here, it forwards to whatever listener is set later, so
		// setSelectionListener may be called at any time or with null.
		selection.setListener(new SelectionManager.SelectionListener() {
			@Override
			public void onSelectionModeChanged(boolean selected) {
				if (null != selectionListener) {
					selectionListener.onSelectionModeChanged(selected);
				}
			}

			@Override
			public void onSelectionCountChanged(int count) {
				if (null != selectionListener) {
					selectionListener.onSelectionCountChanged(count);
				}
			}
		});
	}

	private void onItemClick(final ItemHolder holder, View view) {
		// The position is read at click time rather than captured at bind time, so it stays right
		// after inserts or removals shift the row.
		int position = holder.getAdapterPosition();
		if (handleSelectionClick(position)) {
			return;
		}

		if (null != itemClickListener) {
			itemClickListener.onItemClick(view, position);
		}
	}

	private boolean onItemLongClick(final ItemHolder holder, View view) {
		int position = holder.getAdapterPosition();
		if (handleSelectionClick(position)) {
			return true;
		}

		return null != itemLongClickListener && itemLongClickListener.onItemLongClick(view, position);
	}

	// In selection mode a click toggles the item instead of reaching the listeners.
	private boolean handleSelectionClick(int position) {
		if (selection.isSelectionMode()) {
			if (canSelect(position)) {
				selection.toggle(position);
				notifyItemChanged(position);
			}

			// True is returned even when canSelect refuses the position, so in selection mode
			// every click and long click is consumed.
			return true;
		}

		return false;
	}

	/**
	 * Overrides the parent binding so the row listeners route through the selection-aware handlers
	 * here, since the parent's handlers are private.
	 */
	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		T item = items.get(position);

		bindItem(holder, item, position);
		holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
		holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
	}

	/**
	 * Outside selection mode an empty array is returned whatever the manager still holds.
	 */
	public int[] getSelectedPositions(boolean descending) {
		if (!selection.isSelectionMode()) {
			return new int[0];
		}

		return selection.getSelectedPositions(descending);
	}

	public boolean isSelected(int position) {
		return selection.isSelected(position);
	}

	public boolean isSelectionMode() {
		return selection.isSelectionMode();
	}

	protected boolean canSelect(int position) {
		return true;
	}

	public void selectAll() {
		if (!selection.isSelectionMode()) {
			return;
		}

		int itemCount = getItemCount();
		// When every item already counts as selected, nothing is redrawn and no count event is
		// sent.
		if (selection.size() == itemCount) {
			return;
		}

		for (int i = 0; i < itemCount; i++) {
			if (canSelect(i)) {
				if (selection.select(i)) {
					notifyItemChanged(i);
				}
			}
		}

		if (null != selectionListener) {
			// The count event is sent once after the loop, not once per position.
			selectionListener.onSelectionCountChanged(selection.size());
		}
	}

	public void setSelectionListener(SelectionManager.SelectionListener l) {
		selectionListener = l;
	}

	public void setSelectionMode(boolean enabled) {
		if (enabled == selection.isSelectionMode()) {
			return;
		}

		// Positions are read before the mode changes because getSelectedPositions returns an empty
		// array while the mode is off. This way leaving the mode redraws the rows that were
		// selected, and entering it redraws none.
		int[] positions = getSelectedPositions(false);
		selection.setSelectionMode(enabled);

		for (int position : positions) {
			notifyItemChanged(position);
		}
	}
}
