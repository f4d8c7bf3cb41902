/*
 * Adds a presence status, a manager flag and a lock flag to a club person, and writes the presence
 * record back as an Attendee array element of a Navajo document.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class ClubAttendee extends ClubPersonWithContact implements
		PresencePerson {

	private static final long serialVersionUID = -4230784400475039771L;
	private String status;
	private boolean manager;
	private boolean locked;

	public ClubAttendee(String unionId, String personId, int playerNumber,
			String name, String infix, String lastName, String email,
			String clubId, String clubPersonId, String phoneNumberForMatch,
			String phoneNumberForPublic, String streetName,
			String placeName, String status, boolean manager, boolean locked) {
		super(unionId, personId, playerNumber, name, infix, lastName, email, clubId, clubPersonId, phoneNumberForMatch, phoneNumberForPublic, streetName, placeName);
		this.status = status;
		this.manager = manager;
		this.locked = locked;
	}

	/**
	 * Copies only the union and person ids, plus the club id and internal id when the person is a
	 * ClubPerson; status stays null, so isPresent, isReserve and isAbsent all return false until a
	 * setter runs.
	 */
	public ClubAttendee(Person player) {
		super(player.getUnionId(), player.getPersonId(), -1, null, null, null, null, player instanceof ClubPerson ? ((ClubPerson) player).getClubId() : null, player instanceof ClubPerson ? ((ClubPerson) player).getPersonInternalId() : null, null, null, null, null);
		this.manager = false;
		this.locked = false;
	}

	@Override
	public boolean isPresent() {
		// The setters store the texts PRESENT, RESERVE or ABSENT; putting the constant first makes
		// a null status compare false.
		return "PRESENT".equals(status);
	}

	@Override
	public void setPresent() {
		status = "PRESENT";
	}

	@Override
	public boolean isReserve() {
		return "RESERVE".equals(status);
	}

	@Override
	public void setReserve() {
		status = "RESERVE";		
	}

	@Override
	public boolean isAbsent() {
		return "ABSENT".equals(status);
	}

	@Override
	public void setAbsent() {
		status = "ABSENT";
	}

	public String getStatus() {
		return status;
	}

	@Override
	public boolean isManager() {
		return manager;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public void setLocked() {
		locked = true;
	}

	/**
	 * Writes internal id, external id, status and lock flag as properties of one Attendee element;
	 * Locked is written as the text true or false.
	 */
	public Message toElement(NavajoFactory factory, Navajo regulierPersoonNav) {
		Message playerElement = factory.createMessage(regulierPersoonNav, "Attendee", "array_element");
		playerElement.addProperty(factory.createProperty(regulierPersoonNav, "PersonInternalId", "integer", getPersonInternalId(), 10, "", "out"));
		playerElement.addProperty(factory.createProperty(regulierPersoonNav, "PersonExternalId", "string", getPersonId(), 10, "", "out"));
		playerElement.addProperty(factory.createProperty(regulierPersoonNav, "PresenceStatus", "string", status, 10, "", "out"));
		playerElement.addProperty(factory.createProperty(regulierPersoonNav, "Locked", "boolean", String.valueOf(locked), 10, "", "out"));
		return playerElement;
	}

}
