/*
 * Abstract base for a sortable table of team-member statistics. The arguments give the team and an
 * optional starting sort key, and onCreate reads two filter flags from the "GLOBAL" shared
 * preferences. The flags are toggled through a popup menu that writes them back. updateTable
 * filters the members, sorts them by last name or by one statistic, and rebuilds the table rows
 * below the header. members is not assigned here, and the table shows no results until it is set.
 */
package com.priverix.sportlinked.team;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberStatisticsBase;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.viewholder.TeamMemberStatisticsViewHolder;

import java.util.Collections;
import java.util.Comparator;

public abstract class TeamStatisticsBaseFragment extends RefreshableSubFragment implements UnionAware {
    /**
     * Unfiltered list; when both filters are on, updateTable sorts this very list in place.
     */
    Team members;
    Team team;
    /**
     * Null means sort by last name.
     */
    private String sortKey = null;
    private boolean ascending = true;
    boolean showStaff = false;
    boolean showNonSelection = false;
    private PopupMenu sortMenu;

    @Override
    public String getUnionId() {
        // Requires setArguments to have supplied a team.
        return team.getUnionId();
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        team = Team.fromBundle(arguments);
        sortKey = arguments.getString("sortBy");
        // A sort key passed in the arguments starts in descending order.
        if (sortKey != null) ascending = false;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public void initUI() {
        super.initUI();
        findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterMenu(v);
            }
        });
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags default to false, so only selected players show until the user changes them.
        showNonSelection = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("teamStatisticsShowNonSelection", false);
        showStaff = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("teamStatisticsShowStaff", false);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_team_statistics;
    }

    void bindSortClick(View view, final String sort) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The == check covers two nulls and equals covers equal strings; clicking the
                // current column flips direction, while a new column keeps the current direction.
                if (sortKey == sort || (sortKey != null && sortKey.equals(sort))) {
                    ascending = !ascending;
                }
                sortKey = sort;
                updateTable();
            }
        });
    }

    private void showFilterMenu(View v) {
        // Built once on the first click and reused later, anchored to the view from that first
        // call.
        if (sortMenu == null) {
            sortMenu = new PopupMenu(getActivity(), v);
            MenuInflater inflater = sortMenu.getMenuInflater();
            Menu menu = sortMenu.getMenu();
            inflater.inflate(R.menu.team_statistics_menu, menu);
            MenuItem showNonSelection = menu.findItem(R.id.show_non_selection);
            showNonSelection.setChecked(this.showNonSelection);
            showNonSelection.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The new state is the inverse of the item's current check mark; the item is
                    // re-checked by hand and the value saved synchronously with commit.
                    TeamStatisticsBaseFragment.this.showNonSelection = !item.isChecked();
                    item.setChecked(TeamStatisticsBaseFragment.this.showNonSelection);
                    getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("teamStatisticsShowNonSelection", TeamStatisticsBaseFragment.this.showNonSelection).commit();
                    updateTable();
                    return true;
                }
            });
            MenuItem showStaff = menu.findItem(R.id.show_staff);
            showStaff.setChecked(this.showStaff);
            showStaff.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    TeamStatisticsBaseFragment.this.showStaff = !item.isChecked();
                    item.setChecked(TeamStatisticsBaseFragment.this.showStaff);
                    getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("teamStatisticsShowStaff", TeamStatisticsBaseFragment.this.showStaff).commit();
                    updateTable();
                    return true;
                }
            });
            configureMenu(menu);
        }
        sortMenu.show();
    }

    /**
     * Sub classes can add stuff to the menu
     */
    void configureMenu(Menu menu) {

    }

    void updateTable() {
        FragmentActivity activity = getActivity();
        // Skips work while detached or before the views exist.
        if (activity == null || getRoot() == null) {
            return;
        }
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Only the unfiltered list is checked, so filters that remove everyone still show an empty
        // table rather than the no-results view.
        boolean noresults = members == null || members.size() == 0;
        findViewById(R.id.no_results).setVisibility(noresults ? View.VISIBLE : View.GONE);
        findViewById(R.id.filter_container).setVisibility(noresults ? View.GONE : View.VISIBLE);
        findViewById(R.id.team_members_details).setVisibility(noresults ? View.GONE : View.VISIBLE);

        if (noresults) {
            return;
        }
        Team members = this.members;
        if (!showNonSelection) {
            members = members.getSelection();
        }
        if (!showStaff) {
            members = members.getPlayers();
        }

        final LayoutInflater inflater = LayoutInflater.from(activity);
        TableLayout teamMembersDetails = (TableLayout) findViewById(R.id.team_members_details);
        // Keeps child 0, the header row, and removes every data row before rebuilding.
        teamMembersDetails.removeViews(1, teamMembersDetails.getChildCount() - 1);

        // The name header sorts by last name; clicking it again flips the direction.
        bindSortClick(teamMembersDetails.findViewById(R.id.names), null);

        Collections.sort(members, new Comparator<TeamMember>() {
            @Override
            public int compare(TeamMember left, TeamMember right) {
                int compare = 0;
                if (sortKey == null) {
                    // Swapping the operands reverses the order when descending.
                    compare = (ascending ? left : right).getLastName(false).compareTo((!ascending ? left : right).getLastName(false));
                } else {
                    // Every shown member must be a TeamMemberStatisticsBase whose statistics hold
                    // a Float under sortKey.
                    float leftf = (Float) ((TeamMemberStatisticsBase) (ascending ? left : right)).getStatistics().get(sortKey);
                    float rightf = (Float) ((TeamMemberStatisticsBase) (ascending ? right : left)).getStatistics().get(sortKey);
                    // Ascending with 2.0 and 3.5 gives -1, so 2.0 comes first; descending swaps
                    // the operands and puts 3.5 first.
                    compare = (leftf == rightf ? 0 : (leftf < rightf ? -1 : 1));
                }
                return compare;
            }
        });

        for (int i = 0; i < members.size(); ++i) {
            // A new holder is inflated for each row; rows are not reused between updates.
            TeamMemberStatisticsViewHolder holder = new TeamMemberStatisticsViewHolder(teamMembersDetails);
            holder.fillWith(this, (TeamMemberStatisticsBase) members.get(i), members, false);
            teamMembersDetails.addView(holder.itemView);
        }
    }
}
