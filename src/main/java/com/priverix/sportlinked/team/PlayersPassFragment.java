/*
 * One pager page showing a single team member, picked by its "position" index from the parent
 * PlayersPassDialogFragment's team. The dialog calls initUI when the page is selected. initUI
 * builds a view holder for the member and adds its view into the R.layout.container root. DWF
 * members get a status label derived from hasPlayersPass and hasIdentification. Any other member
 * is shown through the team-manager holder with its captain, pass and birth-date views hidden.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.model.TeamMemberTeamManager;
import com.priverix.sportlinked.viewholder.TeamMemberDWFViewHolder;
import com.priverix.sportlinked.viewholder.TeamMemberPlayAuthorizationViewHolder;
import com.priverix.sportlinked.viewholder.TeamMemberTeamManagerViewHolder;

import java.util.Locale;

public class PlayersPassFragment extends AnalyticsFragment {

    /**
     * Index into the parent's team, set from the arguments. It goes stale if the team changes and
     * no new adapter is built.
     */
    private int position;

    @Override
    public int getRootLayout() {
        return R.layout.container;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // A null bundle throws here; the dialog always supplies one.
        position = args.getInt("position");
    }

    @Override
    public void initUI() {
        // Must be hosted as a child of PlayersPassDialogFragment, or this cast throws.
        Team team = ((PlayersPassDialogFragment)getParentFragment()).getTeamForPlayerPass();
        TeamMember member = team.get(position);

        TeamMemberPlayAuthorizationViewHolder holder;
        if (member instanceof TeamMemberDWF) {
            TeamMemberDWF dwfMember = (TeamMemberDWF)member;
            // The pass column is only shown when this team equals DWFManager's home team.
            boolean showPlayerPass = DWFManager.getHomeTeam().equals(team);
            holder = new TeamMemberDWFViewHolder(R.layout.pager_item_playerpass, (ViewGroup) getRoot(), true);
            ((TeamMemberDWFViewHolder) holder).fillWith(this, dwfMember, false, false, true, showPlayerPass, getUser(), null);

            Activity activity = getActivity();

            // Status mapping: pass 0 without identification gives no_identification, and pass 0
            // with identification gives identification. Pass 1 gives playerspass, and anything
            // else, such as -1, gives empty text. Labels are lowercased with the English locale so
            // results do not depend on the device locale.
            if (dwfMember.hasPlayersPass() == 0 && !dwfMember.hasIdentification()) {
                ((TextView) holder.itemView.findViewById(R.id.playerspass)).setText(activity.getString(R.string.no_identification).toLowerCase(Locale.ENGLISH));
            }
            else {
                if (dwfMember.hasPlayersPass() == 0 && dwfMember.hasIdentification()) {
                    ((TextView) holder.itemView.findViewById(R.id.playerspass)).setText(activity.getString(R.string.identification).toLowerCase(Locale.ENGLISH));
                }
                else {
                    if (dwfMember.hasPlayersPass() == 1) {
                        ((TextView) holder.itemView.findViewById(R.id.playerspass)).setText(activity.getString(R.string.playerspass).toLowerCase(Locale.ENGLISH));
                    } else {
                        ((TextView) holder.itemView.findViewById(R.id.playerspass)).setText(R.string.empty);
                    }
                }
            }
        }
        else {
            // Any member that is not a TeamMemberDWF is cast to TeamMemberTeamManager, so the team
            // may hold only these two kinds.
            holder = new TeamMemberTeamManagerViewHolder(R.layout.pager_item_playerpass, (ViewGroup) getRoot());
            ((TeamMemberTeamManagerViewHolder) holder).fillWith(this, (TeamMemberTeamManager) member, false, null);
            holder.itemView.findViewById(R.id.is_captain).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.playerspass).setVisibility(View.GONE);
            holder.itemView.findViewById(R.id.birthdate).setVisibility(View.GONE);
        }
        ((ViewGroup)getRoot()).addView(holder.itemView);
    }

}
