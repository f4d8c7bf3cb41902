/*
 * Describes a person's presence for one match: the team, the match id and name, the presence
 * status and the previous lock state, all read from the notification message.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

/**
 * Notification about the presence status of a person for a match.
 */
public class PresencePersonNotification extends Notification {
	
	private Team team;

	private int matchId;

	private String matchName;

	private String presenceStatus;
	private boolean previousLocked;
	
	public PresencePersonNotification(Message navajo) {
		super(navajo);
		// The team is rebuilt from the message: From is parsed as its team id, with no sport
		// description and -1 as the last argument. A missing property, or a non-numeric From or
		// MatchId, throws from the constructor.
		team = new Team(navajo.getProperty("UnionId").getValue(), Integer.parseInt(navajo.getProperty("From").getValue()), 
				navajo.getProperty("Attributes/ClubId").getValue(), navajo.getProperty("Attributes/TeamName").getValue(), null, -1);
		matchId = Integer.parseInt(navajo.getProperty("Attributes/MatchId").getValue());
		matchName = navajo.getProperty("Attributes/MatchName").getValue();
		presenceStatus = navajo.getProperty("Attributes/PresenceStatus").getValue();
		// Any value other than "true", in any case, reads as false.
		previousLocked = Boolean.parseBoolean(navajo.getProperty("Attributes/PreviousLocked").getValue());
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

	/**
	 * @return the previousLocked
	 */
	public boolean isPreviousLocked() {
		return previousLocked;
	}

	public  String getPresenceStatus() {
		return presenceStatus;
	}
	
}
