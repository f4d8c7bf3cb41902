/*
 * Base holder for person-style rows that can also render an "Add" entry; subclasses supply the
 * inflated view.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;

public abstract class BaseAddViewHolder extends RecyclerView.ViewHolder {

    public BaseAddViewHolder(View view) {
        super(view);
    }

    /**
     * Unlike AddViewHolder, this keeps the main image, giving it the add_light icon on a
     * circle_primary_add background. It then hides the last name and function lines and attaches
     * the click listener.
     */
    public void fillWithAddButton(View.OnClickListener listener) {
        itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
        itemView.findViewById(R.id.function).setVisibility(View.GONE);
        ((TextView) itemView.findViewById(R.id.first_name)).setText(R.string.add);
        ((ImageView) itemView.findViewById(R.id.image)).setImageResource(R.drawable.add_light);
        itemView.findViewById(R.id.image).setBackgroundResource(R.drawable.circle_primary_add);
        itemView.setOnClickListener(listener);
    }
}
