/*
 * Represents one person on a match form, read from a MatchPersons message and written back as an
 * insert, modify or delete row. The message constructor fills the shared fields through TeamMember
 * and then the form-only fields, tolerating several missing properties. The copy constructor turns
 * a search result into a form member and keeps its birth date. toElement uses the insert flag to
 * choose between an Insert row and a row carrying the stored record id with Modify.
 * toDeleteElement sends that record id with Delete.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.util.Util;

public class TeamMemberDWF extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;
	/**
	 * Codes for hasPlayersPass; -1 stays when the message has no readable integer for it.
	 */
	public final static int PLAYERSPASS_UNKNOWN = -1;
	public final static int PLAYERSPASS_ABSENT = 0;
	public final static int PLAYERSPASS_PRESENT = 1;

	private boolean hasPlayed;
	private String recordId;
	private int hasPlayersPass = PLAYERSPASS_UNKNOWN;
	private boolean hasIdentification;
	private String birthDate;
	/**
	 * Position of the element in the incoming message list, returned by getOriginalIndex.
	 */
	private int originalIndex;
	private boolean basePlayer;
	private boolean captain;
	private String disabledClassification;


	public TeamMemberDWF(TeamMember tm) {
		super(tm);
		// Only the two search types carry a birth date; the fields that TeamMember does not copy
		// keep their defaults, so hasPlayed is false, hasPlayersPass is unknown and no record id
		// is set.
		if (tm instanceof TeamMemberDWFQuickSearch) {
			birthDate = ((TeamMemberDWFQuickSearch) tm).getBirthDate();
		} else if (tm instanceof TeamMemberSearch) {
			birthDate = ((TeamMemberSearch) tm).getBirthDate();
		}
	}

	public TeamMemberDWF(String unionId, Message tc, int originalIndex) {
		super(unionId, tc.getProperty("PersonId").getValue(), readGenderFromMessage(tc), tc.getProperty("Initials").getValue(), tc.getProperty("FirstName").getValue(), tc.getProperty("Infix").getValue(), tc.getProperty("LastName").getValue(),
		        tc.getProperty("AgeClass").getValue(), tc.getProperty("ShirtNumber").getValue(), tc.getProperty("RoleId").getValue(), tc.getProperty("FunctionId").getValue());
		this.originalIndex = originalIndex;
		try {
			// A missing __id leaves recordId null; recordId is what toElement and toDeleteElement
			// send to identify an existing row.
			recordId = tc.getProperty("__id").getValue();
		} catch (Exception e) {
		}
		// Boolean.parseBoolean gives false for anything but "true" in any case, including a null
		// value.
		captain = Boolean.parseBoolean(tc.getProperty("IsCaptain").getValue());
		basePlayer = Boolean.parseBoolean(tc.getProperty("IsBasePlayer").getValue());
		try {
			hasPlayersPass = Integer.parseInt(tc.getProperty("HasPlayersPass").getValue());
		} catch (Exception e) {
		} // Don't fail. We may or may not get this property
		
		try {
			hasIdentification = Boolean.parseBoolean(tc.getProperty("HasIdentification").getValue());
		} catch (Exception e) {
		} // Don't fail. We may or may not get this property

		// HasPlayed is read only for these unions; for all other unions every member counts as
		// having played.
		if (Util.isKNZB(unionId) || Util.isKNBSB(unionId) || Util.isNBB(unionId)) {
			hasPlayed = Boolean.parseBoolean(tc.getProperty("HasPlayed").getValue());
		} else {
			hasPlayed = true;
		}
		
		try {
			this.birthDate = tc.getProperty("BirthDate").getValue();
		} catch (Exception e) {
		} // Don't fail. We may or may not get this property
		try {
			this.disabledClassification = tc.getProperty("DisabledClassification").getValue();
		} catch (Exception e) {
		} // Don't fail. We may or may not get this property
	}

	public String getBirthDate() {
		return birthDate;
	}
	
	public int getOriginalIndex() {
		return originalIndex;
	}

	public void setHasPlayersPass(int hasPlayersPass) {
		this.hasPlayersPass = hasPlayersPass;
	}

	public void setBasePlayer(boolean basePlayer) {
		this.basePlayer = basePlayer;
	}

	public void setCaptain(boolean captain) {
		this.captain = captain;
	}

	public void setHasIdentification(boolean hasIdentification) {
		this.hasIdentification = hasIdentification;
	}

	public void setHasPlayed(boolean hasPlayed) {
		this.hasPlayed = hasPlayed;
	}

	public boolean hasPlayed() {
		return hasPlayed;
	}

	@Override
	public Message toDeleteElement(NavajoFactory fact, Navajo tml) {
		Message elt = fact.createMessage(tml, "MatchPersons", "array_element");

		elt.addProperty(fact.createProperty(tml, "__id", "string", recordId, 64, "", "out"));
		elt.addProperty(fact.createProperty(tml, "PersonId", "string", getPersonId(), 10, "", "out"));
		elt.addProperty(fact.createProperty(tml, "Delete", "boolean", String.valueOf(true), 64, "", "out"));

		return elt;
	}

	@Override
	public Message toElement(NavajoFactory fact, Navajo tml, Team t) {
		Message elt = fact.createMessage(tml, "MatchPersons", "array_element");

		elt.addProperty(fact.createProperty(tml, "PersonId", "string", getPersonId(), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "FirstName", "string", getFirstName(false), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "LastName", "string", getLastName(false), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "Infix", "string", getInfix(), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "Initials", "string", getInitials(false), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "Sex", "integer", String.valueOf(getGender()), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "HasPlayed", "boolean", String.valueOf(hasPlayed), 10, "", "out"));

		// A null role or function is written as "-1", the code that the TeamMember constructor
		// turns back into null.
		elt.addProperty(fact.createProperty(tml, "RoleId", "string", getRole() == null ? "-1" : getRole().name(), 10, "", "out"));
		elt.addProperty(fact.createProperty(tml, "FunctionId", "string", getFunction() == null ? "-1" : getFunction().name(), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "IsCaptain", "boolean", String.valueOf(captain), 10, "", "out"));
		elt.addProperty(fact.createProperty(tml, "IsBasePlayer", "boolean", String.valueOf(basePlayer), 10, "", "out"));
		// A negative number is written as an empty value, which the constructor reads back as -1.
		elt.addProperty(fact.createProperty(tml, "ShirtNumber", "integer", getShirtNumber() >= 0 ? String.valueOf(getShirtNumber()) : "", 10, "", "out"));

		// The captain flag is sent twice, under IsCaptain and CurrentIsCaptain.
		elt.addProperty(fact.createProperty(tml, "CurrentIsCaptain", "boolean", String.valueOf(captain), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "HasPlayersPass", "string", String.valueOf(hasPlayersPass), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "HasIdentification", "boolean", String.valueOf(hasIdentification), 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "AgeClassDescription", "string", ageClass, 10, "", "out"));

		elt.addProperty(fact.createProperty(tml, "BirthDate", "date", birthDate, 10, "", "out"));

		// New rows carry Insert; existing rows carry the record id from the message together with
		// Modify.
		if (isInsert()) {
			elt.addProperty(fact.createProperty(tml, "Insert", "boolean", String.valueOf(true), 64, "", "out"));
		} else {
			elt.addProperty(fact.createProperty(tml, "__id", "string", recordId, 64, "", "out"));
			elt.addProperty(fact.createProperty(tml, "Modify", "boolean", String.valueOf(true), 64, "", "out"));
		}

		return elt;
	}

	@Override
	public boolean isTeamPerson() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public boolean isBasePlayer() {
		return basePlayer;
	}

	public boolean isCaptain() {
		return captain;
	}

	/**
	 * Toggles between base player and substitute, so calling it twice restores the original state.
	 */
	public void substitute() {
		this.basePlayer = !basePlayer;
	}

	public int hasPlayersPass() {
		return this.hasPlayersPass;
	}

	public boolean hasIdentification() {
		return this.hasIdentification;
	}
	
	public String getDisabledClassification() {
		return this.disabledClassification;
	}

}
