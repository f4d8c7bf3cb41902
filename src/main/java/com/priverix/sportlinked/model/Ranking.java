/*
 * Holds a league table as a list of rows parsed from a server message, one RankingItem per child
 * element, in the message's order. Each row reads each number from one of two alternative property
 * names and builds the Team it describes. Rows compare by their position field. A static helper
 * fills a header row and shows the extra columns only in the extended view.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;

import java.io.Serializable;
import java.util.ArrayList;

public class Ranking extends ArrayList<Ranking.RankingItem> {

    private static final long serialVersionUID = 5150869602695714971L;

    /**
     * View types for fillRankingHeader; only VIEW_EXTENDED shows the goal, win, draw and loss
     * columns.
     */
    public static final int VIEW_SUMMARY = 0;
    public static final int VIEW_EXTENDED = 1;

    /**
     * Being an inner, non-static class, each row holds a reference to its enclosing Ranking.
     */
    public class RankingItem implements Serializable, Comparable<RankingItem> {

        private int position, points, nrMatches, goalDifference, nrWin, nrDraw, nrLoss, goals, goalsAgainst;
        private Team team;

        public RankingItem(String unionId, Message message) {
            // Position and TotalMatches have no fallback name, so a value that isn't an integer
            // makes this row, and so the whole Ranking, fail to build.
            position = Integer.parseInt(message.getProperty("Position").getValue());
            // The club id comes from ClubId when that property exists and otherwise from
            // OrganizationId; Person reads the gender from the same message.
            team = new Team(unionId, Integer.parseInt(message.getProperty("TeamId").getValue()), message.getProperty("ClubId") != null ? message.getProperty("ClubId").getValue() : message.getProperty("OrganizationId").getValue(), message.getProperty("TeamName").getValue(), message.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(message));
            nrMatches = Integer.parseInt(message.getProperty("TotalMatches").getValue());
            // Each block below tries the first property name and, on any exception from reading or
            // parsing it, reads the second name instead. If that also fails, the exception leaves
            // the constructor.
            try {
                points = Integer.parseInt(message.getProperty("Points").getValue());
            } catch (Exception e) {
                points = Integer.parseInt(message.getProperty("TotalPoints").getValue());
            }
            try {
                goalDifference = Integer.parseInt(message.getProperty("GoalDifference").getValue());
            } catch (Exception e) {
                goalDifference = Integer.parseInt(message.getProperty("GoalsDifference").getValue());
            }
            try {
                nrWin = Integer.parseInt(message.getProperty("GamesWon").getValue());
            } catch (Exception e) {
                nrWin = Integer.parseInt(message.getProperty("Won").getValue());
            }
            try {
                nrDraw = Integer.parseInt(message.getProperty("GamesDrawn").getValue());
            } catch (Exception e) {
                nrDraw = Integer.parseInt(message.getProperty("Draw").getValue());
            }
            try {
                nrLoss = Integer.parseInt(message.getProperty("GamesLost").getValue());
            } catch (Exception e) {
                nrLoss = Integer.parseInt(message.getProperty("Lost").getValue());
            }
            try {
                // Goals and goals against come from HomeGoals and AwayGoals when these are
                // present, and otherwise from GoalsFor and GoalsAgainst.
                goals = Integer.parseInt(message.getProperty("HomeGoals").getValue());
            } catch (Exception e) {
                goals = Integer.parseInt(message.getProperty("GoalsFor").getValue());
            }
            try {
                goalsAgainst = Integer.parseInt(message.getProperty("AwayGoals").getValue());
            } catch (Exception e) {
                goalsAgainst = Integer.parseInt(message.getProperty("GoalsAgainst").getValue());
            }
        }

        @Override
        public int compareTo(RankingItem another) {
            // Orders rows ascending by position: positions 3 and 5 give -2, so position 3 sorts
            // first.
            return this.position - another.position;
        }

        public int getPosition() {
            return position;
        }

        public int getPoints() {
            return points;
        }

        public int getNrMatches() {
            return nrMatches;
        }

        public int getGoalDifference() {
            return goalDifference;
        }

        public int getNrDraw() {
            return nrDraw;
        }

        public int getNrLoss() {
            return nrLoss;
        }

        public int getNrWin() {
            return nrWin;
        }

        public int getGoals() {
            return goals;
        }

        public int getGoalsAgainst() {
            return goalsAgainst;
        }

        public Team getTeam() {
            return team;
        }
    }

    public Ranking(String unionId, Message message) {
        // A null message gives an empty ranking.
        if (message != null) {
            for (Message rankingMessage : message.getElements()) {
                add(new RankingItem(unionId, rankingMessage));
            }
        }
    }

    /**
     * Returns the 1-based index in list order, which follows the message's element order rather
     * than the position field; a team in the third element gives 3.
     */
    public int getPositionOf(int teamId) {
        for (int i = 0; i < size(); i++) {
            if (get(i).team.getTeamId() == teamId) {
                return i + 1;
            }
        }
        return 1;
    }

    /**
     * Fills a header row by blanking the position and team name, hiding the logo and clearing its
     * bitmap, and putting short labels in the stat columns.
     */
    public static void fillRankingHeader(Activity a, View row, int viewType) {
        ((TextView)row.findViewById(R.id.position)).setText("");
        ((TextView)row.findViewById(R.id.ranking_team_name)).setText("");
        // INVISIBLE still reserves the logo's space in the layout.
        row.findViewById(R.id.club_logo).setVisibility(View.INVISIBLE);
        ((TextView) row.findViewById(R.id.nr_matches)).setText(a.getString(R.string.nr_matches_short));
        ((TextView) row.findViewById(R.id.nr_points)).setText(a.getString(R.string.nr_points_short));
        ((TextView) row.findViewById(R.id.goal_difference)).setText(a.getString(R.string.goal_difference_short));
        ((ImageView)row.findViewById(R.id.club_logo)).setImageBitmap(null);
        ((TextView) row.findViewById(R.id.goals)).setText(a.getString(R.string.goals_short));
        ((TextView) row.findViewById(R.id.goals_against)).setText(a.getString(R.string.goals_against_short));
        ((TextView) row.findViewById(R.id.nr_wins)).setText(a.getString(R.string.nr_wins_short));
        ((TextView) row.findViewById(R.id.nr_draws)).setText(a.getString(R.string.nr_draws_short));
        ((TextView) row.findViewById(R.id.nr_losses)).setText(a.getString(R.string.nr_losses_short));
        // Any viewType other than VIEW_EXTENDED, VIEW_SUMMARY included, hides these six columns
        // with GONE, which frees their space. Matches and points keep whatever visibility they
        // already had.
        row.findViewById(R.id.goal_difference).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.nr_wins).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.nr_draws).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.nr_losses).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.goals).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.goals_against).setVisibility(viewType == VIEW_EXTENDED ? View.VISIBLE : View.GONE);
    }
}
