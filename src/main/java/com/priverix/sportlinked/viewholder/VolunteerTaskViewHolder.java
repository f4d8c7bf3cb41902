/*
 * Shows one volunteer task in a RecyclerView list: its title, its description, and an active
 * checkbox whose change listener comes from the caller. Tapping the row opens
 * VolunteerTaskDetailsFragment for that task through the host fragment.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.model.VolunteerTask;
import com.priverix.sportlinked.volunteer.VolunteerTaskDetailsFragment;

public class VolunteerTaskViewHolder extends RecyclerView.ViewHolder {

    public VolunteerTaskViewHolder(ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds item views itself; the parent supplies
        // only the layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_volunteer_task, parent, false));
    }

    public void fillWith(final AnalyticsAppCompatFragment host, final VolunteerTask task, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        ((TextView) itemView.findViewById(R.id.title)).setText(task.getTitle());
        ((TextView) itemView.findViewById(R.id.description)).setText(task.getDescription());
        ((CheckBox) itemView.findViewById(R.id.active)).setChecked(task.isActive());
        ((CheckBox) itemView.findViewById(R.id.active)).setOnCheckedChangeListener(checkedChangeListener);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment and a fresh Bundle are built on each tap, filled with whatever
                // the task's asBundle provides.
                Fragment detailsFragment = new VolunteerTaskDetailsFragment();
                Bundle arg = new Bundle();
                arg.putAll(task.asBundle());
                detailsFragment.setArguments(arg);
                host.openFragment(detailsFragment);
            }
        });
    }


}
