/*
 * Builds a sortable list of TeamMemberCar entries from a document, alongside its CarPreferences
 * message and a PresenceList parsed from that same document.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

@SuppressWarnings("serial")
public class CarList extends ArrayList<TeamMemberCar> implements Cacheable, Serializable {
	
	private Message carPreferences;
	private PresenceList presenceList;

	public Message getCarPreferences() {
		return carPreferences;
	}
	
	public PresenceList getPresenceList() {
		return presenceList;
	}
	
	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context, boolean immediate) {
		this.carPreferences = navajo.getMessage("CarPreferences");
		this.presenceList = new PresenceList();
		presenceList.loadFromNavajo(navajo, owner, context, immediate);
		
		Message matchList = navajo.getMessage("CarList");
		for (Message m : matchList.getElements()) {		
			this.add(new TeamMemberCar(((TeamForMatch) owner).getTeam().getUnionId(), m));
		}
		try {
			Collections.sort(this);
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			// sorting failures are ignored; the list keeps its loaded order
		}
	}

}
