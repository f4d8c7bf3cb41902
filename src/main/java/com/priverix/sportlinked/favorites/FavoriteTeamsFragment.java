/*
 * Shows the favorite teams as a vertical list in the fragment_favorites layout. setFavoriteTeams
 * copies incoming teams into the list the TeamsAdapter was built over and asks for a redraw once
 * the view exists. A scroll listener keeps a scrolling flag that each bound row receives and
 * triggers a full rebind when scrolling stops. The adapter's click listener opens a
 * FavoritesSearchFragment aimed at teams.
 */
package com.priverix.sportlinked.favorites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.ui.AddRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTeamsFragment extends AnalyticsTitleFragment {
    private List<Team> teams;
    /**
     * Set while the RecyclerView is not idle and passed to TeamViewHolder.fillWith for each row.
     */
    private boolean scrolling;

    {
        teams = new ArrayList<>();
        scrolling = false;
    }

    @Override
    public int getTitle() {
        return R.string.favorite_teams;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_favorites;
    }

    /**
     * Refills the same list instance the adapter was constructed with; calling it before the view
     * is created only stores the data, since updateUI then returns early.
     */
    public void setFavoriteTeams(List<Team> favoriteTeams) {
        teams.clear();
        teams.addAll(favoriteTeams);
        updateUI();
    }

    @Override
    public void initUI() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TeamsAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * Guarded by getRoot so a refresh arriving before the layout is inflated does not reach for a
     * missing RecyclerView.
     */
    public void updateUI() {
        if (getRoot() != null) {
            ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = true;
                } else {
                    scrolling = false;
                    updateUI();
                }
            }
        });
        super.onResume();
    }

    class TeamsAdapter extends AddRecyclerViewAdapter {
        @Override
        public long getItemId(final int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateItemViewHolder(final ViewGroup parent, int viewType) {
            return new TeamViewHolder(parent, R.layout.actions_more);
        }

        @SuppressWarnings("unchecked")
        public void bindTeam(final RecyclerView.ViewHolder holder, final Team team) {
            ((TeamViewHolder) holder).fillWith((AnalyticsAppCompatFragment) getParentFragment(), team, scrolling);
        }

        TeamsAdapter() {
            super(teams, false, new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Bundle args = new Bundle(getArguments());
                    // searchTarget 1 is the teams tab position in FavoritesFragment's pager, the
                    // same value its add menu sends from that tab.
                    args.putInt("searchTarget", 1);

                    Fragment fragment = new FavoritesSearchFragment();
                    fragment.setArguments(args);

                    openFragment(fragment);
                }
            });
        }

        @Override
        public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, Object item) {
            bindTeam(holder, (Team) item);
        }
    }
}
