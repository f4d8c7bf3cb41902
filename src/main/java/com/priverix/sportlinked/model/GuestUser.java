/*
 * A user with no account data, passed as null to User, whose cache entries all use the fixed id
 * guest.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

public class GuestUser extends User {
	private static final long serialVersionUID = -8790334042228406728L;

	public GuestUser() {
		super(null);
	}

	public static GuestUser fromBundle( Bundle args){
		return (GuestUser) args.getSerializable("user");
	}
	
	@Override
	public String getCacheId() {
		return "guest";
	}
}
