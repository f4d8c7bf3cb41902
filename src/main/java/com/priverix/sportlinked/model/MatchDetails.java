/*
 * Match details that can be cached, all filled by loadFromNavajo from one Navajo response. The
 * "Match" message yields a base Match and two Teams, whose rosters come from separate member
 * messages and are then sorted. The match events are built against those sorted teams and sorted
 * too. Officials are loaded only when an Officials message exists. The owner passed in must be a
 * Match, because it is cast without a check.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.dwf.DWFMatchEvents;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;

public class MatchDetails implements Cacheable, Serializable {
    
    private static final long serialVersionUID = 8644335223821000488L;
    private boolean authorized = false;
    private Team homeTeam;
    private Team awayTeam;
    private Match baseMatch;
    private DWFMatchEvents matchEvents;
    private OfficialGroup officials;
    private String externalMatchId;
    private long timestamp;
    
    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context, boolean showCommunicationErrors) {
        Message matchMessage = navajo.getMessage("Match");
        // The cast throws ClassCastException for any other owner. Scores and status are parsed by
        // the Match constructor.
        baseMatch = new Match(((Match)owner).getUnionId(), matchMessage);
        // These are separate Team instances from those inside baseMatch, and only these receive
        // roster members.
        homeTeam = new Team(((Match)owner).getUnionId(), Integer.parseInt(matchMessage.getProperty("HomeTeam/TeamId").getValue()),
                            matchMessage.getProperty("HomeTeam/ClubId").getValue(), matchMessage.getProperty("HomeTeam/TeamName").getValue(),
                            matchMessage.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(matchMessage.getMessage("HomeTeam")));
        homeTeam.loadFromPWFMessage(navajo.getMessage("HomeMatchTeamMember"));
        awayTeam = new Team(((Match)owner).getUnionId(), Integer.parseInt(matchMessage.getProperty("AwayTeam/TeamId").getValue()),
                            matchMessage.getProperty("AwayTeam/ClubId").getValue(), matchMessage.getProperty("AwayTeam/TeamName").getValue(),
                            matchMessage.getProperty("SportDescription").getValue(), Person.readGenderFromMessage(matchMessage.getMessage("AwayTeam")));
        awayTeam.loadFromPWFMessage(navajo.getMessage("AwayMatchTeamMember"));
        // Members are ordered by role ordinal, with members lacking a role last. Ties go base
        // players first, then lower shirt number, then last name. For example, two base players
        // with the same role and shirts 7 and 10 sort 7 first.
        Comparator<TeamMember> comparator = new Comparator<TeamMember>() {
            @Override
            public int compare(TeamMember tm1, TeamMember tm2) {
                int sortOrderNullMod = 1;
                int value = 0;
                // A reference comparison is enough because getRole returns enum constants, which
                // ordinal() requires.
                if (tm1.getRole() != tm2.getRole()) {
                    // members without a role sort after members with one
                    if (tm1.getRole() == null)
                        return sortOrderNullMod;
                    else if (tm2.getRole() == null)
                        return -sortOrderNullMod;
                    value = tm1.getRole().ordinal() - tm2.getRole().ordinal();
                } else if (tm1.isBasePlayer() != tm2.isBasePlayer()) {
                    value = tm1.isBasePlayer() ? -1 : 1;
                } else if (tm1.getShirtNumber() != tm2.getShirtNumber()) {
                    value = tm1.getShirtNumber() - tm2.getShirtNumber();
                } else {
                    value = tm1.getLastName(false).compareTo(tm2.getLastName(false));
                }
                return value;
            }
        };
        Collections.sort(homeTeam, comparator);
        Collections.sort(awayTeam, comparator);
        // Built after sorting, so the events refer to the ordered teams. InternalMatchId is parsed
        // without a guard here, unlike in Match, so a missing value throws.
        matchEvents = new DWFMatchEvents(((Match)owner).getUnionId(), Integer.parseInt(matchMessage.getProperty("InternalMatchId").getValue()), matchMessage.getMessage("MatchEvent"), new Team[] {homeTeam, awayTeam});
        // Uses the natural order of the event elements.
        Collections.sort(matchEvents);
        this.externalMatchId = matchMessage.getProperty("ExternalMatchId").getValue();
        // Any value other than "true" (case ignored), including null, gives false.
        this.authorized = Boolean.parseBoolean(matchMessage.getProperty("IsAuthorized").getValue());
        officials = new OfficialGroup();
        // Without an Officials message, officials stays as freshly constructed.
        if (navajo.getMessage("Officials") != null) {
            officials.loadFromNavajo(navajo, owner, context, false);
        }
        // Read from MatchDateTime, which is separate from the MatchDate that baseMatch uses.
        timestamp = DateUtil.toUnixTimestamp(matchMessage.getProperty("MatchDateTime")); 
    }

    public long getTimestamp () {
        return timestamp;
    }

    public String getExternalMatchId () {
        return externalMatchId;
    }

    public boolean isAuthorized () {
        return authorized;
    }

    public Team getHomeTeam () {
        return homeTeam;
    }

    public Team getAwayTeam () {
        return awayTeam;
    }

    public DWFMatchEvents getMatchEvents() {
        return matchEvents;
    }

    public Match getBaseMatch () {
        return baseMatch;
    }
    
    public OfficialGroup getOfficials() {
        return officials;
    }
}
