/*
 * Holds a member from a person search result, with no shirt number, role or function but with a
 * date of birth; its message writers and player checks throw RuntimeException.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class TeamMemberSearch extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;
	private String birthDate = "";

	public TeamMemberSearch(String unionId, Message tc) {
		// Empty shirt, role and function texts give -1 and null values through the TeamMember
		// constructor.
		super(unionId, tc.getProperty("PersonId").getValue(), readGenderFromMessage(tc), tc.getProperty("Initials").getValue(), tc.getProperty("FirstName").getValue(), tc.getProperty("Infix").getValue(), tc.getProperty("LastName").getValue(), tc
		        .getProperty("AgeClass").getValue(), "", "", "");

		try {
			// Read from DateOfBirth rather than BirthDate; if reading throws, the empty default
			// remains.
			birthDate = tc.getProperty("DateOfBirth").getValue();
		} catch (Exception e) {
		}
	}

	public String getBirthDate() {
		return birthDate;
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

}
