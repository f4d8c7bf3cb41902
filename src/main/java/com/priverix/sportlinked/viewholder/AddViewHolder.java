/*
 * Inflates a detail row, using the dwf layout variant when asked, that can be turned into an "Add"
 * entry.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;

public class AddViewHolder extends RecyclerView.ViewHolder {
    public AddViewHolder(ViewGroup parent, boolean dwf) {
        super(LayoutInflater.from(parent.getContext()).inflate(dwf ? R.layout.list_item_detail_dwf : R.layout.list_item_detail, parent, false));
    }

    public void fillWith(View.OnClickListener listener) {
        // Hides the name and function lines and labels the row with the add string. It shows the
        // add_light icon in the back image in place of the main image and clears that image's
        // padding. Every visibility is set explicitly, so a recycled row that showed a person is
        // reset.
        itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
        itemView.findViewById(R.id.function).setVisibility(View.GONE);
        ((TextView) itemView.findViewById(R.id.first_name)).setText(R.string.add);
        ((ImageView) itemView.findViewById(R.id.back)).setImageResource(R.drawable.add_light);
        itemView.findViewById(R.id.image).setVisibility(View.GONE);
        itemView.findViewById(R.id.back).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.back).setPadding(0, 0, 0, 0);
        itemView.setOnClickListener(listener);
    }
}
