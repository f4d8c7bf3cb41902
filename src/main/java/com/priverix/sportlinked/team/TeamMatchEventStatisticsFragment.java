/*
 * Shows the team's match event statistics tab. It works like the internal statistics tab, but
 * keeps the whole loaded result, so an options menu can switch the table between the totals and a
 * single pool. initUI also reads two display flags from the "GLOBAL" preferences. configureMenu
 * reads statistics, so it relies on a load that has finished.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.TeamMatchEventStatistics;

public class TeamMatchEventStatisticsFragment extends TeamStatisticsBaseFragment {
    /**
     * Holds the last successful load and stays null until then; an error keeps the previous value.
     */
    private TeamMatchEventStatistics statistics;

    @Override
    public int getTitle() {
        return R.string.team_statistics_allcaps;
    }

    @Override
    public void initUI() {
        super.initUI();

        for (int id : TeamMatchEventStatistics.CUSTOM_COLUMN_IDS) {
            bindSortClick(findViewById(id), TeamMatchEventStatistics.getCustomStatistic(id, team.getUnionId()));
            ((ImageView) findViewById(id)).setImageResource(TeamMatchEventStatistics.getCustomIconId(id, team.getUnionId()));
        }

        // The current field value is the default, so a missing preference key leaves the flag
        // unchanged.
        showNonSelection = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("teamStatisticsShowNonSelection", showNonSelection);
        showStaff = getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("teamStatisticsShowStaff", showStaff);

        updateTable();
    }

    @Override
    public void refreshImpl(boolean forced, final Activity activity) {
        Cache.getOrLoad(Cache.CacheType.TeamMatchEventStatistics, activity, forced, false, new Async.BaseCacheListener() {
                    @Override
                    public void done(Object result) {
                        showStatistics((TeamMatchEventStatistics) result);
                    }

                    public void showStatistics(TeamMatchEventStatistics result) {
                        statistics = result;
                        // A fresh load always shows the totals, which matches the Total item being
                        // checked at first.
                        members = statistics.getTotal();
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

    @Override
    void configureMenu(final Menu menu) {
        // Every added item uses id 1234, so items are told apart by their click listeners, not by
        // id.
        final MenuItem totalItem = menu.add(Menu.NONE, 1234, 1, R.string.total);
        totalItem.setCheckable(true);
        totalItem.setChecked(true);
        totalItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clears the check on every item from index 2 onward, then checks the tapped one,
                // so these items act as a single choice; items at index 0 and 1 are not touched.
                for (int i = 2; i < menu.size(); i++) {
                    menu.getItem(i).setChecked(false);
                }
                item.setChecked(true);

                members = statistics.getTotal();
                updateTable();
                return true;
            }
        });

        // Adds one checkable item per pool, labelled with its competition kind name; a tap shows
        // only that pool's rows.
        for (final Pool pool : statistics.getPools()) {
            MenuItem poolItem = menu.add(Menu.NONE, 1234, 1, pool.getCompetitionKindName(getActivity()));
            poolItem.setCheckable(true);
            poolItem.setChecked(false);
            poolItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    for (int i = 2; i < menu.size(); i++) {
                        menu.getItem(i).setChecked(false);
                    }
                    item.setChecked(true);
                    members = statistics.getTeamForPool(pool);
                    updateTable();
                    return true;
                }
            });
        }
    }
}
