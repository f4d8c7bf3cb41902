/*
 * Holds one match's teams, date, status and scores, either parsed from a Navajo Message or copied
 * from a ProgramItemMatch, and turns them into display strings. Every score field uses -1 for "not
 * known". loadFromMessage parses each score on its own, so a missing or bad value leaves -1, and
 * hasExtension, hasPenalties, isSuspended and isCancelled test these values against the status. A
 * match also serves as the cache's data owner: getCacheId builds the cache key, and fromServer
 * sends MatchDetails or Media requests to MatchAsync.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.program.MatchAsync;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;
import java.util.Locale;

public class Match implements DataOwner, HasMatchId, Serializable {

    private static final long serialVersionUID = 8776837506305592911L;

    /**
     * -1 means no score. Every check elsewhere tests for >= 0 or < 0, so it must stay negative.
     */
    private int homeTeamScore = -1;
    private int awayTeamScore = -1;
    private int homeExtensionScore = -1;
    private int awayExtensionScore = -1;
    private int homePenaltyScore = -1;
    private int awayPenaltyScore = -1;
    private long matchDate;
    private String status;
    private String statusDescription;
    /**
     * Stays null when the server sends "-1". Together with two missing scores, a non-empty value
     * marks the match cancelled.
     */
    private String disciplineStatus;
    private String disciplineStatusDescription;
    private Team homeTeam;
    private Team awayTeam;
    private String unionId;
    private int matchId;
    private String roundNo;

    /**
     * Creates a basic match out of a ProgramItemMatch
     */
    public Match (ProgramItemMatch pi) {
        // Scores stay -1 and status stays null, so isFinal returns true while hasExtension and
        // hasPenalties return false.
        this.unionId = pi.getUnionId();
        this.matchId = pi.getMatchId();
        this.homeTeam = pi.getHomeTeam();
        this.awayTeam = pi.getAwayTeam();
        this.matchDate = pi.getTimestamp();
    }

    public Match (String unionId, int matchId) {
        // Only the identifiers are set, which getCacheId and fromServer use. The teams stay null.
        this.unionId = unionId;
        this.matchId = matchId;
    }
    
    public Match (String unionId, Message matchMessage) {
        // unionId must be assigned first, because loadFromMessage builds both Teams with it.
        this.unionId = unionId;
        this.loadFromMessage(matchMessage);
    }

    private void loadFromMessage (Message matchMessage) {
        try {
            // If the property is missing or not numeric, matchId keeps its current value, which is
            // 0 when called from the constructor.
            matchId = Integer.parseInt(matchMessage.getProperty("InternalMatchId").getValue());
        } catch (Exception e) {
            // leave matchId as it was
        }
        // The team properties are not guarded. A missing property or a non-numeric TeamId throws
        // out of the constructor.
        homeTeam = new Team(unionId, Integer.parseInt(matchMessage.getProperty("HomeTeam/TeamId").getValue()),
                            matchMessage.getProperty("HomeTeam/ClubId").getValue(), matchMessage.getProperty("HomeTeam/TeamName").getValue(),
                            matchMessage.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(matchMessage.getMessage("HomeTeam")));
        awayTeam = new Team(unionId, Integer.parseInt(matchMessage.getProperty("AwayTeam/TeamId").getValue()),
                            matchMessage.getProperty("AwayTeam/ClubId").getValue(), matchMessage.getProperty("AwayTeam/TeamName").getValue(),
                            matchMessage.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(matchMessage.getMessage("AwayTeam")));
        // Each score has its own try, so one bad value leaves only that field at -1 and the others
        // are still read.
        try {
            homeTeamScore = Integer.parseInt(matchMessage.getProperty("HomeTeam/Score").getValue());
        } catch (Exception e) { }
        try {
            homeExtensionScore = Integer.parseInt(matchMessage.getProperty("HomeTeam/ExtensionScore").getValue());
        } catch (Exception e) { }
        try {
            awayTeamScore = Integer.parseInt(matchMessage.getProperty("AwayTeam/Score").getValue());
        } catch (Exception e) { }
        try {
            awayExtensionScore = Integer.parseInt(matchMessage.getProperty("AwayTeam/ExtensionScore").getValue());
        } catch (Exception e) { }
        try {
            homePenaltyScore = Integer.parseInt(matchMessage.getProperty("HomeTeam/PenaltyScore").getValue());
        } catch (Exception e) { }
        try {
            awayPenaltyScore = Integer.parseInt(matchMessage.getProperty("AwayTeam/PenaltyScore").getValue());
        } catch (Exception e) { }
        
        // These assignments share one try, so the first failure skips the rest. For example, a
        // missing MatchDate leaves status null, and isFinal then reports the match as final.
        try {
            matchDate = DateUtil.toUnixTimestamp(matchMessage.getProperty("MatchDate"));
            status = matchMessage.getProperty("Status").getValue();
            statusDescription = matchMessage.getProperty("StatusDescription").getValue();
            String disciplineStatusValue = matchMessage.getProperty("DisciplineStatus").getValue();
            // "-1" is treated like an absent value, which keeps isCancelled false.
            if (disciplineStatusValue != null && !"-1".equals(disciplineStatusValue))
                    disciplineStatus = disciplineStatusValue;
            disciplineStatusDescription = matchMessage.getProperty("DisciplineStatusDescription").getValue();
        } catch (Exception e) { }
        
        try {
            roundNo = matchMessage.getProperty("RoundNo").getValue();
        } catch (Exception e) { }
    }

    public long getMatchDate() {
        return matchDate;
    }

    public int getHomeTeamScorePenalties() {
        return homePenaltyScore;
    }

    public int getAwayTeamScorePenalties() {
        return awayPenaltyScore;
    }

    public boolean isOwnMatch(Team team) {
        // A null team matches every match, so totalMatches(null) counts all matches. Otherwise
        // equality is Team.equals on either side.
        return team == null || homeTeam.equals(team) || awayTeam.equals(team);
    }

    @Override
    public int getMatchId() {
        return matchId;
    }

    public String getAwayTeamScoreString() {
        if(!isFinal()) {
            return "";
        } else {
            // Shows the extension score when it is positive and otherwise the regular score. For
            // example, regular 2 with extension 3 gives "3", and an extension of 0 falls back to
            // the regular score.
            return awayExtensionScore > 0 ? "" + awayExtensionScore : "" + awayTeamScore;
        }
    }

    public boolean isCancelled() {
        return !Util.isEmpty(disciplineStatus) && homeTeamScore < 0 && awayTeamScore < 0;
    }
    
    public boolean isSuspended() {
        // A match counts as suspended when it is not final yet both regular scores exist.
        return !isFinal() && awayTeamScore >= 0 && homeTeamScore >= 0;
    }

    public boolean hasExtension () {
        return awayExtensionScore >= 0 && homeExtensionScore >= 0;
    }

    public boolean shouldShowExtension () {
        // The extension line is hidden whenever penalties exist, because the penalty line takes
        // its place.
        return hasExtension() && isFinal() && !hasPenalties();
    }

    public boolean shouldShowPenalties () {
        return isFinal() && hasPenalties();
    }

    /**
     * Each side shows the larger of its regular and extension score. For example, home 1/-1 and
     * away 0/2 produce "1 - 2".
     */
    public String getSuspendedString (Activity activity) {
        // Also show highest of Score and ExtensionScore
        return isSuspended() ? activity.getString(R.string.result_at_suspension, Math.max(homeTeamScore, homeExtensionScore) + " - " + Math.max(awayTeamScore, awayExtensionScore)) : "";
    }

    public String getHomeTeamScoreString() {
        if(!isFinal()) {
            return "";
        } else {
            return homeExtensionScore > 0 ? "" + homeExtensionScore : "" + homeTeamScore;
        }
    }

    public Team getHomeTeam() {
        return homeTeam;
    }
    public Team getAwayTeam() {
        return awayTeam;
    }

    public String getMatchName() {
        // Joins the first three letters or digits of each team name. For example, "A.B. City 2"
        // and "Rovers" give "ABC-Rov".
        return abbreviate(homeTeam.getTeamName()) + "-" + abbreviate(awayTeam.getTeamName());
    }

    private String abbreviate(String in) {
        // Drops everything except ASCII letters and digits, including accented letters. A shorter
        // result is kept whole, and an empty one gives "".
        String clean = in.replaceAll("[^a-zA-Z0-9]", "");
        return clean.substring(0, Math.min(clean.length(), 3));
    }

    @Override
    public String getCacheId() {
        // For example, union "U1" and match 42 give the key "U1-42".
        return unionId + "-" + matchId;
    }

    @Override
    public void fromServer (Context context, Cache.CacheType cacheType, Async.WebserviceListener listener) {
        // There is no default branch, so other cache types start no request and the listener is
        // not touched here.
        switch (cacheType) {
            case MatchDetails:
                MatchAsync.getMatchDetails(context, this, listener);
                break;
            case Media:
                MatchAsync.getMediaForMatch(context, this, listener);
                break;
        }
    }
    
    public void getOrLoadMatchDetails(Activity activity, boolean useCache, Async.CacheListener<MatchDetails> listener) {
        // Passes this match as owner with the MatchDetails type, which fromServer maps to
        // MatchAsync.getMatchDetails.
        Cache.getOrLoad(Cache.CacheType.MatchDetails, activity, useCache, false, listener, this);
    }
    
    @Override
    public String getUnionId() {
        return unionId;
    }
    
    public Bundle asBundle() {
        Bundle b = new Bundle();
        // The whole object, teams included, is serialized under the key "match", which fromBundle
        // reads back.
        b.putSerializable("match", this);
        return b;
    }
    
    public static Match fromBundle(Bundle b) {
        // Bundle.getSerializable returns null when the key is absent, and so does this method.
        return (Match)b.getSerializable("match");
    }

    public String getStatusString() {
        // The discipline description takes priority over the status description. Both are
        // lowercased with a fixed English locale, and a null description gives "".
        if (!Util.isEmpty(disciplineStatusDescription))
            return disciplineStatusDescription.toLowerCase(Locale.ENGLISH);
        else
            return statusDescription == null ? "" : statusDescription.toLowerCase(Locale.ENGLISH);
    }

    public String getPenaltyString(Activity activity) {
        // Chooses the format from the home team's union and fills it with the penalty score. For
        // example, 4 and 3 give "4 - 3".
        if (hasPenalties())
            return activity.getString(Util.isKNVB(homeTeam) ? R.string.penalty_string_knvb : Util.isKNKV(homeTeam) ? R.string.penalty_string_knkv : R.string.penalty_string, homePenaltyScore + " - " + awayPenaltyScore);
        else
            return "";
    }
    
    public boolean hasPenalties() {
        return homePenaltyScore >= 0 && awayPenaltyScore >= 0;
    }
    
    public String getExtensionString(Activity activity) {
        // Shows the regular-time score, for example "1 - 1", while the score strings show the
        // extension result.
        return hasExtension() ? activity.getString(R.string.extension_format, String.valueOf(homeTeamScore) + " - " + String.valueOf(awayTeamScore)) : "";
    }

    public int getHomeTeamScore () {
        return homeTeamScore;
    }

    public int getAwayTeamScore () {
        return awayTeamScore;
    }

    public boolean isFinal () {
        // A null status counts as final. Otherwise only the exact value "FINAL" does.
        return status == null ? true : "FINAL".equals(status);
    }

    public String getRoundNo() {
        return roundNo;
    }

}
