/*
 * Tracks one member's presence status and lock for an event, read from a presence message and
 * written back as a PresenceList element. The status is kept as text: PRESENT, RESERVE or ABSENT
 * from the setters, or whatever the message held, and the isX checks compare against those words.
 * The _id element id is carried through so an existing entry is sent back with it.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.util.Util;

public class TeamMemberPresence extends TeamMember implements PresencePerson {

	private static final long serialVersionUID = -6723020649559984700L;

	private String elementId;
	/**
	 * Overwritten by the message's PresenceStatus; any value other than the three known words,
	 * such as "NONE", makes isPresent, isReserve and isAbsent all false.
	 */
	private String presenceStatus = "NONE";
	private boolean locked = false;

	public TeamMemberPresence(String unionId, Message element) {
		// The null shirt number gives -1, so presence members have no number.
		super(unionId, element.getProperty("PersonId").getValue(), readGenderFromMessage(element), element.getProperty("Initials").getValue(), element.getProperty("FirstName").getValue(), element.getProperty("Infix").getValue(), element
		        .getProperty("LastName").getValue(), element.getProperty("AgeClass").getValue(), null, element.getProperty("RoleId").getValue(), element.getProperty("FunctionId").getValue());

		this.presenceStatus = element.getProperty("PresenceStatus").getValue();
		// An empty Locked value keeps the member unlocked.
		if (!Util.isEmpty(element.getProperty("Locked").getValue())) {
			this.locked = Boolean.parseBoolean(element.getProperty("Locked").getValue());
		}
		if (element.getProperty("_id") != null) {
			this.elementId = element.getProperty("_id").getValue();
		}
	}

	@Override
	public boolean isLocked() {
		return locked;
	}

	@Override
	public boolean isPresent() {
		return "PRESENT".equals(presenceStatus);
	}

	@Override
	public boolean isReserve() {
		return "RESERVE".equals(presenceStatus);
	}

	@Override
	public boolean isAbsent() {
		return "ABSENT".equals(presenceStatus);
	}

	@Override
	public void setPresent() {
		this.presenceStatus = "PRESENT";
	}

	@Override
	public void setReserve() {
		this.presenceStatus = "RESERVE";
	}

	@Override
	public void setAbsent() {
		this.presenceStatus = "ABSENT";
	}

	@Override
	public void setLocked() {
		// Locking is one-way here: the setter only ever assigns true.
		this.locked = true;
	}

	@Override
	public Message toDeleteElement(NavajoFactory fact, Navajo tml) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Message toElement(NavajoFactory fact, Navajo tml, Team t) {
		Message elt = fact.createMessage(tml, "PresenceList", "array_element");

		elt.addProperty(fact.createProperty(tml, "PersonId", "string", getPersonId(), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "PresenceStatus", "string", presenceStatus, 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "Locked", "boolean", String.valueOf(locked), 10, "", "out"));

		// The _id property is sent only when the incoming message had one.
		if (this.elementId != null) {
			elt.addProperty(fact.createProperty(tml, "_id", "string", elementId, 10, "", "out"));
		}

		return elt;
	}

	@Override
	public boolean isTeamPerson() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean isBasePlayer() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean isManager() {
		// A member counts as manager only through the TEAMMANAGER function, not through its role.
		return this.getFunction() == Function.TEAMMANAGER;
	}
	
}
