/*
 * A simple header row that inflates the layout given by the caller and sets its text.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public HeaderViewHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    /**
     * The inflated layout must contain a TextView with the id header.
     */
    public void fillWith(String text) {
        ((TextView) itemView.findViewById(R.id.header)).setText(text);
    }
}
