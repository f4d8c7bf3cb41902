/*
 * Holds a user's competition data: their teams, their official matches and whether they are a
 * union official. loadFromNavajo parses the Teams, Matches and OfficialPortal messages. When asked
 * to cache, it stores a copy of each team message as that team's own cache entry and then strips
 * managers and pools from the response. Lookups like isOwnTeam and hasTeams work on the parsed
 * list.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CompetitionDataForUser implements Cacheable, Serializable {
    private static final long serialVersionUID = -5712791084792978243L;
    private List<Team> teams;
    private OfficialMatches officialMatches;
    private boolean unionOfficial = false;
    
    public boolean isUnionOfficial() {
		return unionOfficial;
	}

	public List<Team> getTeams() {
        return teams;
    }

    public boolean hasTeams() {
        return this.teams != null && this.teams.size() > 0;
    }

    public boolean hasOfficialMatches() {
        // Passes a null team to OfficialMatches and checks that the returned collection is not
        // empty.
        return this.officialMatches != null && this.officialMatches.getMatchesPerRoundForTeam(null).size() > 0;
    }

    public CompetitionDataForUser() {
        // Starts with an empty list and an empty OfficialMatches, so the getters return non-null
        // values before a load.
        teams = new ArrayList<Team>();
        officialMatches = new OfficialMatches();
    }

    public OfficialMatches getOfficialMatches() {
        return officialMatches;
    }

    /**
     * Linear scan by team id; false before any teams are loaded.
     */
    public boolean isOwnTeam(int teamId) {
        if (this.teams != null) {
            for (Team team : this.teams) {
                if (team.getTeamId() == teamId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param n           The Navajo.
     * @param parameters  The User this data belongs to.
     * @param ctx        Context
     * @param saveToCache Whether to also save each team to cache separately
     */
    @Override
    public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
        Message m = n.getMessage("Teams");
        if (m != null) {
            // Teams is only replaced when the message exists; otherwise the earlier list stays.
            // Elements without a Team child are skipped.
            teams = new ArrayList<Team>();
            if (m != null) {
                for (Message r : m.getElements()) {
                    Message t = r.getMessage("Team");
                    if (t != null) {
                        // A TeamId that does not parse as an integer throws out of the whole load.
                        teams.add(new Team(((User) parameters).getUnionId(),
                                Integer.parseInt(t.getProperty("TeamId").getValue()),
                                t.getProperty("ClubId").getValue(),
                                t.getProperty("TeamName").getValue(),
                                t.getProperty("SportDescription").getValue(),
                                Person.readGenderFromMessage(t)
                        ));
                    }
                }
            }
        }
        Message matches = n.getMessage("Matches");
        if (matches != null) {
            officialMatches = new OfficialMatches(((User) parameters).getUnionId(), matches);
        }

        try {
            Message officialPortal = n.getMessage("OfficialPortal");
            if (officialPortal!=null) {
                // Only the exact string "true" sets the flag; a missing property is caught and
                // leaves the previous value.
                unionOfficial = "true".equals(officialPortal.getProperty("IsUnionOfficial").getValue());
            }
        } catch (Exception e) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }

        // Save teams
        if (saveToCache && m != null) {
            int i = 0;
            for (Message r : m.getElements()) {
                // Pairs the i-th Teams element that holds a Team with teams.get(i).
                Message tm = r.getMessage("Team");
                if (tm != null) {
                    // Save team
                    Navajo tn = n.getNavajoFactory().createNavajo();
                    // The copy is cached before the removals below, so the cached team keeps its
                    // managers and pools while the response in n loses them.
                    tn.addMessage(tm.copy());
                    Cache.save(Cache.CacheType.CompetitionDataForTeam, tn, teams.get(i++), ctx);

                    // Remove team managers from team now that they are separately cached
                    tm.removeMessage(tm.getMessage("TeamManager"));
                    // Remove pools from team now that they are separately cached
                    tm.removeMessage(tm.getMessage("Pools"));
                }
            }
        }
    }
    
}
