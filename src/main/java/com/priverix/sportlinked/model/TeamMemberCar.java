/*
 * Extends a presence entry with the number of free seats a member offers, read from and written
 * back to the same presence message.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class TeamMemberCar extends TeamMemberPresence {

	private static final long serialVersionUID = -3956990454789691776L;

	/**
	 * Stays at 4 when the incoming AvailableSeats value is not an integer, because that
	 * NumberFormatException is swallowed.
	 */
	private int availableSeats = 4;
	public TeamMemberCar(String unitId, Message element) {
		super(unitId,element);
		try {
			this.availableSeats = Integer.parseInt(element.getProperty("AvailableSeats").getValue());
		} catch (NumberFormatException e) {
		}
	}

	public void setAvailableSeats(int availableSeats) {
		this.availableSeats = availableSeats;
	}

	public int getAvailableSeats() {
		return availableSeats;
	}

	@Override
	public Message toDeleteElement(NavajoFactory factory, Navajo tml) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Message toElement(NavajoFactory factory, Navajo navajo, Team team) {
		Message m = super.toElement(factory, navajo, team);
		// Appends AvailableSeats to the PresenceList element built by TeamMemberPresence, so the
		// seat count travels with the presence status.
		m.addProperty(factory.createProperty(navajo, "AvailableSeats", "integer", String.valueOf(availableSeats), 10, "", "out"));
		return m;
	}

	@Override
	public boolean isTeamPerson() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean isBasePlayer() {
		throw new RuntimeException("not implemented");
	}

}
