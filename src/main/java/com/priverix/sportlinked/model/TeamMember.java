/*
 * Adds shirt number, role and function to the person data of a team member and defines how member
 * lists sort. Subclasses read members from incoming messages through the text constructor and
 * write them back through toElement and toDeleteElement. A shirt number of -1 and a null role or
 * function stand for absent values throughout. Callers set the insert flag before writing so that
 * a new row can be told from an existing one.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.constants.Role;
import com.priverix.sportlinked.util.Util;

public abstract class TeamMember extends Person implements Comparable<TeamMember> {

	private static final long serialVersionUID = 2094448738106101982L;
	/**
	 * When true, TeamMemberDWF writes an Insert flag instead of a record id and Modify flag.
	 */
	private boolean insert = false;
	private int shirtNumber;
	private Role role;
	private Function function;

	public TeamMember(TeamMember tm) {
		super(tm.unionId, tm.personId, tm.gender, tm.initials, tm.firstName, tm.infix, tm.lastName, tm.ageClass);
		this.shirtNumber = tm.shirtNumber;
		this.role = tm.role;
		this.function = tm.function;
	}

	public TeamMember(String unionId, String memberid, int gender, String initials, String firstName, String infix, String lastName,
	        String ageclass, String shirtnumber, String role, String function) {
		super(unionId, memberid, gender, initials, firstName, infix, lastName, ageclass);
		try {
			// Null, empty or non-numeric text throws NumberFormatException and becomes -1, meaning
			// no number.
			this.shirtNumber = Integer.parseInt(shirtnumber);
		} catch (NumberFormatException nfe) {
			this.shirtNumber = -1;
		}
		// An empty or "-1" code leaves the role null, as does a name that matches no constant,
		// since its exception is caught.
		if (!Util.isEmpty(role) && !role.equals("-1")) {
			try {
				this.role = Role.valueOf(role);
			} catch (Exception e) {
				// The stack trace is printed only outside production; in production a bad code is
				// dropped silently.
				if ( Config.DTAP != Config.Dtap.PRODUCTION ) {
					e.printStackTrace();
				}
			}
		}
		if (!Util.isEmpty(function) && !"-1".equals(function)) {
			try {
				this.function = Function.valueOf(function);
			} catch (Exception e) {
				if ( Config.DTAP != Config.Dtap.PRODUCTION ) {
					e.printStackTrace();
				}
			}
		}
	}

	public final int getShirtNumber() {
		return this.shirtNumber;
	}

	public final void setShirtNumber(int shirtnumber) {
		this.shirtNumber = shirtnumber;
	}

	public final Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	/**
	 * A null role also counts as staff, since only PLAYER_DEFAULT is excluded.
	 */
	public final boolean isStaff() {
		return role != Role.PLAYER_DEFAULT;
	}
	
	public final Function getFunction() {
		return function;
	}
	
	public void setFunction(Function function) {
		this.function = function;
	}

	public final void setInsert(boolean insert) {
		this.insert = insert;
	}

	public final boolean isInsert() {
		return insert;
	}

	public abstract Message toElement(NavajoFactory factory, Navajo navajo, Team team);

	public abstract Message toDeleteElement(NavajoFactory factory, Navajo navajo);

	/**
	 * Orders members by role, then (KNKV only) by function, then by shirt
	 * number; members without a number are ordered by last name.
	 */
	@Override
	public int compareTo(TeamMember other) {
		// Null roles sort after set ones, two set roles follow enum declaration order, and equal
		// roles, both null included, go on to the tie-breaks.
		int result = role == other.role ? 0 : role == null ? 1 : other.role == null ? -1 : role.compareTo(other.role);
		if (result == 0) {
			// same role: first compare functions
			if ( Util.isKNKV(this.unionId) ) { // KNKV only
				if ( this.function == null && other.function != null ) {
					return Integer.MAX_VALUE;
				} else if ( other.function == null && this.function != null ) {
					return Integer.MIN_VALUE;
				} else if ( this.function != null && other.function != null ) {
					result = this.function.compareTo(other.function);
					if ( result != 0 ) {
						return result;
					}
				}
			}
			
			// first compare their numbers ...
			if (shirtNumber >= 0) {
				// Any number from zero up sorts before no number; two numbers are subtracted, e.g.
				// 3 and 10 give -7 so 3 comes first, and this cannot overflow because both are
				// non-negative.
				if (other.shirtNumber < 0) {
					/*
					 * we have a number, they don't, we go before them
					 */
					result = Integer.MIN_VALUE;
				} else {
					/*
					 * both have a number
					 */
					result = shirtNumber - other.shirtNumber;
				}
			} else {
				// Two numberless non-players under Util.isKNZB sort by function only, with a
				// missing function last; other numberless pairs sort by last name.
				if ( Util.isKNZB(unionId) && role != Role.PLAYER_DEFAULT && other.role != Role.PLAYER_DEFAULT && other.shirtNumber < 0 ) {
					// non-players without a number: compare by function
					if ( this.function != null && other.function != null ){
						return this.function.compareTo(other.function);
					} else if ( this.function == null && other.function == null ) {
						return 0;
					} else if ( this.function == null ) {
						return Integer.MAX_VALUE;
					} else {
						return Integer.MIN_VALUE;
					}
					
				} else if (other.shirtNumber < 0) {
					/*
					 * they both do not have a number, compare them by their
					 * lastname
					 */
					result = getLastName(false).compareTo(other.getLastName(false));
				} else {
					/*
					 * they have a number, and we don't, they go before us
					 */
					result = Integer.MAX_VALUE;
				}
			}
		}
		return result;
	}

	/**
	 * Reads "Sex", falling back to "Gender", and returns 1, 2, or -1 when neither property exists
	 * or the value is not recognised.
	 */
	public static int readGenderFromMessage(Message message) {
		Property genderProperty = message.getProperty("Sex");
		if ( genderProperty == null ) {
			genderProperty = message.getProperty("Gender");
		}
		int gender;
		if (genderProperty == null) {
			gender = -1;
		} else {
			// The plain value is used when no option is selected or the selected one is the
			// "___DUMMY_ELEMENT___" placeholder; otherwise the selected option's value is used.
			String value = genderProperty.getSelected() == null || genderProperty.getSelected().getValue().equals("___DUMMY_ELEMENT___") ? genderProperty
			        .getValue() : genderProperty.getSelected().getValue();
			gender = -1;
			if (value != null) {
				value = value.toLowerCase();
				// Lower-casing first lets "Male" give 1 and "F" or "V" give 2.
				if ("1".equals(value) || value.startsWith("m")) {
					gender = 1;
				} else if ("2".equals(value) || value.startsWith("v") || value.startsWith("f")) {
					gender = 2;
				}
			}
		}
		return gender;
	}

	public boolean isInjured() {
		return false;
	}
	
	public abstract boolean isBasePlayer();

    @Override
    public boolean equals(Object obj) {
    	if (!(obj instanceof TeamMember)) {
    		return super.equals(obj);
    	}
    	// Staff status and function must also match, and a member whose person id is "PRIVATE"
    	// equals no TeamMember, itself included.
    	return super.equals(obj) && this.isStaff() == ((TeamMember) obj).isStaff() && this.function == ((TeamMember) obj).function && !"PRIVATE".equals(this.personId);
    }
	
	public String getFullNameWithShirtNumber(boolean trainer) {
		// Only numbers above zero are shown, so 7 gives "7 " plus the name while 0 and -1 give the
		// name alone.
		return shirtNumber > 0 ? shirtNumber + " " + getFullName(trainer) : getFullName(trainer);
	}

	public String getFirstNameWithShirtNumber(boolean trainer) {
		return shirtNumber > 0 ? shirtNumber + " " + getFirstName(trainer) : getFirstName(trainer);
	}

	public abstract boolean isTeamPerson();
	
}
