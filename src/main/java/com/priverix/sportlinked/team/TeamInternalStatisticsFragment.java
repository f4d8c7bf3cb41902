/*
 * Shows the team's internal statistics tab, built on TeamStatisticsBaseFragment, which supplies
 * team, members, bindSortClick and updateTable. initUI binds each custom column header to the
 * statistic and icon for the team's union, then draws the table. refreshImpl loads the statistics
 * through the cache and redraws on the UI thread, after both success and error.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.widget.ImageView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.TeamInternalStatistics;

public class TeamInternalStatisticsFragment extends TeamStatisticsBaseFragment {
    @Override
    public int getTitle() {
        return R.string.teaminternalstatistics_allcaps;
    }

    @Override
    public void initUI() {
        super.initUI();

        // The statistic and icon for a column both depend on the team's union id, so the same
        // column id can show and sort by different values for different unions.
        for (int id : TeamInternalStatistics.CUSTOM_COLUMN_IDS) {
            bindSortClick(findViewById(id), TeamInternalStatistics.getCustomStatistic(id, team.getUnionId()));
            ((ImageView) findViewById(id)).setImageResource(TeamInternalStatistics.getCustomIconId(id, team.getUnionId()));
        }
        updateTable();
    }

    @Override
    public void refreshImpl(boolean forced, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.TeamInternalStatistics, activity, forced, false, new Async.BaseCacheListener() {
                    @Override
                    public void done(Object result) {
                        showStatistics((TeamInternalStatistics) result);
                    }

                    public void showStatistics(TeamInternalStatistics result) {
                        // members is replaced on the callback's thread before the redraw is
                        // posted; updateTable reads it inside the runnable.
                        members = result.getTeamInternalStatistics();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTable();
                                doneRefreshing();
                            }
                        });
                    }

                    @Override
                    public void error() {
                        // On error members keeps its previous rows, which are drawn again, and the
                        // refresh is still marked done.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateTable();
                                doneRefreshing();
                            }
                        });
                    }
                }, team
        );
    }
}
