/*
 * Match win statistics for a club, parsed from the WinStatisticsPerSport message into one object
 * per sport. The element whose SportId is "total" fills the receiving object itself, while each
 * other sport gets its own instance. All of them are kept in sportStatistics so filterBySportId
 * can pick one. The first-match date is stored as text and broken into year, month and day on
 * request.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClubWinStatistics implements Cacheable, Serializable {
    /**
     * Only filled on the object loadFromNavajo was called on; per-sport instances keep this map
     * empty.
     */
    private Map<String, ClubWinStatistics> sportStatistics = new HashMap<String, ClubWinStatistics>();

    private List<Club> easyOpponents = new ArrayList<Club>();
    private List<Club> hardOpponents = new ArrayList<Club>();
    private int totalMatches = 0;
    private float wins = 0.0f;
    private float draws = 0.0f;
    private float losses = 0.0f;
    private String firstMatch;

    public ClubWinStatistics() {
        super();
    }

    @Override
    public void loadFromNavajo(Navajo source, DataOwner parameters, Context ctx, boolean saveToCache) {
        for (Message m : source.getMessage("WinStatisticsPerSport").getElements()) {
            String sportId = m.getProperty("SportId").getValue();
            // "total" maps to this object, so filterBySportId("total") and filterBySportId(null)
            // return the same instance.
            ClubWinStatistics stats = sportId.equals("total") ? this : new ClubWinStatistics();
            sportStatistics.put(sportId, stats);
            // Opponents are appended, so loading the same object twice lists them twice.
            for (Message opp : m.getMessage("EasyOpponents/Opponents").getElements()) {
                // The owner must implement HasUnionId; each opponent becomes a Club with that
                // union id, its club id, its name and its city.
                stats.easyOpponents.add(new Club(((HasUnionId) parameters).getUnionId(), opp.getProperty("ClubId").getValue(), opp.getProperty("ClubName").getValue(), opp.getProperty("City").getValue()));
            }
            for (Message opp : m.getMessage("HardOpponents/Opponents").getElements()) {
                stats.hardOpponents.add(new Club(((HasUnionId) parameters).getUnionId(), opp.getProperty("ClubId").getValue(), opp.getProperty("ClubName").getValue(), opp.getProperty("City").getValue()));
            }
            // Each figure is optional; a missing property leaves the default of 0, or null for the
            // first match.
            if (m.getProperty("MatchWinStatistics/Wins")!=null) {
            	stats.wins = Float.parseFloat(m.getProperty("MatchWinStatistics/Wins").getValue());
            }
            if (m.getProperty("MatchWinStatistics/Losses")!=null) {
            	stats.losses = Float.parseFloat(m.getProperty("MatchWinStatistics/Losses").getValue());
            }
            if (m.getProperty("MatchWinStatistics/Draws")!=null) {
            	stats.draws = Float.parseFloat(m.getProperty("MatchWinStatistics/Draws").getValue());
            }
            if (m.getProperty("MatchWinStatistics/TotalMatches")!=null) {
            	stats.totalMatches = Integer.parseInt(m.getProperty("MatchWinStatistics/TotalMatches").getValue());
            }
            if (m.getProperty("MatchWinStatistics/FirstMatch")!=null) {
            	stats.firstMatch = m.getProperty("MatchWinStatistics/FirstMatch").getValue();
            }
        }
        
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

    public List<Club> getEasyOpponents() {
        return easyOpponents;
    }

    public List<Club> getHardOpponents() {
        return hardOpponents;
    }

    public ClubWinStatistics filterBySportId(String sportId) {
        // Null means the totals; an id not present in the response gives null.
        if (sportId == null) {
            return this;
        } else {
            return sportStatistics.get(sportId);
        }
    }
    
	public int getYear() {
		// Parses firstMatch on every call and reads the date in the device's default time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		return c.get(Calendar.YEAR);
	}

	public int getMonth() {
		// Calendar.MONTH is zero-based, so January returns 0.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		return c.get(Calendar.MONTH);
	}

	public int getDay() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(firstMatch));
		return c.get(Calendar.DAY_OF_MONTH);
	}

	public String getFirstMatch() {
		return firstMatch;
	}

}
