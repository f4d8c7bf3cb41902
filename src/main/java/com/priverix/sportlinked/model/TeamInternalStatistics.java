/*
 * Maps the custom statistic columns to statistic keys and icons, and holds a team's internal
 * statistics loaded from the TeamPersons message. Loading builds a new Team from the owner, which
 * must be a Team, and fills it from that message.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class TeamInternalStatistics implements Cacheable, Serializable {

    public static final int[] CUSTOM_COLUMN_IDS = new int[]{
            R.id.custom_column_0,
            R.id.custom_column_1,
            R.id.custom_column_2,
            R.id.custom_column_3,
            R.id.custom_column_4
    };

    /**
     * Returns a key only for columns 2 to 4, and for column 2 only when Util.isVoetbalnlApp() is
     * true. Columns 0 and 1 and unknown ids give null.
     */
    public static String getCustomStatistic(int columnId, String unionId) {
        String customStatistic = null;
        switch (columnId) {
            case R.id.custom_column_2:
                if (Util.isVoetbalnlApp())
                    customStatistic = "ManOfTheMatch";
                break;
            case R.id.custom_column_3:
                customStatistic = "Training";
                break;
            case R.id.custom_column_4:
                customStatistic = "Car";
                break;
        }
        return customStatistic;
    }

    public static int getCustomIconId(int columnId, String unionId) {
        // Columns without their own icon, including column 2 outside that app, get the empty
        // drawable.
        int customIcon = R.drawable.empty;
        switch (columnId) {
            case R.id.custom_column_2:
                if (Util.isVoetbalnlApp())
                    customIcon = R.drawable.stats_motm;
                break;
            case R.id.custom_column_3:
                customIcon = R.drawable.stats_training;
                break;
            case R.id.custom_column_4:
                customIcon = R.drawable.stats_car;
                break;
        }
        return customIcon;
    }

    private Team team;

    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context c, boolean resume) {
        Message statisticsMessage = navajo.getMessage("TeamPersons");
        // Without a TeamPersons message, team keeps its previous value, which is null on a fresh
        // object.
        if (statisticsMessage != null) {
            team = new Team((Team) owner);
            team.loadFromInternalStatisticsMessage(statisticsMessage);
        }
    }

    public Team getTeamInternalStatistics() {
        return team;
    }
}
