/*
 * Shows a grid of team members picked out of the team's match-event statistics. setArguments reads
 * the team and a selector code from the bundle, and refreshImpl loads the statistics through
 * Cache. The Selector is applied to the statistics total, and the result is stored in
 * selectedMembers on the UI thread before updateView runs. updateView builds a fresh
 * StaggeredGridLayoutManager and PersonAdapter each time, and it runs from initUI, after each load
 * and after a configuration change. Tapping a cell opens PersonFragment with the fragment's
 * arguments merged with the team's and the member's bundles.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMatchEventStatistics;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.viewholder.PersonViewHolder;

import java.io.Serializable;

public class TeamSelectionFragment extends RefreshableSubFragment {
    private Team selectedTeam;
    /**
     * Null until the first successful load; the adapter reports zero items until then.
     */
    private Team selectedMembers;
    private Selector selector;
    /**
     * Set in updateView before the adapter is attached, and read by bindPersonViewHolder for the
     * background pattern, so both always use the same count.
     */
    private int columnCount;

    /**
     * Chooses which subset of a Team the grid shows, from the type code passed as the "selector"
     * argument.
     */
    public class Selector implements Serializable {

        private static final long serialVersionUID = -8796561743567812665L;

        protected static final int PLAYERS_SELECTION = 0;
        protected static final int STAFF_SELECTION = 1;
        protected static final int GUESTS = 2;

        private int type;

        public Selector(int type) {
            this.type = type;
        }

        /**
         * Builds the players' selection, the staff's selection or the guests, each passed through
         * unique(); for any other type code the given team is returned unchanged.
         */
        public Team selection(Team team) {
            switch (type) {
                case PLAYERS_SELECTION:
                    team = team.getPlayers().getSelection().unique();
                    break;
                case STAFF_SELECTION:
                    team = team.getStaff().getSelection().unique();
                    break;
                case GUESTS:
                    team = team.getGuests().unique();
                    break;
            }
            return team;
        }
    }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        // The selector is only created when a team is found, yet refreshImpl uses it when
        // statistics arrive, so the arguments must carry a team.
        selectedTeam = Team.fromBundle(arguments);
        if (selectedTeam != null) {
            // Bundle.getInt returns 0 for a missing key, which falls back to PLAYERS_SELECTION.
            selector = new Selector(arguments.getInt("selector"));
        }
    }

    @Override
    public int getTitle() {
        return 0;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_team_selection;
    }

    @Override
    public void refreshImpl(final boolean clearCache, final Activity activity) {
        ((RecyclerView) findViewById(R.id.team_members)).setNestedScrollingEnabled(false);
        // Statistics are looked up for selectedTeam; clearCache is passed straight through to the
        // cache.
        Cache.getOrLoad(Cache.CacheType.TeamMatchEventStatistics, activity, clearCache, false,
                new Async.BaseCacheListener() {
                    @Override
                    public void done(Object result) {
                        handleStatistics((TeamMatchEventStatistics) result);
                    }

                    public void handleStatistics(TeamMatchEventStatistics statistics) {
                        if (statistics != null) {
                            // The subset is computed on the callback's thread; only the field
                            // assignment and the view changes are posted to the UI thread.
                            final Team members = selector.selection(statistics.getTotal());
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selectedMembers = members;
                                    findViewById(R.id.no_results).setVisibility(View.GONE);
                                    findViewById(R.id.loading).setVisibility(View.GONE);
                                    updateView();
                                }
                            });
                        }
                        // Called whether or not statistics were null; on null the loading and
                        // result views are left as they were.
                        doneRefreshing();
                    }

                    @Override
                    public void error() {
                        // On failure the spinner is replaced by the no-results view, and
                        // selectedMembers keeps its previous value.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.loading).setVisibility(View.GONE);
                                findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                            }
                        });
                        doneRefreshing();
                    }
                }, selectedTeam);
    }

    @Override
    public void initUI() {
        updateView();
    }

    private void updateView() {
        // Views are not inflated yet; initUI calls this again once they are.
        if (getRoot() == null) {
            return;
        }
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // Recomputed on every call, so after a configuration change the grid and the colour
            // pattern use the new count.
            columnCount = Util.computeNrItems((NavigationActivity) activity, 0, 144);

            ((RecyclerView) findViewById(R.id.team_members)).setLayoutManager(new StaggeredGridLayoutManager(
                    columnCount, StaggeredGridLayoutManager.VERTICAL));
            findViewById(R.id.team_members).setVisibility(View.VISIBLE);
            ((RecyclerView) findViewById(R.id.team_members)).setAdapter(new PersonAdapter());
            // The no-results view is only shown once loading is hidden, so an empty list before
            // the first load leaves the spinner alone.
            if ((selectedMembers == null || selectedMembers.size() == 0)
                    && findViewById(R.id.loading).getVisibility() != View.VISIBLE) {
                findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            }
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the layout manager and adapter so the column count is recalculated.
        updateView();
    }

    /**
     * Reads selectedMembers live, so a new assignment followed by a fresh adapter is enough to
     * show new data.
     */
    class PersonAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPersonViewHolder((PersonViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createPersonViewHolder(parent, viewType);
        }

        public PersonViewHolder createPersonViewHolder(ViewGroup parent, int viewType) {
            return new PersonViewHolder(R.layout.grid_item_team_member, parent);
        }

        public void bindPersonViewHolder(final PersonViewHolder viewHolder, int position) {
            // The cast assumes this fragment sits two levels deep inside an
            // AnalyticsAppCompatFragment.
            viewHolder.fillWith((AnalyticsAppCompatFragment) TeamSelectionFragment.this.getParentFragment().getParentFragment(), selectedMembers.get(position), false);

            // With an even column count, shift even rows by one so the colours form a checkerboard
            int rowNew = (columnCount % 2 == 0 && position / columnCount % 2 == 0) ? 1 : 0;
            // With 4 columns: position 0 is in row 0, so rowNew is 1 and (0+1)%2 gives grey;
            // position 4 is in row 1, so rowNew is 0 and 4%2 gives white, making column 0
            // alternate down the rows.
            boolean backgroundColor = (position + rowNew) % 2 == 0;
            viewHolder.itemView.setBackgroundColor(getResources().getColor(
                    backgroundColor ? R.color.white : R.color.grey_lightest));

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Later putAll calls overwrite earlier keys, so the member's values win over
                    // the team's and the team's over the original arguments.
                    Bundle bundle = new Bundle(getArguments());
                    bundle.putAll(selectedTeam.asBundle());
                    // The position is read at click time, not the one captured at bind time, so it
                    // follows the view if items move.
                    bundle.putAll(selectedMembers.get(viewHolder.getAdapterPosition()).asBundle());
                    PersonFragment fragment = new PersonFragment();
                    fragment.setArguments(bundle);
                    openFragment(fragment);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero before any load keeps the grid empty without touching selectedMembers.
            return selectedMembers == null ? 0 : selectedMembers.size();
        }
    }
}
