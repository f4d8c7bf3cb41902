package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

/**
 * A person on a training's presence list, the training twin of ClubAttendee. A trainer manages
 * the list.
 */
public class TrainingAttendee extends ClubPersonWithContact implements
		PresencePerson {

	private static final long serialVersionUID = 5127713462519870341L;
	private String status;
	private boolean trainer;
	private boolean locked;

	public TrainingAttendee(String unionId, String personId, int sex,
			String initials, String firstName, String infix, String lastName,
			String clubId, String personInternalId, String email,
			String email2, String mobile, String mobile2,
			String status, boolean trainer, boolean locked) {
		super(unionId, personId, sex, initials, firstName, infix, lastName, clubId, personInternalId, email, email2, mobile, mobile2);
		this.status = status;
		this.trainer = trainer;
		this.locked = locked;
	}

	/**
	 * Status is one of "PRESENT", "RESERVE" or "ABSENT". A null or other value makes all three
	 * checks false.
	 */
	@Override
	public boolean isPresent() {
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

	public boolean isTrainer() {
		return trainer;
	}

	/**
	 * The trainers manage the presence list.
	 */
	@Override
	public boolean isManager() {
		return trainer;
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	/**
	 * Locking is one-way; nothing here unlocks.
	 */
	@Override
	public void setLocked() {
		locked = true;
	}

	/**
	 * Builds one "PresenceList" array element with ids, status and the lock flag.
	 */
	public Message toElement(NavajoFactory factory, Navajo navajo) {
		Message element = factory.createMessage(navajo, "PresenceList", "array_element");
		element.addProperty(factory.createProperty(navajo, "PersonInternalId", "integer", getPersonInternalId(), 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "PersonExternalId", "string", getPersonId(), 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "PresenceStatus", "string", status, 10, "", "out"));
		element.addProperty(factory.createProperty(navajo, "Locked", "boolean", String.valueOf(locked), 10, "", "out"));
		return element;
	}

}
