/*
 * Lets the user pick a player or staff member to add to the home or away team of the digital match
 * form. setArguments must run first, because it reads the match and side, takes that team from
 * DWFManager and fills the list with the team's quick-search entries. The header radio buttons
 * switch showPlayers and reload that list. Typed names go to DWFAsync.searchPerson through
 * doSearch and come back through loadResultsFromNavajo. Tapping a result copies it into the team
 * and pops this screen, and the menu item refreshes the quick-search data from the server.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.Role;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberDWF;
import com.priverix.sportlinked.model.TeamMemberSearch;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.TeamMemberViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class DWFTeamSetupSearchResultsFragment extends BaseSearchFragment implements DWFStyleFragment, DetailFragment {

    /**
     * The click handler skips its match-based flags when this is null, but getHint and getUnionId
     * read it directly.
     */
    private ProgramItemMatch match;
    /**
     * True lists players and false lists staff. It decides the quick-search list, the search role,
     * the function given on a pick and whether duplicates are checked.
     */
    private boolean showPlayers = true;
    /**
     * Set in setArguments and set again after a successful quick-search refresh; every list,
     * search and add goes through it.
     */
    private Team team;
    /**
     * Stays true until the header with the radio buttons is inflated, so initUIAfterSearch adds
     * that header only once per fragment instance.
     */
    private boolean topUiAdded = true;
    /**
     * setArguments overwrites this default, and Bundle.getBoolean gives false when the key is
     * absent, so a missing flag means the away team.
     */
    private boolean isHome = true;

    @Override
    public RecyclerView.ViewHolder getViewHolder(ViewGroup parent) {
        return new TeamMemberViewHolder<TeamMemberSearch>(parent, true, true);
    }

    public DWFTeamSetupSearchResultsFragment() {
        super();
        // Without this, Android never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items added by the activity or earlier fragments, so only the team-setup menu
        // shows.
        menu.clear();
        inflater.inflate(R.menu.team_setup_search_menu, menu);
        // The play authorization item is visible only when DWFManager enables it for the side this
        // screen edits.
        boolean playAuthorization = false;
        if (isHome) {
            playAuthorization = DWFManager.isHomePlayAuthorizationEnabled();
        } else {
            playAuthorization = DWFManager.isAwayPlayAuthorizationEnabled();
        }
        final Activity activity = getActivity();
        menu.findItem(R.id.play_authorization).setVisible(playAuthorization);
        menu.findItem(R.id.play_authorization).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setMessage(activity.getString(R.string.loading));
                dialog.setCancelable(false);
                dialog.show();
                // Reloads the quick-search data. After a successful update the list shows the new
                // team's quick-search list. The dialog is not cancelable, so every callback path
                // must dismiss it.
                DWFAsync.refreshQuickSearch(activity, team, new Async.WebserviceListener() {

                    @Override
                    public void onError(int messageId, Style style) {
                        Util.showText(activity, messageId, style);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }

                        });
                    }

                    @Override
                    public void onConditionErrors(Message message) {
                        Report.conditionErrors(activity, message);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                            }

                        });
                    }

                    @Override
                    public void onResult(Navajo result) {
                        // A false update is routed into onError, which shows the unknown-issue
                        // text and dismisses the dialog as well.
                        boolean success = DWFManager.update(activity, result);
                        if (!success) {
                            onError(R.string.unknown_dwf_issue, Style.ALERT);
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();
                                    // The update replaced the team objects, so picks go to the new team.
                                    team = DWFManager.getTeam(isHome);
                                    setSearchResults(new ArrayList<Object>(team.getQuickSearch(showPlayers)));
                                }
                            });
                        }
                    }
                });

                return true;
            }
        });
    }

    @Override
    public int getTitle() {
        return R.string.search;
    }

    @Override
    protected void initUIAfterSearch() {
        if (topUiAdded) {
            final View searchHeader = LayoutInflater.from(getActivity())
                    .inflate(R.layout.include_search_teamsetup, (LinearLayout) findViewById(R.id.search_top_container), false);
            ((LinearLayout) findViewById(R.id.search_top_container)).addView(searchHeader);
            ((RadioButton) searchHeader.findViewById(R.id.player)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The player button sets showPlayers directly, while the staff button below
                    // sets the opposite of its own state.
                    showPlayers = isChecked;
                    setSearchResults(new ArrayList<Object>(team.getQuickSearch(showPlayers)));
                    setHasSearched(false);
                    // This flag matters for the next query, because doSearch passes isMoreEnabled
                    // to the person search.
                    setMoreEnabled(true);
                    updateUI();
                }
            });
            ((RadioButton) searchHeader.findViewById(R.id.staff)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showPlayers = !isChecked;
                    setSearchResults(new ArrayList<Object>(team.getQuickSearch(showPlayers)));
                    setHasSearched(false);
                    setMoreEnabled(true);
                    updateUI();
                }
            });
            topUiAdded = false;
        }
    }

    @Override
    protected void doSearch(Activity activity, String firstName, String middleName, String lastName, String academicTitle, Async.WebserviceListener listener) {
        // The home flag for the search is worked out by comparing team ids with DWFManager's home
        // team, not by reading isHome.
        DWFAsync.searchPerson(activity, firstName, middleName, lastName, team, team.getTeamId() == DWFManager.getHomeTeam().getTeamId(), showPlayers, isMoreEnabled(), listener);
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // Get argument
        match = ProgramItemMatch.fromBundle(arguments);
        isHome = arguments.getBoolean("isHome");
        team = DWFManager.getTeam(isHome);
        // Shows the quick-search list for the current role before anything is typed.
        setSearchResults(new ArrayList<Object>(team.getQuickSearch(showPlayers)));
    }

    @Override
    protected int getHint() {
        // The help text is chosen from the match, so this also needs setArguments to have run.
        return Util.isKNZB(match) ? R.string.search_help_knzb : R.string.search_help;
    }

    @Override
    public View.OnClickListener getOnClickListener(final Searchable searchable) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tapped result must be a TeamMember. It is wrapped as a new TeamMemberDWF and
                // removed from the team's quick-search list for the current role.
                TeamMemberDWF teamMemberBreed = new TeamMemberDWF((TeamMember) searchable);
                team.getQuickSearch(showPlayers).remove(searchable);
                // KNZB teams get PLAYER or COACH plus identification, and NHV teams get PLAYER or
                // TEAMLEADER; teams of any other union get no function set here.
                if (Util.isKNZB(team)) {

                    if (showPlayers) {
                        teamMemberBreed.setFunction(Function.PLAYER);
                    } else {
                        teamMemberBreed.setFunction(Function.COACH);
                    }
                    teamMemberBreed.setHasIdentification(true);
                } else if (Util.isNHV(team)) {

                    if (showPlayers) {
                        teamMemberBreed.setFunction(Function.PLAYER);
                    } else {
                        teamMemberBreed.setFunction(Function.TEAMLEADER);
                    }
                }
                // With a match present and base players not allowed by DWFManager, each added
                // member is marked as a base player.
                if (match != null && !DWFManager.allowsBasePlayers()) {
                    teamMemberBreed.setBasePlayer(true);
                }
                teamMemberBreed.setInsert(true);
                // Only players are checked for duplicates, using the team's contains. A repeat
                // shows an alert, and the screen stays open without adding.
                if (showPlayers && team.getPlayers().contains(teamMemberBreed)) {
                    Util.showText(getActivity(), R.string.already_added, Style.ALERT);
                } else {
                    // The players pass is set to 1 only when there is a match and DWFManager says
                    // to assume passes are present.
                    if (match != null && DWFManager.assumePlayersPassPresent()) {
                        teamMemberBreed.setHasPlayersPass(1);
                    }
                    team.add(teamMemberBreed);
                    // Returns to the previous screen once the member has been added to the team.
                    getFragmentManager().popBackStack();
                }
            }
        };
    }

    @Override
    protected List<Object> loadResultsFromNavajo(Navajo navajoResult) {
        // Returns an empty list when the reply has no FoundPersons message. Each found person gets
        // the team's union and a role taken from showPlayers. In player mode anyone already among
        // the team's players is dropped: three found persons, one of them already a player, give
        // two results, while staff mode keeps all three.
        List<Object> result = new ArrayList<>();
        if (navajoResult.getMessage("FoundPersons") != null) {
            for (Message message : navajoResult.getMessage("FoundPersons").getElements()) {
                TeamMemberSearch teamMemberBreed = new TeamMemberSearch(team.getUnionId(), message);
                teamMemberBreed.setRole(showPlayers ? Role.PLAYER_DEFAULT : Role.COACHING_STAFF);
                // Skip players that are already in the team
                if (!showPlayers || !team.getPlayers().contains(teamMemberBreed)) {
                    result.add(teamMemberBreed);
                }
            }
        }
        return result;
    }

    @Override
    public String getUnionId() {
        // Reads the union from the match, so setArguments must have set one.
        return match.getUnionId();
    }

}
