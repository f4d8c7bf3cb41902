/*
 * A User scoped to one club, whose cache id joins the union id and club id, e.g. "u1-club-42".
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

public class ClubUser extends User implements HasClubId {

	private static final long serialVersionUID = -5113519141734676941L;
	
	private String clubId;
	
	public static ClubUser fromBundle(Bundle bundle) {
		// Null if the key "user" is absent.
		return (ClubUser) bundle.getSerializable("user");
	}

	public ClubUser(String unionId, String clubId) {
		super(unionId);
		this.clubId = clubId;
	}
	
	@Override
	public String getClubId() {
		return clubId;
	}

	@Override
	public String getCacheId() {
		return unionId + "-club-" + clubId;
	}

}
