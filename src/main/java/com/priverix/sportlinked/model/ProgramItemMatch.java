/*
 * Base for every match entry: it reads internal and external match ids, both teams, start time and
 * pool from one message. As a DataOwner, it has its officials and facility fetched through
 * MatchAsync. Two matches are equal when their internal match ids match, which replaces the
 * cache-id comparison inherited from ProgramItem. hashTag builds a short tag from the two team
 * names.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.program.MatchAsync;
import com.priverix.sportlinked.util.DateUtil;

public class ProgramItemMatch extends ProgramItem implements DataOwner, HasMatchId {

    private static final long serialVersionUID = -647699145047659888L;
    private int internalMatchId;
    private int externalMatchId;
    private Team homeTeam;
    private Team awayTeam;
    private String startTime;
    private Pool pool;

    /**
     * Without a message, the timestamp is the current time, so it is never zero.
     */
    public ProgramItemMatch(int matchId, String unionId) {
        super(unionId, System.currentTimeMillis());
        internalMatchId = matchId;
    }

    /**
     * Uses -1 as the internal match id.
     */
    public ProgramItemMatch(String unionId) {
        super(unionId, System.currentTimeMillis());
        internalMatchId = -1;
    }

    /**
     * Fields are read in order, and the outer catch stops at the first failure. A non-numeric
     * ExternalMatchId, for example, leaves teams, start time and pool null. The team and pool
     * blocks catch on their own: a bad away team leaves the home team set and the away team null,
     * and loading continues with StartTime.
     */
    private void loadFromMessage(Message message) {
        try {
            internalMatchId = Integer.parseInt(message.getProperty("InternalMatchId").getValue());
            externalMatchId = Integer.parseInt(message.getProperty("ExternalMatchId").getValue());
            try {
                homeTeam = new Team(getUnionId(), Integer.parseInt(message.getProperty("HomeTeam/TeamId").getValue()), message.getProperty("HomeTeam/ClubId").getValue(), message.getProperty("HomeTeam/TeamName").getValue(), message.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(message.getMessage("HomeTeam")));
                awayTeam = new Team(getUnionId(), Integer.parseInt(message.getProperty("AwayTeam/TeamId").getValue()), message.getProperty("AwayTeam/ClubId").getValue(), message.getProperty("AwayTeam/TeamName").getValue(), message.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(message.getMessage("AwayTeam")));
            } catch (Exception e) {
                if (Config.DTAP != Config.Dtap.PRODUCTION) {
                    e.printStackTrace();
                }
            }
            startTime = message.getProperty("StartTime").getValue();
            // A pool is built only when PoolId is present, with 0 as its fourth argument;
            // otherwise pool stays null.
            if (message.getProperty("PoolId") != null) {
                try {
                    pool = new Pool(getUnionId(), Integer.parseInt(message.getProperty("PoolId").getValue()), message.getProperty("PoolName").getValue(), message.getProperty("ClassName").getValue(), 0, message.getProperty("CompetitionKind").getValue());
                } catch (Exception e) {
                    if (Config.DTAP != Config.Dtap.PRODUCTION) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ProgramItemMatch(String unionId, Message message) {
        // Passes the MatchDateTime property itself, not its value, to DateUtil.
        super(unionId, DateUtil.toUnixTimestamp(message.getProperty("MatchDateTime")));
        loadFromMessage(message);
    }

    @Override
    public String getLocation() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public int getMatchId() {
        return internalMatchId;
    }

    public int getExternalMatchId() {
        return externalMatchId;
    }

    public Team getHomeTeam() {
        return homeTeam;
    }

    public Team getAwayTeam() {
        return awayTeam;
    }

    @Override
    public String getStartTime() {
        return startTime;
    }

    public Pool getPool() {
        return pool;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProgramItemMatch) {
            return internalMatchId == ((ProgramItemMatch) o).internalMatchId;
        }
        return super.equals(o);
    }

    /**
     * Built from the union id and internal match id, so union U1 and match 42 give
     * program-item-U1-42.
     */
    @Override
    public String getCacheId() {
        return "program-item-" + getUnionId() + "-" + internalMatchId;
    }

    @Override
    public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
        switch (type) {
            case Officials:
                MatchAsync.queryOfficials(context, this, listener);
                break;
            case MatchFacility:
                MatchAsync.getMatchFacility(context, this, listener);
                break;
            default:
                break;
        }
    }

    public static ProgramItemMatch fromBundle(Bundle bundle) {
        return (ProgramItemMatch) ProgramItem.fromBundle(bundle);
    }

    /**
     * Joins the two team names with " - "; both teams must have loaded.
     */
    public final String getName() {
        return homeTeam.getTeamName() + " - " + getAwayTeam().getTeamName();
    }

    /**
     * Concatenates the two team abbreviations with no separator.
     */
    public String hashTag() {
        String homeAbbr = teamAbbreviation(homeTeam);
        String awayAbbr = teamAbbreviation(awayTeam);
        return homeAbbr + awayAbbr;
    }

    /**
     * Takes the last word of the team name and strips dots, ampersands, exclamation and question
     * marks, hyphens and whitespace from the words before it. It keeps at most four of those
     * characters and appends the last word. For example, "Sport Club Alpha 3" becomes
     * SportClubAlpha, cut to Spor, giving Spor3.
     */
    private String teamAbbreviation(Team team) {
        final String[] split = team.getTeamName().split(" ");
        final String lastWord = split[split.length - 1];
        String name = team.getTeamName().substring(0, team.getTeamName().lastIndexOf(lastWord)).trim().replaceAll("[.&!?\\-\\s]", "");
        return name.substring(0, Math.min(4, name.length())) + lastWord;
    }
}
