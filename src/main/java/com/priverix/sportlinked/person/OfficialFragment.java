/*
 * Shows a person's record as an official: a union or club title, the number of matches officiated,
 * counts of wins, draws and losses, and a pie chart of those three counts. The person comes from
 * the arguments bundle. refreshImpl asks Cache for that person's CompetitionDataForUser and, once
 * the data is ready, fills the views on the UI thread.
 */
package com.priverix.sportlinked.person;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.PieChart;

import java.util.ArrayList;
import java.util.List;

public class OfficialFragment extends RefreshableSubFragment {
    private Person person;

    /**
     * The person is read here, so the arguments must be set before refreshImpl runs, because
     * refreshImpl passes this field to the cache.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        person = Person.fromBundle(args);
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_official;
    }

    @Override
    public int getTitle() {
        return R.string.official_allcaps;
    }

    @Override
    public void refreshImpl(boolean cacheOnly, final Activity activity) {
        // On success the data goes to showData, which moves to the UI thread before touching
        // views. On error the refresh just ends and the views keep what they already showed.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, cacheOnly, false, new Async.CacheListener() {
            @Override
            public void done(Object order) {
                showData((CompetitionDataForUser) order);
            }

            @Override
            public void error() {
                doneRefreshing();
            }

            public void showData(final CompetitionDataForUser competitionDataForUser) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI(activity, competitionDataForUser);
                        doneRefreshing();
                    }
                });
            }

        }, person);
    }

    @Override
    public void initUI() {
        refresh(true);
    }

    public void updateUI(Activity activity, CompetitionDataForUser competitionData) {
        ((TextView) findViewById(R.id.title)).setText(competitionData.isUnionOfficial() ? R.string.union_official : R.string.club_official);
        // The union official image with zero padding is applied only in the isVoetbalnlApp build
        // and only for union officials; every other case keeps the layout's image.
        if(Util.isVoetbalnlApp() && competitionData.isUnionOfficial()) {
            ((ImageView)findViewById(R.id.official_image)).setImageResource(R.drawable.union_official);
            ((ImageView)findViewById(R.id.official_image)).setPadding(0, 0, 0, 0);
        }
        ((TextView) findViewById(R.id.total_matches)).setText(String.valueOf(competitionData.getOfficialMatches().allMatches().size()));
        ((TextView) findViewById(R.id.wins)).setText(String.valueOf(countWins(competitionData)));
        ((TextView) findViewById(R.id.draws)).setText(String.valueOf(countDraws(competitionData)));
        ((TextView) findViewById(R.id.losses)).setText(String.valueOf(countLosses(competitionData)));

        // The order wins, draws, losses fixes the order of the values handed to PieChart.create.
        List<Integer> values = new ArrayList<>();
        values.add(countWins(competitionData));
        values.add(countDraws(competitionData));
        values.add(countLosses(competitionData));

        PieChart pieChart = PieChart.create(activity.getResources(), values, 4, 16);
        findViewById(R.id.piechart).setBackgroundDrawable(pieChart);
    }

    /**
     * Counts matches the home side won by score, not matches won by the person. A 2-1 result
     * counts; 1-2 and 1-1 do not.
     */
    private int countWins(CompetitionDataForUser competitionData) {
        int wins = 0;
        for (Match match : competitionData.getOfficialMatches().allMatches()) {
            if (match.getHomeTeamScore() > match.getAwayTeamScore()) {
                wins++;
            }
        }
        return wins;
    }

    /**
     * Counts matches the away side won. A pair of negative unplayed scores is equal, so such a
     * match lands in neither this count nor countWins.
     */
    private int countLosses(CompetitionDataForUser competitionData) {
        int losses = 0;
        for (Match match : competitionData.getOfficialMatches().allMatches()) {
            if (match.getAwayTeamScore() > match.getHomeTeamScore()) {
                losses++;
            }
        }
        return losses;
    }

    // Equal scores count as a draw only when a score was recorded (negative means not played).
    private int countDraws(CompetitionDataForUser competitionData) {
        int draws = 0;
        for (Match match : competitionData.getOfficialMatches().allMatches()) {
            // For example, 1-1 and 0-0 count, while -1 against -1 does not.
            if (match.getAwayTeamScore() == match.getHomeTeamScore() && match.getAwayTeamScore() >= 0) {
                draws++;
            }
        }
        return draws;
    }
}
