/*
 * A list of one club's teams, filled from the Team message of a response. Each team takes its
 * union and club ids from the owning Club. filterBySportDesc and getSportDescriptions derive views
 * for picking teams by sport.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeamsForClub extends ArrayList<Team> implements Cacheable, Serializable {

	@Override
	public void loadFromNavajo(Navajo response, DataOwner owner, Context ctx, boolean cacheFlush) {
		for (Message msg : response.getMessage("Team").getElements()) {
			add(new Team(
					((Club)owner).getUnionId(),
					Integer.parseInt(msg.getProperty("TeamId").getValue()), 
					((Club)owner).getClubId(),
					msg.getProperty("TeamName").getValue(),
					msg.getProperty("SportDescription").getValue(),
					Person.readGenderFromMessage(msg)));			
		}
	}
	
	public TeamsForClub filterBySportDesc(String sportDesc) {
		// A null filter returns this same list rather than a copy, so changes to the result also
		// change the original.
		if (sportDesc == null) return this;
		TeamsForClub out = new TeamsForClub();
		for (Team team : this) {
			if (team.getSportDescription().equals(sportDesc)) {
				out.add(team);
			}
		}
		return out;
	}

	/**
	 * Keeps first-seen order without duplicates: football, hockey, football gives [football,
	 * hockey]. The contains check makes this quadratic in the number of teams.
	 */
	public List<String> getSportDescriptions() {
		List<String> out = new ArrayList<String>();
		for (Team team : this) {
			if (!out.contains(team.getSportDescription())) {
				out.add(team.getSportDescription());
			}
		}
		return out;
	}

}
