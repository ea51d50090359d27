/*
 * Holds the title, subtitle and SeekBar of a seek row; ItemAdapter fills them and attaches a fresh
 * seek listener on each bind.
 */
package com.pelvevan.ui.list;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelvevan.vrm.R;

public class SeekViewHolder extends RecyclerView.ViewHolder {

    public TextView title;

    public TextView subtitle;

    public SeekBar seekBar;

    public SeekViewHolder(View root) {
        super(root);

        title = root.findViewById(R.id.dv);
        subtitle = root.findViewById(R.id.dt);
        seekBar = root.findViewById(R.id.cg);
    }
}
