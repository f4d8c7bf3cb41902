/*
 * Reads a club notification from a Navajo message, keeping its text, an optional link and a Club
 * built from the union id, the value of getFrom and the club name.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ClubNotification extends Notification {
	
	private String link;
	private String message;
	private Club club;
	
	public ClubNotification(Message notification) {
		super(notification);
		// The link stays null when the property is absent; the other properties are read
		// unconditionally.
		if (notification.getProperty("Attributes/Link")!=null) {
			this.link = notification.getProperty("Attributes/Link").getValue();
		}
		this.message = notification.getProperty("Attributes/Message").getValue();
		this.club = new Club(notification.getProperty("UnionId").getValue(), this.getFrom(), notification.getProperty("Attributes/ClubName").getValue(),null);
	}

	public String getLink() {
		return link;
	}

	public Club getClub() {
		return club;
	}
	
	public String getMessage() {
		return this.message;
	}
	
}
