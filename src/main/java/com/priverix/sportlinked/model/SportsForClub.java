/*
 * Caches a club's sports as a map from SportId to SportDescription, filled from the elements of
 * the Sport message.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.HashMap;

public class SportsForClub extends HashMap<String, String> implements Cacheable, Serializable {

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner owner, Context c, boolean resume) {
		// Entries are added without clearing the map first, and a repeated SportId keeps the last
		// description.
		for (Message m : navajo.getMessage("Sport").getElements()) {
			this.put(m.getProperty("SportId").getValue(), m.getProperty("SportDescription").getValue());
		}
	}

}
