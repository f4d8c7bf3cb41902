/*
 * Shows a team's results grouped by round, under a filter row with a pool spinner and a switch
 * between this team's matches and all results. refreshImpl loads the team's competition data and
 * keeps its matches outside any pool as unboundResults. It then starts one forced load per pool.
 * Each pool's results arrive on the UI thread and are inserted into pools and resultsPerPool at
 * the same sorted index. The spinner position picks selectedResults, from which getSections builds
 * one section per round. resultsMode is kept in private shared preferences so the switch choice
 * persists.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.MatchResults;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.RecyclerViewAdapterSection;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.PoolViewHolder;
import com.priverix.sportlinked.viewholder.ResultViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TeamResultsFragment extends RefreshableSubFragment {
    /**
     * Pools whose results have arrived, kept sorted. A pool's index here is also the index of its
     * results in resultsPerPool and its position in the spinner.
     */
    private List<Pool> pools = new ArrayList<Pool>();
    private List<MatchResults> resultsPerPool = new ArrayList<MatchResults>();
    /**
     * Matches not tied to any pool; when non-empty they appear as one extra spinner entry after
     * the pools.
     */
    private MatchResults unboundResults;
    /**
     * Results the list currently shows; null when the selected position matches nothing, which
     * yields no sections.
     */
    private MatchResults selectedResults;
    private Team team;
    /**
     * Set by the scroll listener while the list moves, and passed to each result row as it binds.
     */
    private boolean scrolling;
    // 1: only matches of this team, 0: all results
    private int resultsMode;

    @Override
    public int getTitle() {
        return R.string.results_allcaps;
    }

    @Override
    public int getRootLayout() { return R.layout.fragment_list; }

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);

        team = Team.fromBundle(arguments);
    }

    @Override
    public String[] refreshFor() { return new String[] { "FINALIZE", "UPDATEMATCH" }; }

    @Override
    public void initUI() {
        // Read before the list is first laid out, so that layout counts the rows of the mode the
        // filter row then reads again.
        resultsMode = getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).getInt("resultsMode", 1);
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(true);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TeamResultsAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * Clears recycled views so rows are bound anew instead of reused, then notifies the spinner
     * and the list together.
     */
    private void refreshList() {
        ((RecyclerView) findViewById(R.id.list)).getRecycledViewPool().clear();
        ((TeamResultsAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).refreshAdapter();
    }

    /**
     * Always forces the load, whatever force value the refresh used. Errors are ignored, so a pool
     * that fails to load never appears.
     */
    private void loadPoolResults(final Activity activity, final Pool pool) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, true, false, new Async.CacheListener() {
            @Override
            public void done(Object competitionData) {
                onLoaded((CompetitionDataForPool) competitionData);
            }

            public void onLoaded(final CompetitionDataForPool competitionData) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Skips a pool that is already present, so a second callback for the same
                        // pool adds nothing.
                        if (!pools.contains(pool)) {
                            pools.add(pool);
                            // Sorting before indexOf places the results at the pool's sorted
                            // index. Example: with pools [A, C], when B arrives the list becomes
                            // [A, B, C], B's results go in at 1, and C's shift to 2.
                            Collections.sort(pools);
                            resultsPerPool.add(pools.indexOf(pool), competitionData.getMatchResults());
                            updateSelectedResults();
                            refreshList();
                        }
                    }
                });
            }

            @Override
            public void error() {}
            }, pool);
    }

    @Override
    public void refreshImpl(boolean force, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, force, false, new Async.CacheListener() {
            @Override
            public void done(Object team) {
                onLoaded((CompetitionDataForTeam)team);
            }

            public void onLoaded(final CompetitionDataForTeam team) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the pools from the previous load; each pool is added back as its
                        // own load finishes.
                        clearResults();

                        doneRefreshing();

                        unboundResults = team.getUnboundMatches();

                        // Each pool is fetched separately. Its results are added when its own
                        // callback runs on the UI thread, and onLoaded there updates the selection
                        // and refreshes the list.
                        for( Pool pool : team.getPools() ) loadPoolResults(activity, pool);

                        // Only unbound results can be present at this point, so the selection
                        // falls to them, or to null if there are none.
                        updateSelectedResults();

                        refreshList();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
                doneRefreshing();
            }
        }, team);
    }

    private void clearResults() {
        pools.clear();
        resultsPerPool.clear();
        unboundResults = null;
    }

    private void updateSelectedResults() {
        int selectedPosition = ((TeamResultsAdapter) ((RecyclerView) findViewById(R.id.list)).getAdapter()).selectedPosition;
        // Before the spinner's first callback the position is still -1 while the spinner shows
        // its first row.
        selectResults(Math.max(selectedPosition, 0));
    }

    /**
     * Positions below pools.size() map to a pool; any higher position uses the unbound results if
     * there are any. Example: with two pools and unbound matches, position 2 selects
     * unboundResults.
     */
    private void selectResults(int position) {
        if (position < pools.size()) {
            selectedResults = resultsPerPool.get(position);
        } else if (unboundResults != null && unboundResults.allMatches().size() > 0) {
            selectedResults = unboundResults;
        } else {
            selectedResults = null;
        }
    }

    private boolean isOwnTeam(Team team) {
        return team.equals(this.team);
    }

    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // 0 is RecyclerView.SCROLL_STATE_IDLE. When scrolling stops, the list is redrawn
                // so that rows bound during the scroll are bound again with scrolling false.
                if (newState != 0) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    refreshList();
                }
            }
        });

        super.onResume();
    }

    /**
     * Spinner entries: one per loaded pool, plus one team entry for unbound results when they
     * exist. If there are neither, it shows one empty entry so the spinner always has a row.
     */
    class TeamResultsPoolAdapter extends BaseAdapter {
        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            PoolViewHolder holder;

            if (view == null) {
                holder = new PoolViewHolder(parent);
            } else {
                holder = new PoolViewHolder(view);
            }

            if (position < pools.size()) {
                holder.fillWith(TeamResultsFragment.this, pools.get(position));
            } else {
                if (unboundResults != null && unboundResults.allMatches().size() > 0) {
                    holder.fillWithTeam(team);
                } else {
                    holder.fillWithEmptyPools();
                }
            }

            return holder.itemView;
        }

        @Override
        public int getCount() {
            int count = pools.size();
            if ((unboundResults != null && unboundResults.allMatches().size() > 0)) ++count;

            // Example: two pools and no unbound matches give 2; no pools and no unbound matches
            // give 1, the empty entry.
            return Math.max(count, 1);
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public View getDropDownView(int position, View view, ViewGroup parent) {
            return getView(position, view, parent);
        }
    }

    class TeamResultsAdapter extends AdvancedRecyclerViewAdapter {
        /**
         * Last spinner position handled; it stays -1 until the first selection and is read by
         * updateSelectedResults.
         */
        private int selectedPosition = -1;
        private TeamResultsPoolAdapter poolAdapter = new TeamResultsPoolAdapter();
        private AdapterView.OnItemSelectedListener poolFilterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if (selectedPosition != position) {
                    selectedPosition = position;
                    selectResults(position);
                    refreshList();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder contentViewHolder, Object object) {
            bindResult((ResultViewHolder) contentViewHolder, (Match) object);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup viewGroup, int i) {
            return createResultViewHolder(viewGroup, i);
        }

        public TeamResultsAdapter() {
            super(true, true);
        }

        @Override
        public int[] getAdPositions() {
          return Util.isAdsEnabled() ? new int[] { 2 } : null;
        }

        @Override
        public Ad getAd(int pos) {
            return new Ad("teampaginauitslagen");
        }

        @Override
        public Fragment getAdFragment() {
            // Ads in this list use the parent fragment as their host, whereas the program list
            // uses itself.
            return TeamResultsFragment.this.getParentFragment();
        }

        public ResultViewHolder createResultViewHolder(ViewGroup parent, int viewType) {
            return new ResultViewHolder(parent);
        }

        public void bindResult(ResultViewHolder holder, final Match result) {
            // scrolling is read at bind time; the refresh that runs once scrolling stops rebinds
            // these rows with false.
            holder.fillWith(TeamResultsFragment.this, result, scrolling, isOwnTeam(result.getHomeTeam()), isOwnTeam(result.getAwayTeam()));
        }

        @Override
        public List<RecyclerViewAdapterSection<Match>> getSections() {
            List<RecyclerViewAdapterSection<Match>> sections = new ArrayList<RecyclerViewAdapterSection<Match>>();
            if( selectedResults != null ) {
                final List<List<Match>> roundMatches = new ArrayList<List<Match>>();
                // A null team asks for all matches in each round, while resultsMode 1 limits them
                // to this team's matches.
                Team team = resultsMode == 1 ? TeamResultsFragment.this.team : null;
                roundMatches.addAll(selectedResults.getMatchesPerRoundForTeam(team));
                // Rounds are listed in the reverse of the order getMatchesPerRoundForTeam returns
                // them, and getSectionItems also reverses the matches within each round.
                Collections.reverse(roundMatches);

                for (final List<Match> matches : roundMatches) {
                    sections.add(new RecyclerViewAdapterSection<Match>() {
                        @Override
                        public String getTitle() {
                            return formatSectionTitle(matches);
                        }

                        @Override
                        public List<Match> getSectionItems() {
                            // Copies before reversing so the list held inside selectedResults
                            // keeps its order across rebuilds.
                            List<Match> items = new ArrayList<Match>();
                            items.addAll(matches);
                            Collections.reverse(items);
                            return items;
                        }});
                }
            }
            return sections;
        }

        public void refreshAdapter() {
            try {
                poolAdapter.notifyDataSetChanged();
                super.notifyDataSetChanged();
            } catch (IllegalStateException ignore) {}
        }

        @Override
        public int getHeaderLayout() { return R.layout.list_item_header; }

        @Override
        public int getFilterLayout() {
            return R.layout.list_item_competitionfilter;
        }

        @Override
        public void onBindFilterViewHolder(RecyclerView.ViewHolder filterViewHolder) {
            if( ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).getAdapter() == null ) {
                ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).setAdapter(poolAdapter);
                ((AppCompatSpinner) filterViewHolder.itemView.findViewById(R.id.competitions)).setOnItemSelectedListener(poolFilterListener);

                // Read again here so that the switch reflects the stored mode when the filter row
                // is first bound.
                SharedPreferences preferences = getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE);
                resultsMode = preferences.getInt("resultsMode", 1);

                ((SwitchCompat) filterViewHolder.itemView.findViewById(R.id.toggle)).setText(R.string.all_results);
                ((SwitchCompat) filterViewHolder.itemView.findViewById(R.id.toggle)).setChecked(resultsMode == 0);
                ((SwitchCompat) filterViewHolder.itemView.findViewById(R.id.toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean checked) {
                        // Checked means all results (0); unchecked means only this team's matches
                        // (1).
                        resultsMode = checked ? 0 : 1;

                        // commit writes synchronously, so the mode is stored before the list is
                        // rebuilt.
                        getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).edit().putInt("resultsMode", resultsMode).commit();

                        refreshList();
                    }
                });
            }
        }

        /**
         * Builds the title in one of two styles: in the app variants that Util checks for, the
         * date span of the round's matches; otherwise the round number.
         */
        private String formatSectionTitle(List<Match> matches) {
            if (Util.isVoetbalnlApp() || Util.isWedstrijdzakenApp()) {
                long startDate = -1;
                long endDate = -1;

                // startDate is the first match's date and endDate the last match's, in list order.
                // If both format to the same day, the title is that one day; otherwise it is
                // "start - end", upper-cased.
                for (Match match : matches) {
                    if (startDate == -1) {
                        startDate = match.getMatchDate();
                    }

                    endDate = match.getMatchDate();
                }

                String formattedStart = DateUtil.getFormattedDayNumberAndMonth(startDate);
                String formattedEnd = DateUtil.getFormattedDayNumberAndMonth(endDate);

                String title = formattedStart.equals(formattedEnd) ?
                    formattedStart.toUpperCase() :
                    (formattedStart + " - " + formattedEnd).toUpperCase();

                return title;
            } else {
                // A round with no number is shown as round 0.
                return getString(R.string.round_format_allcaps, matches.get(0).getRoundNo() == null ? "0" : matches.get(0).getRoundNo());
            }
        }
    }
}
