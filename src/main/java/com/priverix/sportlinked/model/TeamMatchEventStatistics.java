/*
 * Holds a team's match event statistics as one total Team plus one Team per pool. Each of these is
 * built from the owner Team and filled from a Person message. Static helpers map the five custom
 * columns to statistic keys and to icons that differ by union. Pools are keys of a HashMap, so
 * getPools returns them in no fixed order.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TeamMatchEventStatistics implements Cacheable, Serializable {

    public static final int[] CUSTOM_COLUMN_IDS = new int[]{
            R.id.custom_column_0,
            R.id.custom_column_1,
            R.id.custom_column_2,
            R.id.custom_column_3,
            R.id.custom_column_4
    };

    /**
     * Columns 0 to 4 map to Statistic1 to Statistic5; any other id gives "Unknown".
     */
    public static String getCustomStatistic(int columnId, String unionId) {
        String customStatistic = "Unknown";
        switch (columnId) {
            case R.id.custom_column_0:
                customStatistic = "Statistic1";
                break;
            case R.id.custom_column_1:
                customStatistic = "Statistic2";
                break;
            case R.id.custom_column_2:
                customStatistic = "Statistic3";
                break;
            case R.id.custom_column_3:
                customStatistic = "Statistic4";
                break;
            case R.id.custom_column_4:
                customStatistic = "Statistic5";
                break;
        }
        return customStatistic;
    }

    public static int getCustomIconId(int columnId, String unionId) {
        // Starts from the percentage icon, which the KNBSB branches of columns 2 and 4 leave in
        // place. An id outside the five columns gets the empty drawable instead.
        int customIcon = R.drawable.stats_percentage;
        switch (columnId) {
            case R.id.custom_column_0:
                customIcon = R.drawable.stats_matches;
                break;
            case R.id.custom_column_1:
                // The union checks run in order and the first match wins, so NBB takes precedence
                // over KNBSB, and KNBSB over NHV and KNZB.
                if (Util.isNBB(unionId)) {
                    customIcon = R.drawable.stats_goals_nbb_ft;
                } else if (Util.isKNBSB(unionId)) {
                    customIcon = R.drawable.stats_thumbs_up;
                } else {
                    customIcon = R.drawable.stats_goals;
                }
                break;
            case R.id.custom_column_2:
                if (Util.isNBB(unionId)) {
                    customIcon = R.drawable.stats_goals_nbb_fg;
                } else if (Util.isKNBSB(unionId)) {
                    //keeps the percentage icon
                } else {
                    customIcon = R.drawable.stats_ratio;
                }
                break;
            case R.id.custom_column_3:
                if (Util.isNBB(unionId)) {
                    customIcon = R.drawable.stats_goals_nbb_3p;
                } else if (Util.isKNBSB(unionId)) {
                    customIcon = R.drawable.stats_thumbs_down;
                } else if (Util.isNHV(unionId)) {
                    customIcon = R.drawable.stats_two_minutes;
                } else if (Util.isKNZB(unionId)) {
                    customIcon = R.drawable.stats_fault;
                } else {
                    customIcon = R.drawable.stats_yellow;
                }
                break;
            case R.id.custom_column_4:
                if (Util.isNBB(unionId)) {
                    customIcon = R.drawable.stats_ratio_nbb;
                } else if (Util.isKNBSB(unionId)) {
                    //keeps the percentage icon
                } else if (Util.isKNZB(unionId)) {
                    customIcon = R.drawable.stats_flag_negative_color;
                } else {
                    customIcon = R.drawable.stats_red;
                }
                break;
            default:
                customIcon = R.drawable.empty;
        }
        return customIcon;
    }

    /**
     * Pool keys are looked up through Pool's equals and hashCode.
     */
    private Map<Pool, Team> teamsByPool;
    private Team total;

    public TeamMatchEventStatistics() {
        // The map starts empty, so getPools returns an empty list and getTeamForPool returns null
        // until a load finds pools.
        teamsByPool = new HashMap<Pool, Team>();
    }

    public Team getTeamForPool(Pool pool) {
        // Scans a copy of the keys for one equal to pool and looks up the team with that key;
        // returns null when none matches.
        for (Pool p : getPools()) {
            if (p.equals(pool)) {
                return teamsByPool.get(p);
            }
        }
        return null;
    }

    public List<Pool> getPools() {
        List<Pool> pools = new ArrayList<Pool>();
        pools.addAll(teamsByPool.keySet());
        return pools;
    }

    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context c, boolean resume) {
        // The total is created on every load, even when no statistics message exists. The owner
        // must be a Team, or the cast throws ClassCastException.
        total = new Team((Team) owner);
        Message statisticsMessage = navajo.getMessage("MatchEventStatistics/Person");
        // Pool entries are read only when the Person message is present.
        if (statisticsMessage != null) {
            total.loadFromStatisticsMessage(statisticsMessage);
            if (navajo.getMessage("MatchEventStatistics/Pool") != null) {
                for (Message m : navajo.getMessage("MatchEventStatistics/Pool").getElements()) {
                    // Each pool is keyed by the owner's union id and by the message's pool id,
                    // names and competition kind.
                    Pool pool = new Pool(
                            ((Team) owner).getUnionId(),
                            Integer.parseInt(m.getProperty("PoolId").getValue()),
                            m.getProperty("PoolName").getValue(),
                            m.getProperty("ClassName").getValue(),
                            0,
                            m.getProperty("CompetitionKind").getValue());
                    Team team = new Team((Team) owner);
                    team.loadFromStatisticsMessage(m.getMessage("Person"));
                    // teamsByPool is not cleared first, so loading again adds to the earlier
                    // pools, and an equal pool replaces the earlier entry.
                    teamsByPool.put(pool, team);
                }
            }
        }
    }

    public Team getTotal() {
        return total;
    }
}
