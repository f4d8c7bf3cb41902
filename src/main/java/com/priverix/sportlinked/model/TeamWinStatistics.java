/*
 * Loads a team's win statistics from the WinStatistics message of a response. It builds two
 * opponent lists as Team objects under the owner's union id, and reads the win, draw, loss and
 * total counts and the first match. Counts the response lacks keep their zero defaults, and
 * firstMatch stays null. getYear, getMonth and getDay each turn firstMatch into a Calendar in the
 * device's default time zone, so they depend on loadFromNavajo having set it.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeamWinStatistics implements Cacheable, Serializable {
	
	private String firstMatch;
	private List<Team> easyOpponents = new ArrayList<Team>();
	private List<Team> hardOpponents = new ArrayList<Team>();
	private int totalMatches = 0;
	private float wins = 0, draws = 0, losses = 0;

	@Override
	public void loadFromNavajo(Navajo response, DataOwner owner, Context ctx, boolean cacheFlush) {
		Message data = response.getMessage("WinStatistics");
		// Both loops build each Team the same way; TeamId must be an integer string or
		// Integer.parseInt throws NumberFormatException.
		for (Message opponent : data.getMessage("EasyOpponents/Opponents").getElements()) {
			easyOpponents.add(new Team(
					((HasUnionId)owner).getUnionId(),
					Integer.parseInt(opponent.getProperty("TeamId").getValue()), 
					opponent.getProperty("ClubId").getValue(), 
					opponent.getProperty("TeamName").getValue(), 
					opponent.getProperty("SportDescription").getValue(), 
					Person.readGenderFromMessage(opponent)));
		}
		for (Message opponent : data.getMessage("HardOpponents/Opponents").getElements()) {
			hardOpponents.add(new Team(
					((HasUnionId)owner).getUnionId(),
					Integer.parseInt(opponent.getProperty("TeamId").getValue()), 
					opponent.getProperty("ClubId").getValue(), 
					opponent.getProperty("TeamName").getValue(), 
					opponent.getProperty("SportDescription").getValue(), 
					Person.readGenderFromMessage(opponent)));
		}
		// Each metric is read only when its property exists. Wins, losses and draws are parsed as
		// floats, so "3.5" keeps its fraction, while TotalMatches must be an integer string.
		if (data.getProperty("MatchWinStatistics/Wins") != null)
			wins = Float.parseFloat(data.getProperty("MatchWinStatistics/Wins").getValue());
		if (data.getProperty("MatchWinStatistics/Losses") != null)
			losses = Float.parseFloat(data.getProperty("MatchWinStatistics/Losses").getValue());
		if (data.getProperty("MatchWinStatistics/Draws") != null)
			draws = Float.parseFloat(data.getProperty("MatchWinStatistics/Draws").getValue());
		if (data.getProperty("MatchWinStatistics/TotalMatches") != null)
			totalMatches = Integer.parseInt(data.getProperty("MatchWinStatistics/TotalMatches").getValue());
		if (data.getProperty("MatchWinStatistics/FirstMatch") != null)
			firstMatch = data.getProperty("MatchWinStatistics/FirstMatch").getValue();
	}

	public float getDraws() {
		return draws;
	}

	public float getLosses() {
		return losses;
	}

	public float getWins() {
		return wins;
	}

	public int getTotalMatches() {
		return totalMatches;
	}

	public List<Team> getEasyOpponents() {
		return easyOpponents;
	}

	public List<Team> getHardOpponents() {
		return hardOpponents;
	}

	public int getYear() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		return cal.get(Calendar.YEAR);
	}

	public int getMonth() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		// Calendar.MONTH is zero-based, so a first match in March returns 2.
		return cal.get(Calendar.MONTH);
	}

	public int getDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		return cal.get(Calendar.DAY_OF_MONTH);
	}

	public String getFirstMatch() {
		return firstMatch;
	}
	
}
