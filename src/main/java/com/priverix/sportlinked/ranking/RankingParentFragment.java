/*
 * Shows a spinner of pools and, below it, the ranking of the selected pool as a RankingFragment
 * child in the content area. The pools come from a pool in the arguments, from a team in the
 * arguments, or from every team in the user's competition data. refreshImpl loads the team or user
 * data, then refreshSpinner installs a new PoolAdapter. The adapter gathers the pools and, once
 * all loads end, re-selects the current row so its ranking is shown. A details switch stores the
 * ranking mode in the GLOBAL preferences and asks every RankingFragment created so far to redraw.
 */
package com.priverix.sportlinked.ranking;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.fragments.ErrorFragment;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.viewholder.PoolViewHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankingParentFragment extends RefreshableSubFragment implements Shareable {

    /**
     * Maps each spinner position to the RankingFragment last created for it by
     * PoolAdapter.getFragment; later entries replace earlier ones at the same position, and all
     * entries are redrawn when the mode or the pool list changes.
     */
    private SparseArray<RankingFragment> fragments = new SparseArray<>();
    /**
     * Set from the arguments; when present the spinner lists only this pool.
     */
    private Pool pool;
    /**
     * Set from the arguments; when present only this team's pools are listed, and RankingFragment
     * marks rows equal to it as the own team.
     */
    private Team team;
    /**
     * Filled only in the user branch of refreshImpl; until then PoolAdapter has no user teams to
     * list and RankingFragment marks no own team.
     */
    private CompetitionDataForUser competitionData;
    /**
     * 0 for the plain ranking, 1 for details.
     */
    private int rankingMode;

    @Override
    public int getTitle() {
        return R.string.ranking;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Either may be null; the adapter prefers the pool, then the team, then the user's data.
        team = Team.fromBundle(args);
        pool = Pool.fromBundle(args);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_competition_parent;
    }

    public Team getTeam() {
        return team;
    }

    @Override
    public void initUI() {
        // A missing preference means mode 0, with the switch unchecked.
        rankingMode = getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).getInt("rankingMode", 0);

        ((SwitchCompat) findViewById(R.id.toggle)).setText(R.string.details);
        ((SwitchCompat) findViewById(R.id.toggle)).setChecked(rankingMode == 1);

        ((SwitchCompat) findViewById(R.id.toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                rankingMode = isChecked ? 1 : 0;
                // The mode is saved before the redraw because each RankingFragment reads it from
                // the preferences, not from this field.
                getActivity().getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).edit().putInt("rankingMode", rankingMode).commit();

                for (int i = 0; i < fragments.size(); i++) {
                    fragments.valueAt(i).updateUI();
                }
            }
        });

        ((AppCompatSpinner) findViewById(R.id.competitions)).setAdapter(new PoolAdapter());
        ((AppCompatSpinner) findViewById(R.id.competitions)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // getItem builds a new RankingFragment for the row, or an ErrorFragment when the
                // adapter has no pools.
                final Fragment fragment = (Fragment) parent.getAdapter().getItem(position);

                // The pools can arrive after the page was left, when there is no child to replace.
                if (fragment != null && getActivity() != null) {
                    final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.content, fragment);

                    try {
                        // A commit after the state has been saved throws IllegalStateException;
                        // the switch of child is then skipped.
                        transaction.commit();
                    } catch (IllegalStateException ignored) {
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public CompetitionDataForUser getCompetitionDataForUser() {
        return competitionData;
    }

    @Override
    public View getShareView() {
        // The content area holds the selected pool's ranking, so that is what is shared.
        return findViewById(R.id.content);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clear the private child fragment manager through reflection
        try {
            // The support Fragment keeps its child manager in this private field, and setting it
            // to null drops the one held from this attach. If the field can't be found or written,
            // detaching fails with a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the value held by this fragment; RankingFragment reads the stored preference
     * instead.
     */
    public int getMode() {
        return rankingMode;
    }

    private void refreshSpinner(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The old selection is carried over to the new adapter; PoolAdapter's loadFinished
                // later shows that row's ranking once the pools are in.
                int position = ((Spinner) findViewById(R.id.competitions)).getSelectedItemPosition();

                ((Spinner) findViewById(R.id.competitions)).setAdapter(new PoolAdapter());
                ((Spinner) findViewById(R.id.competitions)).setSelection(position);

                if (activity.getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).getBoolean("uiHelpSpinner", false)) {
                    ((Spinner) findViewById(R.id.competitions)).performClick();
                    activity.getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).edit().putBoolean("uiHelpSpinner", true);
                }
            }
        });
    }

    @Override
    public void refreshImpl(boolean fromCache, final Activity activity) {
        if (team != null) {
            // The result only decides whether the spinner is rebuilt; it isn't kept here, and
            // PoolAdapter loads the team data again through Cache.
            Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, fromCache, false, new Async.CacheListener() {
                @Override
                public void done(Object object) {
                    onTeamDataLoaded((CompetitionDataForTeam) object);
                }

                public void onTeamDataLoaded(CompetitionDataForTeam data) {
                    if (data != null) {
                        refreshSpinner(activity);
                    }

                    // Refreshing ends on success, on null data and on error alike.
                    doneRefreshing();
                }

                @Override
                public void error() {
                    doneRefreshing();
                }
            }, team);
        } else {
            getUser().getOrLoadCompetitionData(activity, fromCache, new Async.CacheListener() {
                @Override
                public void done(Object object) {
                    onUserDataLoaded((CompetitionDataForUser) object);
                }

                public void onUserDataLoaded(CompetitionDataForUser data) {
                    if (data != null) {
                        // Stored before refreshSpinner so the new PoolAdapter can read the user's
                        // teams.
                        competitionData = data;
                        refreshSpinner(activity);
                    }

                    doneRefreshing();
                }

                @Override
                public void error() {
                    doneRefreshing();
                }
            });
        }
    }

    /**
     * Provides the spinner rows, one per pool, each opening a RankingFragment for that pool; with
     * no pools it shows one placeholder row. The list is filled on the UI thread after
     * construction, partly through asynchronous loads.
     */
    class PoolAdapter extends BaseAdapter {

        private List<Pool> pools = new ArrayList<>();
        private Map<Pool, Team> teamsByPool = new HashMap<>();
        /**
         * Counts the team loads still running; the merged list is announced when it reaches zero.
         */
        private int pendingLoads = 0;

        public PoolAdapter() {
            final Activity activity = getActivity();

            // Without an activity or any source of pools the adapter stays empty and shows only
            // the placeholder row.
            if (activity == null || (pool == null && team == null && competitionData == null)) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pools.clear();
                    teamsByPool.clear();

                    if (pool != null) {
                        pools.add(pool);
                        notifyDataSetChanged();
                    } else {
                        // Announces the cleared list first, so old rows vanish while the team data
                        // loads.
                        notifyDataSetChanged();

                        final List<Team> teams = new ArrayList<>();

                        synchronized (PoolAdapter.this) {
                            if (team != null) {
                                teams.add(team);
                            } else {
                                teams.addAll(competitionData.getTeams());
                            }

                            // Set to the full count before any load starts, so an early callback
                            // can't reach zero too soon; e.g. three teams give 3, and two results
                            // plus one error bring it to 0. With no teams it stays 0, loadFinished
                            // never runs and only the placeholder row is shown.
                            pendingLoads = teams.size();
                        }

                        // Pools from every team are merged into one list. A failed load still counts
                        // down pendingLoads, so the pools of the other teams are shown.
                        for (final Team t : teams) {
                            // Passes fromCache as true, unlike refreshImpl, which passes its own
                            // flag; each callback moves to the UI thread, so pools is only changed
                            // there.
                            Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, true, false, new Async.CacheListener() {
                                @Override
                                public void done(Object object) {
                                    onTeamLoaded((CompetitionDataForTeam) object);
                                }

                                public void onTeamLoaded(final CompetitionDataForTeam data) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The list is kept in Pool's natural order, and a
                                            // pool two teams play in is listed once.
                                            // teamsByPool records the team whose data listed each
                                            // pool.
                                            for (Pool p : data.getPools()) {
                                                if (!pools.contains(p)) pools.add(p);
                                                Collections.sort(pools);
                                                teamsByPool.put(p, t);
                                            }

                                            loadFinished();
                                        }
                                    });
                                }

                                @Override
                                public void error() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadFinished();
                                        }
                                    });
                                }

                            }, t);
                        }
                    }
                }
            });
        }

        private void loadFinished() {
            synchronized (PoolAdapter.this) {
                // Every load ends here once, from done or from error.
                pendingLoads--;

                if (pendingLoads == 0) {
                    notifyDataSetChanged();

                    // The selected row keeps its position and id, so the spinner fires no
                    // selection; the listener is called here to show the current row.
                    Spinner spinner = (Spinner) findViewById(R.id.competitions);
                    if (spinner != null && spinner.getAdapter() == this && spinner.getOnItemSelectedListener() != null) {
                        int position = spinner.getSelectedItemPosition();
                        if (position >= 0 && position < getCount())
                            spinner.getOnItemSelectedListener().onItemSelected(spinner, spinner.getSelectedView(), position, getItemId(position));
                    }
                }
            }
        }

        @Override
        public Object getItem(int position) {
            // Called by the selection listener, so every selection creates a new fragment.
            return getFragment(position);
        }

        public Fragment getFragment(int position) {
            if (pools.size() == 0) {
                // With no pools the only row is the placeholder at position 0, which opens an
                // ErrorFragment.
                return new ErrorFragment();
            }

            RankingFragment fragment = new RankingFragment();

            Bundle args = new Bundle();
            // RankingFragment.setArguments parses this bundle back into its pool.
            args.putAll(pools.get(position).asBundle());
            fragment.setArguments(args);

            fragments.put(position, fragment);

            return fragment;
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0, which is why a changed list doesn't count as a new selection.
            return 0;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PoolViewHolder holder;

            if (convertView == null) {
                // A new holder wraps either a fresh row or the recycled convertView.
                holder = new PoolViewHolder(parent);
            } else {
                holder = new PoolViewHolder(convertView);
            }

            // Only reached at position 0 with an empty list, since getCount is then 1.
            if (position >= pools.size()) {
                holder.fillWithEmptyPools();
            } else {
                holder.fillWith(RankingParentFragment.this, pools.get(position));
            }

            return holder.itemView;
        }

        @Override
        public int getCount() {
            // At least one row, e.g. 0 pools give 1 row and 4 pools give 4.
            return Math.max(pools.size(), 1);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

            // Each RankingFragment created so far reloads its table; errors from a fragment that
            // can't redraw are ignored, so the spinner update still completes.
            try {
                for (int i = 0; i < fragments.size(); i++) {
                    fragments.valueAt(i).updateUI();
                }
            } catch (Exception ignored) {

            }
        }

    }

}
