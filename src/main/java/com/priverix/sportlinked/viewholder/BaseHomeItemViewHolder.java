/*
 * Root of the home feed holders: it inflates the given layout without attaching it to the parent,
 * since RecyclerView attaches it, and subclasses bind a HomeItem in fillWith.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.priverix.sportlinked.model.HomeItem;

public abstract class BaseHomeItemViewHolder extends RecyclerView.ViewHolder {
    BaseHomeItemViewHolder(ViewGroup parent, int layoutId) {
        super(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    public abstract void fillWith(Fragment fragment, HomeItem item, boolean onlyImages);
}
