/*
 * Binds rows of a ranking table. fillWith fills one team's position, name, logo and statistics,
 * highlights every cell when asked, and opens the team screen on tap. fillHeader reuses the same
 * row layout as the column header, with short column titles and the position, name and logo left
 * blank. Both methods show the extra statistic columns only for the extended view type, so header
 * and team rows line up column by column.
 */
package com.priverix.sportlinked.viewholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.model.Ranking;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.util.Util;

public class RankingViewHolder extends RecyclerView.ViewHolder {

    /**
     * The caller chooses the row layout. Every id used by fillWith and fillHeader must exist in
     * it.
     */
    public RankingViewHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }
    public RankingViewHolder(ViewGroup parent) {
        // The default layout is the standard ranking table row.
        this(parent, R.layout.table_row_ranking);
    }

    public void fillWith(final Fragment fragment, final Ranking.RankingItem rankingItem, int detailLayoutType, boolean force) {
        ((TextView) itemView.findViewById(R.id.position)).setText(String.valueOf(rankingItem.getPosition()));
        // The force flag applies the same highlight to every cell, so the whole row is marked or
        // plain.
        Util.highlight(force, (TextView) itemView.findViewById(R.id.position), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.ranking_team_name)).setText(rankingItem.getTeam().getTeamName());
        Util.highlight(force, (TextView) itemView.findViewById(R.id.ranking_team_name), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.nr_matches)).setText(String.valueOf(rankingItem.getNrMatches()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.nr_matches), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.nr_points)).setText(String.valueOf(rankingItem.getPoints()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.nr_points), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.goal_difference)).setText((rankingItem.getGoalDifference() > 0 ? "+" : "") + String.valueOf(rankingItem.getGoalDifference()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.goal_difference), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.nr_wins)).setText(String.valueOf(rankingItem.getNrWin()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.nr_wins), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.nr_losses)).setText(String.valueOf(rankingItem.getNrLoss()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.nr_losses), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.nr_draws)).setText(String.valueOf(rankingItem.getNrDraw()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.nr_draws), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.goals)).setText(String.valueOf(rankingItem.getGoals()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.goals), fragment.getResources());

        ((TextView) itemView.findViewById(R.id.goals_against)).setText(String.valueOf(rankingItem.getGoalsAgainst()));
        Util.highlight(force, (TextView) itemView.findViewById(R.id.goals_against), fragment.getResources());

        // the detail columns are only shown for layout type 1
        itemView.findViewById(R.id.goal_difference).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        // These visibilities are set in both directions on every bind, so a recycled row does not
        // keep the layout of another view type.
        itemView.findViewById(R.id.nr_wins).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.nr_draws).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.nr_losses).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.goals).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.goals_against).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);

        // A tap opens TeamFragment with the ranked team's bundle as its arguments.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragmentToOpen = new TeamFragment();
                Bundle args = new Bundle();
                args.putAll(rankingItem.getTeam().asBundle());
                fragmentToOpen.setArguments(args);

                // Walks up from the host fragment to the nearest AnalyticsFragment, which opens
                // the team screen. The chain must contain one.
                Fragment parent = fragment;
                while (!(parent instanceof AnalyticsFragment)) {
                    parent = parent.getParentFragment();
                }
                ((AnalyticsFragment) parent).openFragment(fragmentToOpen);
            }
        });

        // The logo is loaded through the team itself, with the last flag false.
        rankingItem.getTeam().fillImageView(fragment.getActivity(),(ImageView) itemView.findViewById(R.id.club_logo),false);

    }

    /**
     * Turns the row into a column header. No click listener is set and no highlight is applied
     * here.
     */
    public void fillHeader(Fragment fragment, int detailLayoutType) {
        ((TextView) itemView.findViewById(R.id.position)).setText("");
        ((TextView) itemView.findViewById(R.id.ranking_team_name)).setText("");
        // INVISIBLE rather than GONE keeps the logo's space, so the header columns stay aligned
        // with the team rows.
        itemView.findViewById(R.id.club_logo).setVisibility(View.INVISIBLE);
        ((TextView) itemView.findViewById(R.id.nr_matches)).setText(fragment.getString(R.string.nr_matches_short));
        ((TextView) itemView.findViewById(R.id.nr_points)).setText(fragment.getString(R.string.nr_points_short));
        ((TextView) itemView.findViewById(R.id.goal_difference)).setText(fragment.getString(R.string.goal_difference_short));
        ((ImageView) itemView.findViewById(R.id.club_logo)).setImageBitmap(null);
        ((TextView) itemView.findViewById(R.id.goals)).setText(fragment.getString(R.string.goals_short));
        ((TextView) itemView.findViewById(R.id.goals_against)).setText(fragment.getString(R.string.goals_against_short));
        ((TextView) itemView.findViewById(R.id.nr_wins)).setText(fragment.getString(R.string.nr_wins_short));
        ((TextView) itemView.findViewById(R.id.nr_draws)).setText(fragment.getString(R.string.nr_draws_short));
        ((TextView) itemView.findViewById(R.id.nr_losses)).setText(fragment.getString(R.string.nr_losses_short));

        // The same view-type test as in fillWith, so header and data rows show the same columns.
        itemView.findViewById(R.id.goal_difference).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.nr_wins).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.nr_draws).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.nr_losses).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.goals).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        itemView.findViewById(R.id.goals_against).setVisibility(detailLayoutType == Ranking.VIEW_EXTENDED ? View.VISIBLE : View.GONE);

    }
}
