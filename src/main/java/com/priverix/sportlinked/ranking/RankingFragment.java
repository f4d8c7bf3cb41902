/*
 * Shows the ranking table of one pool, with an ad slot when ads are enabled. The pool comes from
 * the arguments. updateUI() loads that pool's competition data through Cache and hands it to
 * updateUI(data), which rebuilds the table rows on the UI thread. It must sit inside a
 * RankingParentFragment, which supplies the own team and re-runs updateUI() when the detail mode
 * or the pool list changes.
 */
package com.priverix.sportlinked.ranking;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForPool;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Ranking;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.priverix.sportlinked.viewholder.RankingViewHolder;

public class RankingFragment extends AnalyticsFragment {

    private Pool pool;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Parsed here, so the pool is known before initUI or updateUI run.
        pool = Pool.fromBundle(args);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_ranking;
    }

    @Override
    public void initUI() {
        if (Util.isAdsEnabled()) {
            final ViewGroup ad = (ViewGroup) findViewById(R.id.ad);

            // A visible slot was filled before; initUI then ends here without calling updateUI,
            // and the table is redrawn by the parent's updateUI calls.
            if (ad.getVisibility() == View.VISIBLE) {
                return;
            }

            ad.setVisibility(View.VISIBLE);
            ad.removeAllViews();

            final AdViewHolder holder = new AdViewHolder(ad);
            holder.fillWith(this, new Ad("stand"), false);
            ad.addView(holder.itemView);
        }

        updateUI();
    }

    public void updateUI() {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final Async.BaseCacheListener listener = new Async.BaseCacheListener() {
            @Override
            public void done(Object object) {
                onPoolLoaded((CompetitionDataForPool) object);
            }

            public void onPoolLoaded(final CompetitionDataForPool data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RankingFragment.this.updateUI(data);
                    }
                });
            }
        };

        // Without a pool, or with pool id 0, nothing is loaded and the table is left as it is.
        if (pool == null || pool.getPoolId() == 0) {
            return;
        }

        // The listener moves the result onto the UI thread before updateUI(data) runs.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, true, false, listener, pool);
    }

    public void updateUI(final CompetitionDataForPool data) {
        final Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        final Ranking ranking = data.getRanking();
        final LayoutInflater inflater = LayoutInflater.from(activity);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TableLayout table = (TableLayout) findViewById(R.id.ranking_table);
                findViewById(R.id.loading).setVisibility(View.GONE);
                findViewById(R.id.no_results).setVisibility(View.GONE);

                if (ranking.size() == 0) {
                    findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                    return;
                }

                // Keeps the table's first child and drops the rest, so repeated calls rebuild the
                // rows rather than append to them.
                table.removeViews(1, table.getChildCount() - 1);

                // Read from the GLOBAL preferences the parent's switch writes: 0 by default, 1
                // when details are on.
                int mode = activity.getSharedPreferences("GLOBAL", Activity.MODE_PRIVATE).getInt("rankingMode", 0);

                RankingViewHolder header = new RankingViewHolder(table, R.layout.table_row_ranking_header);
                header.fillHeader(RankingFragment.this, mode);
                table.addView(header.itemView);

                // After the header, each team gets a separator followed by its row.
                for (Ranking.RankingItem rankingItem : ranking) {
                    table.addView(inflater.inflate(R.layout.separator, table, false));

                    boolean ownteam = false;

                    // The own team is the parent's team when one was given; otherwise it is any
                    // team the user's competition data reports by id, and false while that data
                    // isn't loaded.
                    if (((RankingParentFragment) getParentFragment()).getTeam() != null) {
                        ownteam = rankingItem.getTeam().equals(((RankingParentFragment) getParentFragment()).getTeam());
                    } else {
                        ownteam = ((RankingParentFragment) getParentFragment()).getCompetitionDataForUser() != null && ((RankingParentFragment) getParentFragment()).getCompetitionDataForUser().isOwnTeam(rankingItem.getTeam().getTeamId());
                    }

                    RankingViewHolder holder = new RankingViewHolder(table);
                    holder.fillWith(RankingFragment.this, rankingItem, mode, ownteam);
                    table.addView(holder.itemView);
                }
            }
        });
    }

}
