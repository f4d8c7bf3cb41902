/*
 * Holds a member from a quick search, built from a result message or copied from another member,
 * and carries person data and a birth date; its message writers and player checks throw
 * RuntimeException.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.util.Util;

public class TeamMemberDWFQuickSearch extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;

	private String birthDate;

	public TeamMemberDWFQuickSearch(String unionId, Message tc) {
		// The empty shirt number makes every quick-search member numberless (-1).
		super(unionId, tc.getProperty("PersonId").getValue(), readGenderFromMessage(tc), tc.getProperty("Initials").getValue(), tc.getProperty("FirstName").getValue(), tc.getProperty("Infix").getValue(), tc.getProperty("LastName").getValue(), tc
		        .getProperty("AgeClass").getValue(), "", tc.getProperty("RoleId").getValue(), tc.getProperty("FunctionId").getValue());

		// BirthDate is read only for Util.isKNVB unions; for all other unions it stays null.
		if (Util.isKNVB(unionId)) {
			birthDate = tc.getProperty("BirthDate").getValue();
		}
	}

	public TeamMemberDWFQuickSearch(TeamMember member) {
		super(member);
		// Only a TeamMemberDWF passes on a birth date; from other types it stays null.
		if (member instanceof TeamMemberDWF) {
			birthDate = ((TeamMemberDWF) member).getBirthDate();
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
		throw new RuntimeException("Not implemented");
	}

	public String getBirthDate() {
		return birthDate;
	}

}
