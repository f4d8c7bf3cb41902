/*
 * A plain view holder for filter rows that inflates whatever layout the caller passes in.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public class FilterViewHolder extends RecyclerView.ViewHolder {
    public FilterViewHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }
}
