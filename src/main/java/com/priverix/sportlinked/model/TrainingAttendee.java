package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

/**
 * A person on a training's presence list: a ClubAttendee whose manager is a trainer, sent back in
 * a "PresenceList" element.
 */
public class TrainingAttendee extends ClubAttendee {

	private static final long serialVersionUID = 5127713462519870341L;

	public TrainingAttendee(String unionId, String personId, int sex,
			String initials, String firstName, String infix, String lastName,
			String clubId, String personInternalId, String email,
			String email2, String mobile, String mobile2,
			String status, boolean trainer, boolean locked) {
		super(unionId, personId, sex, initials, firstName, infix, lastName, clubId, personInternalId, email, email2, mobile, mobile2, status, trainer, locked);
	}

	/**
	 * The trainers manage the presence list.
	 */
	public boolean isTrainer() {
		return isManager();
	}

	/**
	 * Builds one "PresenceList" array element with ids, status and the lock flag.
	 */
	@Override
	public Message toElement(NavajoFactory factory, Navajo navajo) {
		Message element = factory.createMessage(navajo, "PresenceList", "array_element");
		element.addProperty(factory.createProperty(navajo, "PersonInternalId", "integer", getPersonInternalId(), 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "PersonExternalId", "string", getPersonId(), 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "PresenceStatus", "string", getStatus(), 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "Locked", "boolean", String.valueOf(isLocked()), 10, "", "out"));
		return element;
	}

}
