/*
 * Holds the title text and check box found in a check row's layout; ItemAdapter writes the item's
 * title and checked state into them.
 */
package com.pelvevan.ui.list;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.vrm.R;

public class CheckViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public CheckBox checkBox;

    public CheckViewHolder(View root) {
        super(root);

        title = root.findViewById(R.id.dv);
        checkBox = root.findViewById(R.id.aj);
    }
}
