/*
 * Lets a team manager search for people and add them to a team as staff or player. The team is
 * read from the fragment arguments in setArguments, which must happen before any search, hint or
 * click handler runs, since they all read it. doSearch sends the name and birth data with the team
 * and the player flag. loadResultsFromNavajo turns the FoundPersons reply into TeamMemberSearch
 * entries. The click listener converts a chosen entry into a team member and adds it to the team.
 */
package com.priverix.sportlinked.team.manager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.Role;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberSearch;
import com.priverix.sportlinked.model.TeamMemberTeamManager;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.viewholder.TeamMemberViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TeamManagerSearchFragment extends BaseSearchFragment implements DWFStyleFragment, DetailFragment {
    /**
     * Chooses player mode or staff mode for searching, tagging results and adding members; it
     * starts as staff (false).
     */
    private boolean player = false;
    /**
     * Guards the one-time insertion of the staff/player selector, so repeated calls to
     * initUIAfterSearch add it only once.
     */
    private boolean setupPending = true;
    private Team team;

    @Override
    public int getTitle() {
        return R.string.search;
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(ViewGroup parent) {
        return new TeamMemberViewHolder(parent, true, false);
    }

    @Override
    protected void initUIAfterSearch() {
        if (setupPending) {
            final View setupView = LayoutInflater.from(getActivity()).inflate(R.layout.include_search_teamsetup, (LinearLayout) findViewById(R.id.search_top_container), false);
            ((LinearLayout) findViewById(R.id.search_top_container)).addView(setupView);
            ((RadioButton) setupView.findViewById(R.id.staff)).setChecked(!player);
            ((RadioButton) setupView.findViewById(R.id.player)).setChecked(player);
            // Switching to player is refused: a message is shown and the staff button is checked
            // again, so the selector stays on staff.
            setupView.findViewById(R.id.player).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.showText(getActivity(), R.string.not_allowed_for_teammanager, Style.INFO);
                    ((RadioButton) setupView.findViewById(R.id.staff)).setChecked(true);
                }
            });
            setupPending = false;
        }
    }

    @Override
    protected void doSearch(Activity activity, String firstName, String lastName, String birthDay, String birthName, Async.WebserviceListener listener) {
        TeamManagerAsync.searchPersonTeamManager(activity, firstName, lastName, birthDay, team, player, isMoreEnabled(), listener);
    }

    @Override
    protected int getHint() {
        // KNZB teams get their own help text; every other union gets the generic one.
        return Util.isKNZB(team) ? R.string.search_help_knzb : R.string.search_help;
    }

    @Override
    protected List<Object> loadResultsFromNavajo(Navajo n) {
        List<Object> results = new ArrayList<>();
        // Each FoundPersons element becomes one candidate bound to the team's union. In player
        // mode a person already among the team's players is skipped, so a search does not offer a
        // duplicate player.
        for (Message searchResult : n.getMessage("FoundPersons").getElements()) {
            TeamMemberSearch member = new TeamMemberSearch(team.getUnionId(), searchResult);
            member.setRole(player ? Role.PLAYER_DEFAULT : Role.COACHING_STAFF);
            if (player && team.getPlayers().contains(member)) {
                continue;
            }
            results.add(member);
        }
        return results;
    }

    @Override
    public View.OnClickListener getOnClickListener(final Searchable searchable) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The searchable must be a TeamMember, or the cast fails; the new member is
                // removed from the quick-search list for the current mode before anything else.
                TeamMemberTeamManager member = new TeamMemberTeamManager((TeamMember) searchable);
                team.getQuickSearch(player).remove(member);
                // The function depends on the union: KNZB gives PLAYER or COACH, NHV gives PLAYER
                // or TEAMLEADER, and any other union leaves the function unset.
                if (Util.isKNZB(team)) {
                    if (player) {
                        member.setFunction(Function.PLAYER);
                    } else {
                        member.setFunction(Function.COACH);
                    }
                } else if (Util.isNHV(team)) {
                    if (player) {
                        member.setFunction(Function.PLAYER);
                    } else {
                        member.setFunction(Function.TEAMLEADER);
                    }
                }
                // The member is marked as a new insertion. A duplicate player only raises an alert
                // and keeps the screen open; otherwise the member joins the team and the back
                // stack pops to the previous screen.
                member.setInsert(true);
                if (player && team.getPlayers().contains(member)) {
                    Util.showText(getActivity(), R.string.already_added, Style.ALERT);
                } else {
                    team.add(member);
                    getFragmentManager().popBackStack();
                }
            }
        };
    }

    @Override
    public String getUnionId() {
        return team.getUnionId();
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // The team comes from the same bundle the base class receives. The result list is
        // pre-filled with a copy of the team's quick-search list for the current mode, so those
        // entries show before any search runs.
        team = Team.fromBundle(arguments);
        setSearchResults(new ArrayList<>(team.getQuickSearch(player)));
    }
}
