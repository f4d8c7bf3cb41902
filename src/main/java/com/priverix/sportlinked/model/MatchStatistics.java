/*
 * Season win, loss and draw counts, split into home and away, plus server percentages, all parsed
 * from one message. Every field is parsed on its own and falls back to 0. The getSeason methods
 * compute their own truncated percentages from the counts instead of using the server percentages.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class MatchStatistics {
    private int homeWins;
    private int homeLosses;
    private int homeEqual;
    private int awayWins;
    private int awayLosses;
    private int awayEqual;
    private int wonPercentage;
    private int homeWonPercentage;
    private int awayWonPercentage;
	
	public MatchStatistics (Message mathchMessage) {
        // Each property has its own try, so a missing property or a bad number zeroes only that
        // field.
        try {
            homeWins = Integer.parseInt(mathchMessage.getProperty("HomeWins").getValue());
        } catch (Exception e) {
            homeWins = 0;
        }
        try {
            awayWins = Integer.parseInt(mathchMessage.getProperty("AwayWins").getValue());
        } catch (Exception e) {
            awayWins = 0;
        }
        try {
            homeLosses = Integer.parseInt(mathchMessage.getProperty("HomeLosses").getValue());
        } catch (Exception e) {
            homeLosses = 0;
        }
        try {
            awayLosses = Integer.parseInt(mathchMessage.getProperty("AwayLosses").getValue());
        } catch (Exception e) {
            awayLosses = 0;
        }
        try {
            homeEqual = Integer.parseInt(mathchMessage.getProperty("HomeEqual").getValue());
        } catch (Exception e) {
            homeEqual = 0;
        }
        try {
            awayEqual = Integer.parseInt(mathchMessage.getProperty("AwayEqual").getValue());
        } catch (Exception e) {
            awayEqual = 0;
        }
        try {
            // The "%" sign is stripped before parsing, so "45%" becomes 45. A decimal such as
            // "45.5" fails and gives 0.
            wonPercentage = Integer.parseInt(mathchMessage.getProperty("WonPercentage").getValue().replace("%", ""));
        } catch (Exception e) {
            wonPercentage = 0;
        }
        try {
            homeWonPercentage = Integer.parseInt(mathchMessage.getProperty("HomeWonPercentage").getValue().replace("%", ""));
        } catch (Exception e) {
            homeWonPercentage = 0;
        }
        try {
            awayWonPercentage = Integer.parseInt(mathchMessage.getProperty("AwayWonPercentage").getValue().replace("%", ""));
        } catch (Exception e) {
            awayWonPercentage = 0;
        }
	}

	public int getSeasonWins() {
		// Truncates toward zero. For example, 3 + 2 wins out of 10 matches give 50, and 1 out of 3
		// gives 33, so the three season values can add up to less than 100.
		return (int) (((float)(homeWins + awayWins) / totalMatchCount()) * 100);
	}

    public int getSeasonLosses() {
        return (int) (((float)(homeLosses + awayLosses) / totalMatchCount()) * 100);
    }

    public int getSeasonDraws() {
        return (int) (((float)(homeEqual + awayEqual) / totalMatchCount()) * 100);
    }

    private float totalMatchCount() {
        float totalMatchCount = homeWins + awayWins + homeLosses + awayLosses + homeEqual + awayEqual;
        // A total of zero is replaced by 1 to avoid dividing by zero, so all three season values
        // are then 0.
        return totalMatchCount == 0 ? 1 : totalMatchCount;
    }

    public int getHomeEqual() {
        return homeEqual;
    }

    public int getAwayEqual() {
        return awayEqual;
    }

    public int getAwayLosses() {
        return awayLosses;
    }

    public int getAwayWins() {
        return awayWins;
    }

    public int getAwayWonPercentage() {
        return awayWonPercentage;
    }

    public int getHomeLosses() {
        return homeLosses;
    }

    public int getHomeWins() {
        return homeWins;
    }

    public int getHomeWonPercentage() {
        return homeWonPercentage;
    }

    public int getWonPercentage() {
        return wonPercentage;
    }
}
