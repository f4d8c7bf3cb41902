/*
 * Groups the Matches of a results message by round in matchesPerRound, where index i holds round
 * i+1. It offers filtered per-round views for a user or a team, counts for list sizing, and a
 * recent-form score. With a null filter, the view methods return the internal list itself, not a
 * copy.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a List of Rounds.  Each Round stores a List of Matches.
 */
public class MatchResults implements Serializable {
    
    protected List<List<Match>> matchesPerRound;
    
    public MatchResults() {
        matchesPerRound = new ArrayList<List<Match>>();
    }
    
    protected void loadFromMessage(String unionId, Message resultsMessage) {
        // A null or empty message leaves the existing rounds untouched.
        if (resultsMessage == null || resultsMessage.getElements() == null || resultsMessage.getElements().size() == 0)
            return;
        for (Message matchGroupMessage : resultsMessage.getElements()) {
            // A missing RoundNo means round 1, and values below 1 are clamped to 1. A non-numeric
            // value throws.
            int round = Math.max(matchGroupMessage.getProperty("RoundNo") != null ? Integer.parseInt(matchGroupMessage.getProperty("RoundNo").getValue()) : 1, 1);
            // Grows the list up to the round, leaving empty lists for skipped rounds. For example,
            // round "3" with two rounds present adds one list, and the match goes to index 2.
            while (round > matchesPerRound.size()) {
                matchesPerRound.add(new ArrayList<Match>());
            }
            matchesPerRound.get(round-1).add(new Match(unionId, matchGroupMessage));
        }
    }

    public List<Match> allMatches() {
        List<Match> result = new ArrayList<Match>();
        for (List<Match> round : matchesPerRound)
            result.addAll(round);
        return result;
    }

    public List<List<Match>> getMatchesPerRoundForUser(CompetitionDataForUser competitionDataForUser) {
        List<List<Match>> matchesToShow;

        // The internal list is returned, so the caller's changes reach this object.
        if (competitionDataForUser == null)
        {
            matchesToShow = matchesPerRound;
        }
        else
        {
            matchesToShow = new ArrayList<List<Match>>();
            for (List<Match> matches : matchesPerRound)
            {
                // This local variable hides the field of the same name. Only the filtered copy is
                // filled here.
                List<Match> matchesPerRound = new ArrayList<Match>();
                for (Match match : matches)
                {
                    // Keeps a match when either team id belongs to the user.
                    if (competitionDataForUser.isOwnTeam(match.getHomeTeam().getTeamId()) || competitionDataForUser.isOwnTeam(match.getAwayTeam().getTeamId()))
                        matchesPerRound.add(match);
                }
                // Rounds left empty are dropped, so index i no longer has to mean round i+1.
                if (matchesPerRound.size() > 0)
                    matchesToShow.add(matchesPerRound);
            }
        }

        return matchesToShow;
    }
    
    public List<List<Match>> getMatchesPerRoundForTeam (Team team) {
        List<List<Match>> matchesToShow;

        if (team == null)
        {
            matchesToShow = matchesPerRound;
        }
        else
        {
            matchesToShow = new ArrayList<List<Match>>();
            for (List<Match> matches : matchesPerRound)
            {
                List<Match> matchesPerRound = new ArrayList<Match>();
                for (Match match : matches)
                {
                    // Same filtering by team, using Match.isOwnMatch.
                    if (match.isOwnMatch(team))
                        matchesPerRound.add(match);
                }
                if (matchesPerRound.size() > 0)
                    matchesToShow.add(matchesPerRound);
            }
        }

        return matchesToShow;
    }

    /**
     * Passing null counts every match, because isOwnMatch(null) is true.
     */
    public int totalMatches(Team team) {
        int size = 0;
        for (List<Match> roundMatches : matchesPerRound) {
            for (Match m : roundMatches) {
                if (m.isOwnMatch(team))
                    size++;
            }
        }
        return size;
    }

    public int size(Team team) {
        int size = 0;
        for (int i = matchesPerRound.size() - 1; i >= 0; i--) {
            // Each round adds one, plus one for each own match. In the Wedstrijdzaken app a round
            // counts only if it has an own match. For example, with two rounds and one own match
            // in round 1, the count is 2 there and 3 otherwise.
            if (!Util.isWedstrijdzakenApp() || hasOwnMatch(matchesPerRound.get(i), team))
                size++;
            for (Match m : matchesPerRound.get(i)) {
                if (m.isOwnMatch(team))
                    size++;
            }
        }
        return size;
    }

    private boolean hasOwnMatch(List<Match> roundMatches, Team t) {
        for (Match m : roundMatches) {
            if (m.isOwnMatch(t))
                    return true;
        }
        return false;
    }
    
    /**
     * Walks the rounds from last to first, skips matches that are not final, and records the goal
     * difference from the team's side.
     */
    private List<Integer> recentScoreDifferences(int teamId, int maxMatches) {
        List<Integer> scoreDifferences = new ArrayList<Integer>();
        for (int i=matchesPerRound.size()-1; i>= 0; i--) {
            List<Match> roundMatches = matchesPerRound.get(i);
            for (Match match : roundMatches) {
                if (!match.isFinal()) {
                    continue;
                }
                if (match.getHomeTeam().getTeamId() == teamId) {
                    scoreDifferences.add(match.getHomeTeamScore() - match.getAwayTeamScore());
                } else if (match.getAwayTeam().getTeamId() == teamId) {
                    scoreDifferences.add(match.getAwayTeamScore() - match.getHomeTeamScore());
                }
                // Stops as soon as maxMatches differences are collected, so the newest rounds win.
                if (scoreDifferences.size() >= maxMatches)
                    return scoreDifferences;
            }
        }
        return scoreDifferences;
    }

    /**
     * A win scores 2 and a draw 1. For example, differences [3, 0, -1] give 3.
     */
    public int getLastNMatchesScore (int teamId, int n) {
        List<Integer> scoreDifferences = recentScoreDifferences(teamId, n);
        int score = 0;
        for (int diff : scoreDifferences) {
            if (diff == 0)
                score++;
            else if (diff > 0)
                score += 2;
        }
        return score;
    }

}
