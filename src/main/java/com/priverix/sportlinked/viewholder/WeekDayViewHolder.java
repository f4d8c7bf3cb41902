/*
 * Shows one weekday of a volunteer's availability: an active checkbox, the day name, and the from
 * and to hours. Every listener comes from the caller, so the adapter decides what a toggle or a
 * tap on an hour does.
 */
package com.priverix.sportlinked.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.VolunteerAvailability;
import com.priverix.sportlinked.util.DateUtil;

public class WeekDayViewHolder extends RecyclerView.ViewHolder {

    public WeekDayViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_volunteer_weekday, parent, false));
    }

    public void fillWith(VolunteerAvailability availability, CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                                View.OnClickListener onFromClick, View.OnClickListener onToClick) {
        ((CheckBox) itemView.findViewById(R.id.active)).setChecked(availability.isActive());
        ((TextView) itemView.findViewById(R.id.weekday)).setText(availability.getWeekDay());
        final CheckBox box = ((CheckBox) itemView.findViewById(R.id.active));

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox and fires its change listener, so a tap
                // anywhere on the row acts like a tap on the box.
                box.performClick();
            }
        });
        box.setChecked(availability.isActive());
        box.setOnCheckedChangeListener(onCheckedChangeListener);
        ((TextView) itemView.findViewById(R.id.set_hours_from)).setText(DateUtil.getFormattedTime(availability.getFromHours()));
        itemView.findViewById(R.id.set_hours_from).setOnClickListener(onFromClick);
        ((TextView) itemView.findViewById(R.id.set_hours_to)).setText(DateUtil.getFormattedTime(availability.getToHours()));
        itemView.findViewById(R.id.set_hours_to).setOnClickListener(onToClick);
    }
}
