/*
 * Shows match results for the current user's competitions in a RecyclerView, with a spinner row to
 * choose a result set and a switch between all matches and the user's own. refreshImpl loads the
 * user data, refreshTeam loads each team and loadPoolResults loads each of that team's pools.
 * Every callback moves to the UI thread, fills the parallel lists and calls applyAdapterSelection
 * and reloadResultsMode. selectResults maps the spinner position onto those lists to set
 * currentResults, and ResultAdapter builds its sections from currentResults and resultsMode.
 */
package com.priverix.sportlinked.results;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForPool;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.MatchResults;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PoolViewHolder;
import com.priverix.sportlinked.viewholder.ResultViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyResultsFragment extends RefreshFragment {

    /**
     * With MODE_OWN, getSections passes userData to getMatchesPerRoundForUser; with MODE_ALL it
     * passes null.
     */
    public static final int MODE_ALL = 0, MODE_OWN = 1;
    /**
     * This is only the starting value: the first reloadResultsMode replaces it with the stored
     * preference, whose default there is MODE_OWN.
     */
    private int resultsMode = Util.isWedstrijdzakenApp() ? MODE_OWN : MODE_ALL;

    private CompetitionDataForUser userData;
    /**
     * pools and poolResults are parallel lists kept in the sort order of pools, while teams and
     * teamResults are parallel lists in load order; entry i of each list belongs to entry i of its
     * partner.
     */
    private List<Pool> pools = new ArrayList<>();
    private List<Team> teams = new ArrayList<>();
    private List<MatchResults> poolResults = new ArrayList<>(), teamResults = new ArrayList<>();
    /**
     * The result set behind the selected spinner row, or null when that row has nothing behind it;
     * getSections builds the list from it.
     */
    private MatchResults currentResults;
    /**
     * True only while currentResults is the official-matches set, which turns off the own-team
     * filter in getSections.
     */
    private boolean showingOfficial;
    /**
     * Passed to each row's fillWith; onResumeImpl keeps it in step with the list's scroll state.
     */
    private boolean scrolling;

    @Override
    public int getTitle() {
        return R.string.results_title;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_list_swipe;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE", "UPDATEMATCH"};
    }

    @Override
    public void initUIAfterRefresh() {
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new ResultAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * Rereads the mode from the GLOBAL preferences file and redraws both the list and the spinner.
     * It does nothing once the fragment is detached, because getActivity then returns null.
     */
    private void reloadResultsMode() {
        Activity activity = getActivity();
        if (activity != null) {
            resultsMode = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getInt("resultsMode", MODE_OWN);
            ((ResultAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).notifyChanged();
        }
    }

    private void loadPoolResults(final Activity activity, final Pool pool) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, true, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                onPoolLoaded((CompetitionDataForPool) result);
            }

            public void onPoolLoaded(final CompetitionDataForPool poolData) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The same pool can arrive through several teams; contains drops the
                        // repeats so each pool is listed once.
                        if (!pools.contains(pool)) {
                            pools.add(pool);
                            // Sorting puts the new pool in its final place, and indexOf then gives
                            // the slot for its results. For example, with pools [A, C] and results
                            // [rA, rC], adding B gives pools [A, B, C], index 1 and results [rA,
                            // rB, rC].
                            Collections.sort(pools);
                            // keep the results at the same index as their pool
                            poolResults.add(pools.indexOf(pool), poolData.getMatchResults());
                            // The stored spinner position is reapplied to the changed lists, so
                            // the selection follows the index, not the item: a pool sorted in
                            // ahead of the chosen row puts that row on the pool now at that index.
                            applyAdapterSelection();
                            reloadResultsMode();
                        }
                    }
                });
            }

            @Override
            public void error() {
            }
        }, pool);
    }

    public void refreshTeam(final Activity activity, final Team team) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, true, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                onTeamLoaded((CompetitionDataForTeam) result);
            }

            public void onTeamLoaded(final CompetitionDataForTeam teamData) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A team is listed only if it has matches outside any pool. Its pools are
                        // still loaded below in every case, even when the team is already listed.
                        if (!teams.contains(team) && teamData.getUnboundMatches().allMatches().size() > 0) {
                            teams.add(team);
                            teamResults.add(teamData.getUnboundMatches());
                            applyAdapterSelection();
                            reloadResultsMode();
                        }

                        for (Pool pool : teamData.getPools())
                            loadPoolResults(activity, pool);
                    }
                });
            }

            @Override
            public void error() {
            }
        }, team);
    }

    private void applyAdapterSelection() {
        // Before the spinner's first callback the position is still INVALID_POSITION while the
        // spinner shows its first row.
        selectResults(Math.max(((ResultAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).selectedPosition, 0));
    }

    @Override
    public void refreshImpl(boolean isResume, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, isResume, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                onUserLoaded((CompetitionDataForUser) result);
            }

            public void onUserLoaded(final CompetitionDataForUser user) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lists are cleared before the new user data is applied, so each
                        // refresh rebuilds them; the team and pool loads started below fill them
                        // again.
                        clearLists();
                        doneRefreshing();

                        userData = user;
                        for (Team team : user.getTeams())
                            refreshTeam(activity, team);

                        applyAdapterSelection();
                        reloadResultsMode();
                    }
                });
            }

            @Override
            public void error() {
                // This only ends the refresh indicator; the lists and userData from the previous
                // load stay as they were.
                doneRefreshing();
            }
        }, getUser());
    }

    private void clearLists() {
        pools.clear();
        teams.clear();
        poolResults.clear();
        teamResults.clear();
    }

    /**
     * Maps a spinner position onto pools, then teams, then one official-matches entry. For
     * example, with 2 pools, 1 team and official matches, positions 0 and 1 pick poolResults, 2
     * picks teamResults[0] and 3 picks the official set; a position past the existing entries
     * gives null.
     */
    private void selectResults(int selectedPosition) {
        showingOfficial = false;

        if (selectedPosition < pools.size())
            currentResults = poolResults.get(selectedPosition);
        else if (selectedPosition < pools.size() + teams.size())
            currentResults = teamResults.get(selectedPosition - pools.size());
        else if (userData != null && userData.hasOfficialMatches()) {
            currentResults = userData.getOfficialMatches();
            showingOfficial = true;
        } else
            currentResults = null;
    }

    /**
     * Returns false for every team until the user data has loaded.
     */
    private boolean isOwnTeam(Team team) {
        return userData != null && userData.isOwnTeam(team.getTeamId());
    }

    @Override
    public void onResumeImpl() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Rows bound during scrolling receive scrolling as true. Once the list settles,
                // reloadResultsMode rebinds every row, so each one is bound again with false.
                if (newState != RecyclerView.SCROLL_STATE_IDLE)
                    scrolling = true;
                else {
                    scrolling = false;
                    reloadResultsMode();
                }
            }
        });
    }

    class ResultAdapter extends AdvancedRecyclerViewAdapter {
        /**
         * Starts at INVALID_POSITION, so the spinner's first callback, which is for row 0, always
         * counts as a change.
         */
        private int selectedPosition = AdapterView.INVALID_POSITION;
        private PoolAdapter poolAdapter = new PoolAdapter();
        private AdapterView.OnItemSelectedListener competitionSelectListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Repeated reports of the row that is already chosen are ignored.
                if (selectedPosition != position) {
                    selectedPosition = position;
                    selectResults(position);
                    reloadResultsMode();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, Object item) {
            bindResultHolder((ResultViewHolder) holder, (Match) item);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return createResultHolder(parent, viewType);
        }

        public ResultAdapter() {
            super(true, true);
        }

        @Override
        public int[] getAdPositions() {
            return Util.isAdsEnabled() ? new int[]{2} : null;
        }

        @Override
        public Fragment getAdFragment() {
            return MyResultsFragment.this;
        }

        public ResultViewHolder createResultHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(parent);
        }

        public void bindResultHolder(ResultViewHolder holder, Match model) {
            holder.fillWith(MyResultsFragment.this, model, scrolling, isOwnTeam(model.getHomeTeam()), isOwnTeam(model.getAwayTeam()));
        }

        @Override
        public Ad getAd(int position) {
            return new Ad("uitslagen");
        }

        @Override
        public List<RecyclerViewAdapterSection<Match>> getSections() {
            List<RecyclerViewAdapterSection<Match>> result = new ArrayList<>();

            if (currentResults != null) {
                List<List<Match>> rounds = new ArrayList<>();
                // userData is used as the filter only in MODE_OWN and never for the official set;
                // in every other case null is passed. The rounds are copied first because
                // Collections.reverse reorders a list in place, and they are then shown in the
                // reverse of the order returned.
                rounds.addAll(currentResults.getMatchesPerRoundForUser(resultsMode == MODE_OWN && !showingOfficial ? userData : null));
                Collections.reverse(rounds);

                for (final List<Match> section : rounds)
                    result.add(new RecyclerViewAdapterSection<Match>() {
                        @Override
                        public String getTitle() {
                            return sectionTitle(section);
                        }

                        @Override
                        public List<Match> getSectionItems() {
                            // The section is copied for the same reason: reversing the matches
                            // leaves the section list untouched, and getTitle reads that list in
                            // its original order.
                            List<Match> list = new ArrayList<>();
                            list.addAll(section);
                            Collections.reverse(list);
                            return list;
                        }
                    });
            }

            return result;
        }

        public void notifyChanged() {
            // Notifies both the spinner's adapter and the list. An IllegalStateException from
            // either call is caught and that update is dropped; RecyclerView raises this exception
            // when it is notified while computing a layout or scrolling.
            try {
                poolAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException e) {
            }
        }

        @Override
        public int getHeaderLayout() {
            return R.layout.list_item_header;
        }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_competitionfilter;
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder viewHolder) {
            // The filter row can be rebound many times; this adapter check wires the spinner and
            // the switch only on the first bind of a given view.
            if (((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.competitions)).getAdapter() == null) {
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.competitions)).setAdapter(poolAdapter);
                ((AppCompatSpinner) viewHolder.itemView.findViewById(R.id.competitions)).setOnItemSelectedListener(competitionSelectListener);

                // The switch is hidden when Util.isWedstrijdzakenApp() is true; a checked switch
                // means MODE_ALL.
                viewHolder.itemView.findViewById(R.id.toggle).setVisibility(Util.isWedstrijdzakenApp() ? View.GONE : View.VISIBLE);
                ((SwitchCompat) viewHolder.itemView.findViewById(R.id.toggle)).setText(R.string.all_results);
                ((SwitchCompat) viewHolder.itemView.findViewById(R.id.toggle)).setChecked(resultsMode == MODE_ALL);
                ((SwitchCompat) viewHolder.itemView.findViewById(R.id.toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        resultsMode = isChecked ? MODE_ALL : MODE_OWN;

                        // commit writes synchronously, so the reloadResultsMode call right after
                        // it reads back the value just stored.
                        getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE)
                                .edit().putInt("resultsMode", resultsMode).commit();
                        reloadResultsMode();
                    }
                });
            }
        }

        /**
         * Builds a section header. Under the two app checks below, it shows the span from the
         * first to the last match date in the section's order: one date when both format the same,
         * otherwise "from - to", in upper case.
         */
        private String sectionTitle(List<Match> section) {
            if (Util.isVoetbalnlApp() || Util.isWedstrijdzakenApp()) {
                long start = -1, end = -1;
                for (Match match : section) {
                    if (start == -1)
                        start = match.getMatchDate();
                    end = match.getMatchDate();
                }

                String from = DateUtil.getFormattedDayNumberAndMonth(start);
                String to = DateUtil.getFormattedDayNumberAndMonth(end);
                return (from.equals(to) ? from : from + " - " + to).toUpperCase();
            }

            // Which list contains currentResults decides the label: a team's unbound matches, a
            // pool round, or the official set. A null round number prints as 0.
            if (teamResults.contains(currentResults))
                return getString(R.string.unbound_matches);
            else if (poolResults.contains(currentResults))
                return getString(R.string.round_format_allcaps,
                        section.get(0).getRoundNo() == null ? "0" : section.get(0).getRoundNo());
            else
                return getString(R.string.finalized);
        }
    }

    class PoolAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Counts the pools, the teams and one official row, but never goes below 1, so an
            // empty spinner still shows the placeholder filled by fillWithEmptyPools. For example,
            // 2 pools, 1 team and no official matches give 3; nothing loaded gives 1.
            return Math.max(pools.size() + teams.size() + (userData != null && userData.hasOfficialMatches() ? 1 : 0), 1);
        }

        @Override
        public long getItemId(int position) {
            // Items carry no id or object; the selection listener works from the position alone.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is wrapped in a new holder and refilled.
            PoolViewHolder poolHolder = convertView == null ? new PoolViewHolder(parent) : new PoolViewHolder(convertView);
            if (position < pools.size())
                poolHolder.fillWith(MyResultsFragment.this, pools.get(position));
            else if (position < pools.size() + teams.size())
                poolHolder.fillWithTeam(teams.get(position - pools.size()));
            else if (userData != null && userData.hasOfficialMatches())
                poolHolder.fillWithOfficialMatches();
            else
                poolHolder.fillWithEmptyPools();

            return poolHolder.itemView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }
}
