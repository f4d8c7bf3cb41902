/*
 * Fixed list row for the empty state: the constructor hides the loading indicator and shows the
 * no-results view of list_item_no_results, and nothing is bound afterwards.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;

public class NoResultsViewHolder extends RecyclerView.ViewHolder {
    public NoResultsViewHolder(ViewGroup itemView) {
        super(LayoutInflater.from(itemView.getContext()).inflate(R.layout.list_item_no_results, itemView, false));

        this.itemView.findViewById(R.id.loading).setVisibility(View.GONE);
        this.itemView.findViewById(R.id.no_results).setVisibility(View.VISIBLE);
    }

}
