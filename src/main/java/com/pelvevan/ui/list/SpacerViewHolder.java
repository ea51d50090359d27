/*
 * Wraps the inflated spacer view; ItemAdapter binds nothing to it.
 */
package com.pelvevan.ui.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacerViewHolder extends RecyclerView.ViewHolder {
    public SpacerViewHolder(View root) {
        super(root);
    }
}
