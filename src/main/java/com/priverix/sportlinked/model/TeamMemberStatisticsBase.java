/*
 * Builds a team member from a statistics message row, passing the person fields to the TeamMember
 * constructor with a null shirt number and an empty function, and recording the IsTeamPerson flag.
 * Subclasses call getStatistic once for each key they need, which parses that property into a
 * float and stores it in the shared statistics map. Subclasses also decide which custom columns
 * exist and how each statistic is rendered for them.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.constants.Config;

import java.util.HashMap;
import java.util.Map;

public abstract class TeamMemberStatisticsBase extends TeamMember {

	private static final long serialVersionUID = -6723020649559984700L;
	/**
	 * Keyed by property name and filled only through getStatistic; getStatistics hands out this
	 * same map, not a copy.
	 */
	private Map<String, Float> statistics = new HashMap<String, Float>();

	private boolean teamPerson;
	
	public TeamMemberStatisticsBase(String unionId, Message message) {
		super(unionId, message.getProperty("PersonId").getValue(), 
				readGenderFromMessage(message), message.getProperty("Initials").getValue(), message.getProperty("FirstName").getValue(), 
				message.getProperty("Infix").getValue(), message.getProperty("LastName").getValue(), message.getProperty("AgeClassDescription").getValue(), null, 
				message.getProperty("RoleId").getValue(), "");
		teamPerson = Boolean.parseBoolean(message.getProperty("IsTeamPerson").getValue());
	}
	
	protected void getStatistic(Message memberData, String key) {
		// Stays 0 when the value is null or cannot be parsed, so every requested key ends up in
		// the map: "12.5" is stored as 12.5, "abc" as 0.0.
		float stat = 0f;
		try {
			String value = memberData.getProperty(key).getValue();
			if (value != null) {
				stat = Float.parseFloat(value);
			}
		} catch (NumberFormatException e) {
			// The stack trace is printed only outside production builds; otherwise the failure
			// passes silently and the 0 is kept.
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
		statistics.put(key, stat);
	}
	
	public Map<String, Float> getStatistics() {
		return statistics;
	}

	@Override
	public Message toDeleteElement(NavajoFactory nf, Navajo doc) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Message toElement(NavajoFactory nf, Navajo doc, Team team) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public boolean isTeamPerson() {
		return teamPerson;
	}

	@Override
	public boolean isBasePlayer() {
		throw new RuntimeException("not implemented");
	}

	public abstract int[] getCustomColumns();

	public abstract String getCustomStatistic(int column, String statistic);

}
