/*
 * Extracts team, match, presence status and previous-lock flag from a notification message once,
 * at construction, and exposes them read-only.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class CarPersonNotification extends Notification {

	private Team team;
	private String presenceStatus;
	private boolean previousLocked;
	private int matchId;
	private String matchName;

	/**
	 * From and Attributes/MatchId must parse as integers or the constructor throws
	 * NumberFormatException; PreviousLocked becomes true only for the text true in any letter
	 * case. The team gets null and -1 as its last two arguments.
	 */
	public CarPersonNotification(Message notificatieMessage) {
		super(notificatieMessage);
		this.team = new Team(notificatieMessage.getProperty("UnionId").getValue(), Integer.parseInt(notificatieMessage.getProperty("From").getValue()), notificatieMessage.getProperty("Attributes/ClubId").getValue(), notificatieMessage.getProperty("Attributes/TeamName").getValue(), null, -1);
		this.matchId = Integer.parseInt(notificatieMessage.getProperty("Attributes/MatchId").getValue());
		this.matchName = notificatieMessage.getProperty("Attributes/MatchName").getValue();
		this.presenceStatus = notificatieMessage.getProperty("Attributes/PresenceStatus").getValue();
		this.previousLocked = Boolean.parseBoolean(notificatieMessage.getProperty("Attributes/PreviousLocked").getValue());
		
	}
	
	public int getMatchId() {
		return matchId;
	}
	
	public Team getTeam() {
		return team;
	}
	
	public String getMatchName() {
		return matchName;
	}
	
	public boolean isPreviousLocked() {
		return previousLocked;
	}
	
	public String getPresenceStatus() {
		return presenceStatus;
	}
	
}
