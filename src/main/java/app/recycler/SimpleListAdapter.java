/*
 * Generic RecyclerView adapter over a list supplied by the caller. Rows come from a layout
 * resource or from an ItemViews code, subclasses fill them in bindItem, and row clicks are
 * reported with the current adapter position to optional listeners. addItem, removeItem and
 * setItems change the list and send the matching notify call.
 */
package app.recycler;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class SimpleListAdapter<T> extends RecyclerView.Adapter<ItemHolder> {
	protected OnItemClickListener itemClickListener = null;
	protected OnItemLongClickListener itemLongClickListener = null;
	private final int layoutId;
	/**
	 * The caller's list is held directly, not copied, so changes made here show in the caller's
	 * list, and that list must support add, remove and clear.
	 */
	protected List<T> items = null;

	public SimpleListAdapter(int layoutId, List<T> items) {
		this.items = items;
		this.layoutId = layoutId;
	}

	private void onItemClick(ItemHolder holder, View view) {
		if (null != itemClickListener) {
			itemClickListener.onItemClick(view, holder.getAdapterPosition());
		}
	}

	private boolean onItemLongClick(ItemHolder holder, View view) {
		return null != itemLongClickListener && itemLongClickListener.onItemLongClick(view, holder.getAdapterPosition());
	}

	public void addItem(int position, T item) {
		// Position may equal the size to append at the end; any other out-of-range position is
		// ignored without notice.
		if (position < 0 || position > items.size()) {
			return;
		}

		items.add(position, item);
		notifyItemInserted(position);
	}

	protected abstract void bindItem(ItemHolder holder, T item, int position);

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		T item = items.get(position);

		bindItem(holder, item, position);
		holder.itemView.setOnClickListener(v -> onItemClick(holder, v));
		holder.itemView.setOnLongClickListener(v -> onItemLongClick(holder, v));
	}

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView;

		// Positive ids are layout resources, the rest select a view built in code.
		if (layoutId > 0) {
			// attachToRoot is false because RecyclerView adds the row itself; parent is still
			// passed so the layout's params are resolved against it.
			itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
		} else {
			itemView = ItemViews.createItemView(parent.getContext(), layoutId);
		}

		// Runs once per created row, before any binding, for setup that does not depend on the
		// item.
		onViewInflated(itemView);
		return new ItemHolder(itemView);
	}

	protected void onViewInflated(View view) {
	}

	public void removeItem(int position) {
		// Out-of-range positions are ignored without notice.
		if (position < 0 || position >= items.size()) {
			return;
		}

		items.remove(position);
		notifyItemRemoved(position);
	}

	public void setItems(List<T> items) {
		// When given the same list object its contents are left as they are, since clearing it
		// first would empty the source too. The full refresh runs in both cases.
		if (this.items != items) {
			this.items.clear();
			this.items.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		itemClickListener = l;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener l) {
		itemLongClickListener = l;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface OnItemLongClickListener {
		boolean onItemLongClick(View view, int position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}
}
