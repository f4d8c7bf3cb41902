/*
 * Holds one team member as a team manager sees it. It is built either from a server message row,
 * which supplies attribute ids, relation dates and the team-person id, or from an existing
 * TeamMember, in which case it starts with onMatchForm "1" as an extra player. toElement and
 * toDeleteElement turn it back into TeamPersons array elements, and isInsert decides between
 * insert and update fields. The playingStatus string is the state shared by isBasePlayer and
 * isInjured, and setInjured and substitute change it.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class TeamMemberTeamManager extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;
	
	private String onMatchForm, playingStatus;
	
	/**
	 * Only the message constructor fills these; a member built from another TeamMember keeps them
	 * all null.
	 */
	private String privacyLevel, shirtNumberAttribId, 
			playingStatusAttribId, relationStart, relationEnd, teamPersonId;
	
	public TeamMemberTeamManager(String unionId, Message memberData) {
		super(unionId, memberData.getProperty("PersonId").getValue(), 
				readGenderFromMessage(memberData), memberData.getProperty("Initials").getValue(), memberData.getProperty("FirstName").getValue(), 
				memberData.getProperty("Infix").getValue(), memberData.getProperty("LastName").getValue(), memberData.getProperty("AgeClass").getValue(), 
				memberData.getProperty("ShirtNumber").getValue(), memberData.getProperty("RoleId").getValue(), memberData.getProperty("FunctionId").getValue());
		privacyLevel = memberData.getProperty("PrivacyLevel").getValue();
		shirtNumberAttribId = memberData.getProperty("ShirtNumberAttribId").getValue();
		onMatchForm = memberData.getProperty("OnMatchForm").getValue();
		playingStatus = memberData.getProperty("PlayingStatus").getValue();
		playingStatusAttribId = memberData.getProperty("PlayingStatusAttribId").getValue();
		relationStart = memberData.getProperty("RelationStart").getValue();
		relationEnd = memberData.getProperty("RelationEnd").getValue();
		teamPersonId = memberData.getProperty("TeamPersonId").getValue();
	}
	
	/**
	 * teamPersonId stays null on this path, so toDeleteElement returns null for such a member.
	 */
	public TeamMemberTeamManager(TeamMember member) {
		super(member);
		onMatchForm = "1";
		playingStatus = "EXTRA_PLAYER";
	}
	
	@Override
	public Message toDeleteElement(NavajoFactory nf, Navajo doc) {
		
		Message message = null;
		
		// Only a member that has a TeamPersonId gets a delete element; otherwise the method
		// returns null, and callers must handle a null result.
		if (teamPersonId != null) {
			
			message = nf.createMessage(doc, "TeamPersons", "array_element");
			message.addProperty(nf.createProperty(doc, "TeamPersonId", "integer", String.valueOf(teamPersonId), 10, "", "out"));
			message.addProperty(nf.createProperty(doc, "Delete", "boolean", String.valueOf(true), 64, "", "out"));
			message.addProperty(nf.createProperty(doc, "Insert", "boolean", String.valueOf(false), 64, "", "out"));
			message.addProperty(nf.createProperty(doc, "Update", "boolean", String.valueOf(false), 64, "", "out"));
			message.addProperty(nf.createProperty(doc, "UpdateStatus", "string", String.valueOf("removed"), 64, "", "out"));
			message.addProperty(nf.createProperty(doc, "RelationStart", "date", relationStart, 64, "", "out"));
		}
		
		return message;
	}
	
	@Override
	public Message toElement(NavajoFactory nf, Navajo doc, Team team) {
		Message message;
		message = nf.createMessage(doc, "TeamPersons", "array_element");
		message.addProperty(nf.createProperty(doc, "TeamPersonId", "integer", String.valueOf(teamPersonId), 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "PersonId", "string",  getPersonId(), 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "TeamId", "integer",  String.valueOf(team.getTeamId()), 10, "", "out"));
		// A missing role is sent as the text "-1" in both RoleId and OriginalRoleId; otherwise the
		// enum constant name is sent. FunctionId below follows the same rule.
		message.addProperty(nf.createProperty(doc, "RoleId", "string", getRole() == null ? String.valueOf(-1) : getRole().name(), 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "OriginalRoleId", "string", getRole() == null ? String.valueOf(-1) : getRole().name(), 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "FunctionId", "string",  getFunction() == null ? String.valueOf(-1) : getFunction().name(), 10, "", "out"));
		// A new member sends a plain ShirtNumber, while an existing one sends the attribute id
		// plus a value. A negative number means none: on insert it gives a null property, on
		// update an empty string, so -1 on update becomes "".
		if (isInsert()) {
			if (getShirtNumber() < 0) {
				message.addProperty(nf.createProperty(doc, "ShirtNumber", "integer", null, 10, "", "out"));
			} else {
				message.addProperty(nf.createProperty(doc, "ShirtNumber", "integer", String.valueOf(getShirtNumber()), 10, "", "out"));
			}
		} else {
			message.addProperty(nf.createProperty(doc, "ShirtNumberAttribId", "integer", shirtNumberAttribId, 10, "", "out"));
			message.addProperty(nf.createProperty(doc, "ShirtNumberAttribValue", "string", getShirtNumber() >= 0 ? String.valueOf(getShirtNumber()) : "", 10, "", "out"));
		}
		message.addProperty(nf.createProperty(doc, "OnMatchForm", "integer", onMatchForm, 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "OriginalOnMatchForm", "integer", String.valueOf("-1"), 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "RelationStart", "date", relationStart, 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "RelationEnd", "date", relationEnd, 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "PlayingStatusId", "string", playingStatusAttribId, 10, "", "out"));
		message.addProperty(nf.createProperty(doc, "PlayingStatus", "string", playingStatus, 10, "", "out"));
		// Insert and Update are always opposites and Delete is always false, so this element never
		// asks for removal.
		message.addProperty(nf.createProperty(doc, "Insert", "boolean", String.valueOf(isInsert()), 64, "", "out"));
		message.addProperty(nf.createProperty(doc, "Update", "boolean", String.valueOf(!isInsert()), 64, "", "out"));
		message.addProperty(nf.createProperty(doc, "Delete", "boolean", String.valueOf(false), 64, "", "out"));
		return message;
	}

	public boolean isPrivate() {
		// Only the exact text "PRIVATE" counts; a null or any other level gives false.
		return "PRIVATE".equals(privacyLevel);
	}
	
	@Override
	public boolean isTeamPerson() {
		throw new RuntimeException("Not implemented. Not relevant");
	}
	
	@Override
	public boolean isBasePlayer() {
		return "BASE_PLAYER".equals(playingStatus);
	}
	
	@Override
	public boolean isInjured() {
		return "INJURED".equals(playingStatus);
	}
	
	/**
	 * Clearing the flag resets only an INJURED status to EXTRA_PLAYER; a BASE_PLAYER or any other
	 * status is left as it is.
	 */
	public void setInjured(boolean injured) {
		if (injured) {
			playingStatus = "INJURED";
		} else {
			if ("INJURED".equals(playingStatus)) {
				playingStatus = "EXTRA_PLAYER";
			}
		}
	}

	/**
	 * Toggles: BASE_PLAYER becomes EXTRA_PLAYER, and any other status, including INJURED or null,
	 * becomes BASE_PLAYER.
	 */
	public void substitute() {
		if ("BASE_PLAYER".equals(playingStatus)) {
			playingStatus = "EXTRA_PLAYER";
		} else {
			playingStatus = "BASE_PLAYER";
		}
	}

	public String getOnMatchForm() {
		return onMatchForm;
	}

	public void setOnMatchForm(String onMatchForm) {
		this.onMatchForm = onMatchForm;
	}
	
}
