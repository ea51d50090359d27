/*
 * Wraps one RecyclerView row so binding code can find child views by id and set their text,
 * images, checked state, click listener or visibility in chained calls. Every setter goes through
 * getView, which keeps each found view in a map so later calls for the same id skip findViewById.
 */
package app.recycler;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class ItemHolder extends RecyclerView.ViewHolder {
	/**
	 * Created on the first getView call, so a holder that never looks up a child allocates no map.
	 */
	private SparseArray<View> views = null;

	public ItemHolder(View itemView) {
		super(itemView);
	}

	/**
	 * The cast is unchecked, so asking for the wrong view type fails with ClassCastException at
	 * the caller's assignment. An id not in the row yields null, and the setters then throw
	 * NullPointerException.
	 */
	public <T extends View> T getView(int id) {
		if (null == views) {
			views = new SparseArray<>();
		}

		View view = views.get(id);

		if (null == view) {
			view = itemView.findViewById(id);
			views.put(id, view);
		}

		//noinspection unchecked
		return (T) view;
	}

	public ItemHolder setChecked(int id, boolean checked) {
		Checkable checkable = getView(id);
		checkable.setChecked(checked);

		return this;
	}

	public ItemHolder setImageBitmap(int id, Bitmap bitmap) {
		ImageView imageView = getView(id);
		imageView.setImageBitmap(bitmap);

		return this;
	}

	public ItemHolder setImageDrawable(int id, Drawable drawable) {
		ImageView imageView = getView(id);
		imageView.setImageDrawable(drawable);

		return this;
	}

	public ItemHolder setImageResource(int id, int resId) {
		ImageView imageView = getView(id);
		imageView.setImageResource(resId);

		return this;
	}

	public ItemHolder setOnClickListener(int id, View.OnClickListener l) {
		View view = getView(id);
		view.setOnClickListener(l);

		return this;
	}

	public ItemHolder setText(int id, String text) {
		TextView textView = getView(id);
		textView.setText(text);
		return this;
	}

	public ItemHolder setVisible(int id, boolean visible) {
		View view = getView(id);
		// Hidden views use GONE, so they give up their layout space instead of leaving a gap.
		view.setVisibility(visible ? View.VISIBLE : View.GONE);

		return this;
	}
}
