/*
 * Extracts team, match, person name and presence status from a notification message once, at
 * construction, and exposes them read-only.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class CarTeamManagerNotification extends Notification {

	private Team team;
	private String presenceStatus;
	private int matchId;
	private String matchName;
	private String personName;

	/**
	 * From and Attributes/MatchId must be integer text, otherwise NumberFormatException escapes
	 * the constructor; the team gets null and -1 as its last two arguments.
	 */
	public CarTeamManagerNotification(Message notificatieMessage) {
		super(notificatieMessage);
		this.team = new Team(notificatieMessage.getProperty("UnionId").getValue(), Integer.parseInt(notificatieMessage.getProperty("From").getValue()), notificatieMessage.getProperty("Attributes/ClubId").getValue(), notificatieMessage.getProperty("Attributes/TeamName").getValue(), null, -1);
		this.matchId = Integer.parseInt(notificatieMessage.getProperty("Attributes/MatchId").getValue());
		this.matchName = notificatieMessage.getProperty("Attributes/MatchName").getValue();
		this.personName = notificatieMessage.getProperty("Attributes/PersonName").getValue();
		this.presenceStatus = notificatieMessage.getProperty("Attributes/PresenceStatus").getValue();
		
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
	
	public String getPersonName() {
		return personName;
	}
	
	public String getPresenceStatus() {
		return presenceStatus;
	}
	
}
