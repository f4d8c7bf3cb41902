/*
 * Fills a standings layout with one row per item of the home content's ranking snippet, then fills
 * each row again once the user's competition data is available so the user's own team can be
 * marked. It also shows the home content's last-synced date as weekday, day number and month. The
 * full-standings view opens a PoolRankingFragment whose arguments are the ranking pool's bundle.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.Ranking;
import com.priverix.sportlinked.ranking.PoolRankingFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.viewholder.RankingViewHolder;

public class CurrentStandingsFragment extends AnalyticsFragment {

    @Override
    public int getRootLayout() {
        return R.layout.home_item_competitiondata_standings;
    }

    @Override
    public void initUI() {
        final Activity activity = getActivity();

        Ranking rankingSnippet = HomeContent.getInstance(activity).getCompetitionDataForHome().getRankingSnippet();
        ViewGroup standingsContainer = (ViewGroup) findViewById(R.id.standings);
        // Clearing first keeps a repeated initUI from appending a second set of rows.
        standingsContainer.removeAllViews();
        for (final Ranking.RankingItem rankingItem : rankingSnippet) {
            final RankingViewHolder holder = new RankingViewHolder(standingsContainer);
            // The first fill passes false for the own-team flag so the row can be added at once,
            // before the competition data arrives.
            holder.fillWith(this, rankingItem, 0, false);

            // Each row gets its own cache request and listener; the listener closes over this
            // row's holder and item, so the later refill touches only that row.
            Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, true, false, new Async.CacheListener() {
                @Override
                public void done(Object data) {
                    CompetitionDataForUser cd = (CompetitionDataForUser) data;
                    fillStandings(cd);
                }

                public void fillStandings(final CompetitionDataForUser cd) {
                    // done may be called off the UI thread, so the refill is posted to the
                    // activity's UI thread. Any exception during the refill is ignored, leaving
                    // the first fill in place.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                holder.fillWith(CurrentStandingsFragment.this, rankingItem, 0, cd.isOwnTeam(rankingItem.getTeam().getTeamId()));
                            } catch (Exception e) {
                            }

                        }
                    });
                }

                @Override
                public void error() {
                }
            }, getUser());

            // The row is added right away; the later refill updates the same holder's view in
            // place.
            standingsContainer.addView(holder.itemView);
        }

        // The last-synced value is converted to a Unix timestamp once and reused for all three
        // date parts.
        long timestamp = DateUtil.toUnixTimestamp(HomeContent.getInstance(getActivity()).getLastSynced());
        TextView dateView = (TextView) findViewById(R.id.date);
        dateView.setText(DateUtil.getFormattedDayTextual(timestamp) + " " + DateUtil.getFormattedDayNumeric(timestamp) + " " + DateUtil.getFormattedMonth(timestamp));

        findViewById(R.id.full_standings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PoolRankingFragment fragment = new PoolRankingFragment();
                Bundle bundle = new Bundle();
                // Arguments are read from the home content when the button is clicked, not when
                // the standings are drawn.
                bundle.putAll(HomeContent.getInstance(getActivity()).getCompetitionDataForHome().getRankingPool().asBundle());
                fragment.setArguments(bundle);
                openFragment(fragment);
            }
        });
    }
}
