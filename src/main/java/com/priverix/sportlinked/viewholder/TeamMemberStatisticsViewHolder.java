/*
 * Binds one row of a team statistics table: the member's picture, names and role, one cell per
 * custom statistic column, and a click that opens the member's person page. The team is used only
 * to mark cells where this member holds the team's highest value.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMemberStatisticsBase;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.util.Util;

public class TeamMemberStatisticsViewHolder extends RecyclerView.ViewHolder {
    public TeamMemberStatisticsViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.table_row_team_statistics, parent, false));
    }

    public void fillWith(final Fragment fragment, final TeamMemberStatisticsBase teamMember, Team team, boolean showShirtNumber) {
        teamMember.fillImageView(fragment.getActivity(), (ImageView)itemView.findViewById(R.id.image), showShirtNumber, false);

        ((TextView)itemView.findViewById(R.id.first_name)).setText(teamMember.getFirstName(true));
        // The first name view is hidden when the name is empty.
        itemView.findViewById(R.id.first_name).setVisibility((Util.isEmpty(teamMember.getFirstName(true))) ? View.GONE : View.VISIBLE);
        ((TextView)itemView.findViewById(R.id.last_name)).setText(teamMember.getLastName(true));
        ((TextView)itemView.findViewById(R.id.function)).setText(fragment.getString(teamMember.getRole().getTextId()) + ((teamMember.isTeamPerson()) ? "" : fragment.getString(R.string.non_selection_suffix)));

        // Each custom column id is both the view id of the cell and the key passed to
        // getCustomStatistic. A null statistic name leaves the cell blank.
        for (int id : teamMember.getCustomColumns()){
            String stat = teamMember.getCustomStatistic(id, teamMember.getUnionId());
            if (stat == null){
                ((TextView)itemView.findViewById(id)).setText("");
            } else {
                ((TextView)itemView.findViewById(id)).setText(Util.formatStatistic(teamMember.getStatistics().get(stat)));
                // Cells where team.isMax says this member has the top value get the counter
                // background.
                if (team.isMax(stat, teamMember)) {
                    ((TextView)itemView.findViewById(id)).setBackgroundResource(R.drawable.counter);
                }
            }
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment personFragment = new PersonFragment();
                Bundle args = new Bundle();
                args.putAll(teamMember.asBundle());
                personFragment.setArguments(args);
                Fragment parent = fragment;
                // Walks up the parent fragments until one is an AnalyticsFragment, which owns
                // openFragment. The person page, with the member's bundle as arguments, is opened
                // from there.
                while (!(parent instanceof AnalyticsFragment)) {
                    parent = parent.getParentFragment();
                }
                ((AnalyticsFragment)parent).openFragment(personFragment);
            }
        });
    }
}
