/*
 * Shows a club's teams as a list filtered by sport through a spinner in the list's header row.
 * refreshImpl loads TeamsForClub through Cache, then on the UI thread stores it in teams and calls
 * refreshList. refreshList updates the loading and no-results views and rebinds both
 * ClubTeamsAdapter and TeamsSportFilterAdapter. Choosing a spinner entry sets sportFilter and
 * calls refreshList again, and getItems applies the filter. Both adapters read teams and
 * sportFilter directly.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamsForClub;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

import java.util.ArrayList;
import java.util.List;

public class ClubTeamsFragment extends RefreshableSubFragment {
    private Club club;
    /**
     * Passed to filterBySportDesc; set to null for the first spinner entry or when there is at
     * most one sport.
     */
    private String sportFilter;
    /**
     * Null until the first successful load; an error keeps the previous value.
     */
    private TeamsForClub teams;

    @Override
    public int getTitle() {
        return R.string.teams_allcaps;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_club_teams;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        club = Club.fromBundle(args);
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new ClubTeamsAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        Cache.<TeamsForClub, Club>getOrLoad(Cache.CacheType.TeamsForClub, activity, force, false, new Async.CacheListener<TeamsForClub>() {

            @Override
            public void done(TeamsForClub teams) {
                showTeams(teams);
            }

            public void showTeams(final TeamsForClub teams) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        ClubTeamsFragment.this.teams = teams;
                        refreshList();
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Unlike the success path, teams is left as it was, so the list shows
                        // earlier teams, or nothing if none were loaded.
                        refreshList();
                        doneRefreshing();
                    }
                });
            }
        }, club);
    }

    private void refreshList() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        // Shown only for a loaded, empty set; after a failed first load, teams is null and the
        // no-results view stays hidden over an empty list.
        findViewById(R.id.no_results).setVisibility(teams != null && teams.size() == 0 ? View.VISIBLE : View.GONE);
        ((ClubTeamsAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).refreshData();
    }

    class ClubTeamsAdapter extends AdvancedRecyclerViewAdapter {

        /**
         * Reads teams directly, so refreshData notifies it whenever teams changes.
         */
        private TeamsSportFilterAdapter sportFilterAdapter = new TeamsSportFilterAdapter();// start with NO sport filter

        private AdapterView.OnItemSelectedListener sportSelectedListener = new AdapterView.OnItemSelectedListener() {

            // Starts at -1 so the spinner's initial selection at position 0 still runs the branch
            // below; a repeat of the current position is skipped.
            private int selectedPosition = -1;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    // Entry 0 means all sports only when two or more sports exist; otherwise
                    // filtering stays off. Example: with sports [A, B, C], position 3 sets
                    // sportFilter to get(2) = C.
                    if (teams == null || teams.getSportDescriptions().size() <= 1 || position == 0)
                        sportFilter = null;
                    else
                        sportFilter = teams.getSportDescriptions().get(position - 1);

                    refreshList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object item) {
            bindItem((TeamViewHolder) viewHolder, (Team) item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_teamfilter;
        }

        public ClubTeamsAdapter() {
            super(false, true);
        }

        @Override
        public List<Team> getItems() {
            return teams == null ? new ArrayList<Team>() : teams.filterBySportDesc(sportFilter);
        }

        public void refreshData() {
            // The spinner is notified first, then the list. RecyclerView throws
            // IllegalStateException when notified during layout or scrolling, and such a refresh
            // is dropped.
            try {
                sportFilterAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException e) {
                // Ignored to prevent app-wide crashing
            }
        }

        /**
         * The adapter has a single row type, so viewType is ignored.
         */
        public TeamViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            return new TeamViewHolder(parent, R.layout.actions_more);
        }

        public void bindItem(TeamViewHolder h, Team team) {
            // The parent fragment must be an AnalyticsAppCompatFragment; any other parent makes
            // this cast throw ClassCastException.
            h.fillWith((AnalyticsAppCompatFragment) ClubTeamsFragment.this.getParentFragment(), team, false);
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder viewHolder) {
            // A rebind of the header row does not replace the adapter, the listener or its
            // selectedPosition.
            if (((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).getAdapter() == null) {
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).setAdapter(sportFilterAdapter);// only do this once
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.sports)).setOnItemSelectedListener(sportSelectedListener);
            }
        }
    }

    /**
     * Spinner entries are derived from teams. It shows one "no results" entry while nothing is
     * loaded or no sport is known, and one entry for a single sport. Otherwise it shows an "all
     * sports" entry followed by each sport.
     */
    class TeamsSportFilterAdapter extends BaseAdapter {

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FragmentActivity activity = getActivity();
            if (activity == null)
                // Activity gone
                return null;
            View v = LayoutInflater.from(activity).inflate(R.layout.list_item_text, parent, false);
            // Example: with [A, B], position 0 shows the all-sports label and position 1 shows A;
            // with [A], position 0 shows A because Math.max clamps the index to 0.
            if (teams == null || teams.getSportDescriptions().size() <= 1 || position != 0)
                ((TextView) v.findViewById(R.id.text)).setText(teams == null || teams.getSportDescriptions().size() == 0 ? getString(R.string.no_results) : teams.getSportDescriptions().get(Math.max(position - 1, 0)));
            else
                ((TextView) v.findViewById(R.id.text)).setText(R.string.all_sports);
            return v;
        }

        @Override
        public int getCount() {
            if (teams == null || teams.getSportDescriptions().size() == 0)
                return 1;
            else
                return teams.getSportDescriptions().size() > 1 ? teams.getSportDescriptions().size() + 1 : teams.getSportDescriptions().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows reuse getView, which inflates a fresh row each time and ignores
            // convertView.
            return getView(position, convertView, parent);
        }
    }
}
