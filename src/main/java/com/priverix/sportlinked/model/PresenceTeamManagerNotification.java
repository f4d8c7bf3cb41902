/*
 * Carries a presence change for a team manager: the team, the match, the person's name and the
 * presence status, all read once in the constructor.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

/**
 * Notification to Team Manager when a person presence changes.
 *
 */
public class PresenceTeamManagerNotification extends Notification {
	
	private Team team;

	private int matchId;

	private String matchName;

	private String presenceStatus;
	
	private String personName;
	
	public PresenceTeamManagerNotification(Message navajo) {
		super(navajo);
		// Built the same way as in the person notification: From becomes the team id, the sport is
		// null and the last argument is -1. A missing property, or a non-numeric From or MatchId,
		// throws.
		team = new Team(navajo.getProperty("UnionId").getValue(), Integer.parseInt(navajo.getProperty("From").getValue()), 
				navajo.getProperty("Attributes/ClubId").getValue(), navajo.getProperty("Attributes/TeamName").getValue(), null, -1);
		matchId = Integer.parseInt(navajo.getProperty("Attributes/MatchId").getValue());
		matchName = navajo.getProperty("Attributes/MatchName").getValue();
		personName = navajo.getProperty("Attributes/PersonName").getValue();
		presenceStatus = navajo.getProperty("Attributes/PresenceStatus").getValue();
	}

	/**
	 * @return the matchId
	 */
	public int getMatchId() {
		return matchId;
	}

	/**
	 * @return the team
	 */
	public Team getTeam() {
		return team;
	}

	/**
	 * @return the matchName
	 */
	public String getMatchName() {
		return matchName;
	}

	public String getPersonName() {
		return personName;
	}

	public String getPresenceStatus() {
		return presenceStatus;
	}

}
