/*
 * Base adapter for a RecyclerView that shows the given items followed by one extra trailing row
 * built as an AddViewHolder. Subclasses create and bind the item rows. The base class sends each
 * position to either the add row or an item by comparing it with the size of the list it holds, so
 * changes to that list show up on the next call.
 */
package com.priverix.sportlinked.util.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.viewholder.AddViewHolder;

import java.util.List;

public abstract class AddRecyclerViewAdapter<T> extends RecyclerView.Adapter {

    private boolean addEnabled;
    private View.OnClickListener addClickListener;
    private List<T> items;

    public AddRecyclerViewAdapter(List<T> items, boolean addEnabled, View.OnClickListener addClickListener) {
        this.addEnabled = addEnabled;
        this.addClickListener = addClickListener;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last item is the add row. With 3 items, position 3 gets the
        // add type and positions 0 to 2 get the item type.
        return position == items.size() ? 1337 : 13371337;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        switch (viewType) {
            case 1337:
                viewHolder = new AddViewHolder(parent, addEnabled);
                break;
            case 13371337:
                viewHolder = onCreateItemViewHolder(parent, viewType);
                break;
        }

        return viewHolder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AddViewHolder) {
            ((AddViewHolder) holder).fillWith(addClickListener);
        } else {
            // Item positions need no shifting, because the add row only comes after the last item.
            onBindItemViewHolder(holder, items.get(position));
        }
    }

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, T item);

    public abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    @Override
    public final int getItemCount() {
        // One more than the item count, so the add row appears even when the list is empty.
        return items.size() + 1;
    }

}
