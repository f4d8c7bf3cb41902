/*
 * Sub-page listing the teams of a person, with per-person statistics for each team. A refresh
 * loads the person's competition data through the cache, then on the UI thread stores it in the
 * data field and notifies the list adapter, which reads the team list from that field. Until the
 * first load completes the list has no rows and the loading view stays visible.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

public class PersonTeamsFragment extends RefreshableSubFragment {

    /**
     * Loaded competition data of the person; null until the first load, and written only on the UI
     * thread so the adapter does not see it change during layout.
     */
    private CompetitionDataForUser data;
    private Person person;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        person = Person.fromBundle(arguments);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_person_teams;
    }

    @Override
    public String[] refreshFor() {
        return new String[]{"FINALIZE"};
    }

    @Override
    public int getTitle() {
        return R.string.teams_allcaps;
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TeamsAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        super.initUI();
    }

    @Override
    public void refreshImpl(boolean forceRefresh, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, forceRefresh, false, new Async.CacheListener() {
            @Override
            public void done(Object data) {
                CompetitionDataForUser user = (CompetitionDataForUser) data;
                onUserLoaded(user);
            }

            @Override
            public void error() {
                doneRefreshing();
            }

            public void onUserLoaded(final CompetitionDataForUser user) {
                // The refresh is marked done before the data reaches the list; showing the data is
                // posted to the UI thread.
                doneRefreshing();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Storing the data and notifying in the same runnable keeps getItemCount
                        // and onBindViewHolder reading the same team list.
                        PersonTeamsFragment.this.data = user;
                        showTeams();
                    }
                });
            }
        }, person);
    }

    private void showTeams() {
        // Hides the loading view and makes the list rebind every row from data.
        findViewById(R.id.loading).setVisibility(View.GONE);
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    class TeamsAdapter extends RecyclerView.Adapter {

        private TeamsAdapter() {
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTeam((TeamViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTeamViewHolder(parent, viewType);
        }


        public TeamViewHolder createTeamViewHolder(ViewGroup parent, int viewType) {
            return new TeamViewHolder(R.layout.list_item_team_with_pools, parent);
        }

        /**
         * Binds the team at the same position in the team list of data; position stays below
         * getItemCount, so the index is in range.
         */
        public void bindTeam(TeamViewHolder holder, final int position) {
            ((TeamViewHolder) holder).fillWithPersonStatistics(PersonTeamsFragment.this, data.getTeams().get(position), person, false);
        }

        @Override
        public int getItemCount() {
            // Zero rows while data is null, so binding never reads missing data; otherwise one row
            // per team, so 3 teams give 3 rows.
            return data == null ? 0 : data.getTeams().size();
        }

    }

}
