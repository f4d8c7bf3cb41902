/*
 * A RecyclerView holder that exposes its root view and forwards clicks on that view to an
 * AdapterView.OnItemClickListener.
 */
package com.priverix.sportlinked.util.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;

public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public View view;
    private AdapterView.OnItemClickListener itemClickListener;

    public ViewHolder(View view, AdapterView.OnItemClickListener itemClickListener) {
        super(view);
        this.view = view;
        this.itemClickListener = itemClickListener;
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With a null listener, clicks do nothing. The listener receives null as its AdapterView
        // argument, so it must rely on the view, the adapter position and the item id. The adapter
        // position can be NO_POSITION while the adapter is updating.
        if (itemClickListener != null) {
            itemClickListener.onItemClick(null, v, getAdapterPosition(), getItemId());
        }
    }
}
