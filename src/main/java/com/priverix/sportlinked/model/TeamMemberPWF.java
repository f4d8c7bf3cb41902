/*
 * Holds a member as read from a match result message, adding player status, captain and
 * man-of-the-match flags; its message writers throw RuntimeException.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class TeamMemberPWF extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;

	private String playerStatus;
	private boolean captain;
	private boolean manOfTheMatch;

	public TeamMemberPWF(String unionId, Message tc) {
		// The age class is always empty for these members.
		super(unionId, tc.getProperty("PersonId").getValue(), readGenderFromMessage(tc), tc.getProperty("Initials").getValue(), tc.getProperty("FirstName").getValue(), tc.getProperty("Infix").getValue(), tc.getProperty("LastName").getValue(), "", tc
		        .getProperty("ShirtNumber").getValue(), tc.getProperty("RoleId").getValue(), tc.getProperty("FunctionId").getValue());

		// The status comes from the selected option, and isBasePlayer is true only when it equals
		// "BASE_PLAYER".
		this.playerStatus = tc.getProperty("PlayerStatus").getSelected().getValue();
		if (tc.getProperty("Captain") != null) {
			// Captain is true only for the value "1"; absent properties leave both flags false.
			this.captain = "1".equals(tc.getProperty("Captain").getValue());
		}
		if (tc.getProperty("IsManOfTheMatch") != null) {
			// Unlike Captain, this value is parsed as boolean text.
			this.manOfTheMatch = Boolean.parseBoolean(tc.getProperty("IsManOfTheMatch").getValue());
		}
	}

	@Override
	public Message toDeleteElement(NavajoFactory fact, Navajo tml) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Message toElement(NavajoFactory fact, Navajo tml, Team t) {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public boolean isTeamPerson() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public boolean isBasePlayer() {
		return "BASE_PLAYER".equals(playerStatus);
	}

	public boolean isCaptain() {
		return captain;
	}

	public boolean isManOfTheMatch() {
		return manOfTheMatch;
	}

}
