/*
 * Holds the title and subtitle views of a text row; a tap on its root view reports the item
 * through ItemListener.
 */
package com.pelvevan.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.vrm.R;

public class TextViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView subtitle;

    public TextViewHolder(View root) {
        super(root);

        title = root.findViewById(R.id.dv);
        subtitle = root.findViewById(R.id.dt);
    }
}
