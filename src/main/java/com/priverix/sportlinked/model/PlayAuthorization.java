/*
 * Holds a play authorization read from a Navajo document: matches played per team, a maximum match
 * count, a status and a special text code. loadFromNavajo fills these fields from the document,
 * taking the union id and sport description from the PlayAuthorizationInput owner, and the getters
 * expose them afterward.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Model class representing a play authorization.
 */
public class PlayAuthorization implements Cacheable, Serializable {

    private Map<Team, Integer> nrMatchesPerTeam;

    private int maxMatches;

    private String status;

    private String specialTextCode;

	/**
	 * The map starts empty and is never cleared, so a second load adds to the entries of the
	 * first.
	 */
	public PlayAuthorization() {
		nrMatchesPerTeam = new HashMap<Team, Integer>();
	}

    /**
     * The owner must be a PlayAuthorizationInput or the cast throws. Nothing is caught, so a
     * missing message or property, or a non-numeric MatchesPlayed, TeamId or MaxMatches,
     * propagates to the caller.
     */
    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context,
                               boolean fromCache) {
		Message matchesPerTeam = navajo.getMessage("MatchesPerTeam");
		for (Message message : matchesPerTeam.getElements()) {
			int nrOfMatches = Integer.parseInt(message.getProperty(
					"MatchesPlayed").getValue());
			Team team = new Team(((PlayAuthorizationInput) owner).getTeam().getUnionId(),
                    Integer.parseInt(message.getProperty("Team/TeamId").getValue()),
                    message.getProperty("Team/ClubId").getValue(),
                    message.getProperty("Team/TeamName").getValue(),
                    ((PlayAuthorizationInput) owner).getTeam().getSportDescription(),
                    Person.readGenderFromMessage(message.getMessage("Team")));
			nrMatchesPerTeam.put(team, nrOfMatches);
		}
		maxMatches = Integer.parseInt(navajo.getProperty(
				"PlayAuthorization/MaxMatches").getValue());
		status = navajo.getProperty("PlayAuthorization/Status").getValue();
		specialTextCode = navajo.getProperty(
				"PlayAuthorization/SpecialTextCode").getValue();
	}


    /**
     * @return the maxMatches
     */
    public int getMaxMatches() {
        return maxMatches;
    }

    /**
     * @return the nrMatchesPerTeam
     */
    public Map<Team, Integer> getNrMatchesPerTeam() {
        return nrMatchesPerTeam;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return the specialTextCode
     */
    public String getSpecialTextCode() {
        return specialTextCode;
    }


}
