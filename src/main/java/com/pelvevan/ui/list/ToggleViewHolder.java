/*
 * Holds a toggle row's title and its two toggle text views; ItemAdapter highlights each toggle
 * whose state is true and gives each its own click handler.
 */
package com.pelvevan.ui.list;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.vrm.R;

public class ToggleViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public TextView firstToggle;

    public TextView secondToggle;

    public ToggleViewHolder(View root) {
        super(root);

        title = root.findViewById(R.id.dv);
        firstToggle = root.findViewById(R.id.dp);
        secondToggle = root.findViewById(R.id.dr);
    }
}
