/*
 * A Person tied to a club and identified by club id and internal person id, which equals compares
 * instead of Person's identity; getClubPerson rebuilds a partial one from saved preferences.
 */
package com.priverix.sportlinked.model;

import android.content.SharedPreferences;

public class ClubPerson extends Person implements HasClubId {

	private static final long serialVersionUID = -1209008056987142120L;
	
	private String clubId;
	private String personInternalId;
	
	public ClubPerson(String unionId, String personId, int gender,
			String initials, String firstName, String infix, String lastName,
			String clubId, String personInternalId) {
		super(unionId, personId, gender, initials, firstName, infix, lastName, "");
		this.clubId = clubId;
		this.personInternalId = personInternalId;
	}
	
	public String getPersonInternalId() {
		return personInternalId;
	}
	
	public static ClubPerson getClubPerson(SharedPreferences sp) {
		// Only the ids come from preferences, each null when its key is missing; gender is -1 and
		// all name parts are null.
		return new ClubPerson(
                sp.getString("unionId", null),
                sp.getString("personId", null),
                -1,
				null,
                null,
                null,
                null,
                sp.getString("clubId", null),
                sp.getString("personInternalId", null)
		);
	}
	
	/**
	 * Override of equals to check clubid and personInternalId
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof ClubPerson) {
			// A person lacking either id equals no ClubPerson, not even itself; otherwise both ids
			// must match.
			if ((this.personInternalId == null) || (this.clubId == null)) {
				return false;
			} else {
				return 
					this.personInternalId.equals(((ClubPerson)other).personInternalId) && 
					this.clubId.equals(((ClubPerson)other).clubId); 
			}
		} else {
			return super.equals(other);
		}
	}
	
	/**
	 * Final, so subclasses keep Person's cache id.
	 */
	@Override
	public final String getCacheId() {
		return super.getCacheId();
	}

	@Override
	public String getClubId() {
		return clubId;
	}
	
}
