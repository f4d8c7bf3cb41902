/*
 * Holds, in static fields, the digital match form of one match together with the teams, officials,
 * match events and charge codes built from it. update parses a Navajo document into either a
 * simple form or a full set of match details, match form, teams, officials and events. It also
 * saves the raw document to the cache file "dwf" so that onResume can rebuild the same state
 * later. setMatch must come first, since update compares the document's MatchId with that match,
 * and accessors that read matchForm or matchDetails need a full form to have loaded. Other methods
 * compute scores from events, fill Android spinners and radio groups from selection properties,
 * and decide which users may select teams, change officials or lock teams.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Selection;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.constants.Period;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.OfficialGroup;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.ProgramItemMatchSecretary;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DWFManager {

	/**
	 * The match whose form is loaded, set through setMatch. update reads its MatchId, union id and
	 * teams, so it must be set before update runs; reset leaves it in place.
	 */
	private static ProgramItemMatch match;

	/**
	 * Filled only by a full update. After reset, and in the simple-form case, matchDetails and
	 * matchForm are null, so accessors that read them throw NullPointerException. A non-null
	 * simpleMatchForm marks simple mode.
	 */
	private static Message matchDetails, matchForm, simpleMatchForm;
	
	/**
	 * Placeholder teams with id 0, so getTeam and findPlayer see non-null teams before any update.
	 * reset installs fresh placeholders of the same kind.
	 */
	private static Team homeTeam = new Team(null, 0, null, null, null, 0);
	private static Team awayTeam = new Team(null, 0, null, null, null, 0);
	
	/**
	 * approvedOfficials holds the group reference captured by approveOfficials;
	 * isOfficialsApproved compares it with officials.
	 */
	private static OfficialGroup officials, approvedOfficials;
	private static Message mongo;
	private static DWFMatchEvents matchEvents = new DWFMatchEvents();
	/**
	 * Replaced only by updateChargeCodes. reset does not touch them, so they survive a form
	 * reload.
	 */
	private static DWFChargeCodes yellowChargeCodes = new DWFChargeCodes(null);
	private static DWFChargeCodes redChargeCodes = new DWFChargeCodes(null);
	
	public enum GoalCountType {AUTO, MANUAL};
	
	/**
	 * getGoals and updateGoals use this to decide whether scores come from events (AUTO) or from
	 * the stored HomeScore and AwayScore (MANUAL). update overwrites it from
	 * mandatoryAutoGoalCount.
	 */
	private static GoalCountType goalCountType = GoalCountType.MANUAL;
	
	private static boolean finalized = false;
	
	/**
	 * Result of the last update: true once a form loaded, false after a failure. reset leaves it
	 * unchanged.
	 */
	private static boolean correct = true;
	
	public static final long LIVE_UPDATE_DELAY = 5000;
	
	// simple match form
	
	public static boolean isSimpleMatchForm() {
		return DWFManager.simpleMatchForm != null;
	}
	
	public static Message getSimpleMatchForm() {
		return DWFManager.simpleMatchForm;
	}
	
	// end simple match form
	
	public static boolean isMandatoryGenderBalance() {
		// Boolean.parseBoolean gives false for a null or non-"true" value, so a property without a
		// value reads as not mandatory.
		return Boolean.parseBoolean(DWFManager.matchForm.getProperty("MandatoryGenderBalance").getValue());
	}
	
	public static void setTotalTimePenalty(boolean home, int timePenalty) {
		// The property name is built from the side, so home writes "HomeTotalTimePenalty" and away
		// writes "AwayTotalTimePenalty".
		DWFManager.matchForm.getProperty((home ? "Home" : "Away") + "TotalTimePenalty").setValue(String.valueOf(timePenalty));
	}
	
	
	public static int getTotalTimePenalty(boolean home) {
		int result = 0;
		// Any failure, such as no form, an empty value or a non-numeric value, leaves the result
		// at 0.
		try {
			result = Integer.parseInt(DWFManager.matchForm.getProperty((home ? "Home" : "Away") + "TotalTimePenalty").getValue());
		} catch(Exception e) {
			// ignore
		}
		return result;
	}
	
	public static boolean isHomeTrainerLicenseMandatory() {
		return Boolean.parseBoolean(DWFManager.matchForm.getProperty("HomeTrainerLicenseMandatory").getValue());
	}
	
	public static boolean isAwayTrainerLicenseMandatory() {
		return Boolean.parseBoolean(DWFManager.matchForm.getProperty("AwayTrainerLicenseMandatory").getValue());
	}
	
	public static int getMaxOlderPlayerCount() {
		// Returns -1 when the value cannot be read or parsed, so a caller can tell a missing limit
		// from a real count of 0.
		int result = -1;
		try {
			result = Integer.parseInt(DWFManager.matchForm.getProperty("MaxOlderPlayerCount").getValue());
		} catch(Exception e) {
			// ignore
		}
		return result;
	}
	
	public static boolean hasPrecedingMatch() {
		// Only checks that a value is present. getPrecedingMatchId parses it and throws
		// NumberFormatException for a non-numeric value.
		return DWFManager.matchForm.getProperty("PrecedingMatchId").getValue() != null;
	}
	
	public static int getPrecedingMatchId() {
		return Integer.parseInt(DWFManager.matchForm.getProperty("PrecedingMatchId").getValue());
	}
	
	public static String getInfo() {
		return DWFManager.matchForm.getProperty("Info").getValue();
	}

	public static synchronized void updateChargeCodes(Navajo in) {
		// Each card type takes its codes from the ChargeCodes submessage under its own YELLOW_CARD
		// or RED_CARD message, and each list replaces the previous one.
		yellowChargeCodes = new DWFChargeCodes(in.getMessage("YELLOW_CARD").getMessage("ChargeCodes"));
		redChargeCodes = new DWFChargeCodes(in.getMessage("RED_CARD").getMessage("ChargeCodes"));
	}
	
	public static synchronized void setMatch(ProgramItemMatch match) {
		DWFManager.match = match;
		
	}
	
	public static void onResume(FragmentActivity activity) {
		try {
			// Reloads the copy written by the last update, and update then rewrites the same file.
			// Any failure, including a missing file before the first update, is swallowed and
			// leaves the current state as it is.
			FileInputStream in = new FileInputStream(new File(activity.getCacheDir(), "dwf"));
			Navajo cached;
			try {
				cached = NavajoFactory.getInstance().createNavajo(in);
			} finally {
				in.close();
			}
			DWFManager.update(activity, cached);
		} catch(Exception e) {
			// ignore
		}
	}
	
	public static synchronized boolean update(Activity activity, Navajo navajo) {
		// reset runs first so no part of a previous form survives; each branch below then fills
		// only the fields it uses.
		reset();
		finalized = false;
		
		try {
			// The raw document is saved before parsing so onResume can rebuild the state. A failed
			// write is only reported, and parsing goes on.
			File f = new File(activity.getCacheDir(), "dwf");
			
			try {
				FileOutputStream out = new FileOutputStream(f, false);
				try {
					navajo.write(out);
				} finally {
					out.close();
				}
			} catch(Exception e) {
				Report.warn(activity, e);
			}
			
			// In simple mode only this message and the match's own teams are kept. matchDetails,
			// matchForm, officials and events stay cleared by reset, so accessors that read them
			// must not be used in this mode.
			if(navajo.getMessage("SimpleMatchForm") != null) {
				DWFManager.simpleMatchForm = navajo.getMessage("SimpleMatchForm");
				
				// A mismatch throws into the catch below, which resets the state and returns
				// false.
				if(Integer.parseInt(DWFManager.simpleMatchForm.getProperty("MatchId").getValue()) != DWFManager.match.getMatchId()) {
					throw new Exception("incorrect matchid:  " + Integer.parseInt(DWFManager.simpleMatchForm.getProperty("MatchId").getValue()) + " (from match=" + DWFManager.match.getMatchId() + ")");
				}            
				
				DWFManager.homeTeam = DWFManager.match.getHomeTeam();
				DWFManager.awayTeam = DWFManager.match.getAwayTeam();
				
				correct = true;
				return true;
				
			} else {
				DWFManager.matchDetails = navajo.getMessage("MatchDetails");
				
				if(DWFManager.matchDetails == null) {
	    			throw new NullPointerException("match details is null!");
	    		}
				
				DWFManager.matchForm = navajo.getMessage("MatchForm");
				
				if(DWFManager.matchForm == null) {
					throw new NullPointerException();
				}
				
				DWFManager.mongo = navajo.getMessage("__Mongo__");
				
				// Team id, organisation and name come from the top-level MatchForm, while team
				// gender comes from the side's own MatchForm submessage. A missing message or a
				// non-numeric id ends in the catch block.
				DWFManager.homeTeam = new Team(DWFManager.match.getUnionId(), Integer.parseInt(DWFManager.matchForm.getProperty("HomeTeamId").getValue()), DWFManager.matchForm.getProperty("HomeOrganizationId").getValue(), DWFManager.matchForm.getProperty("HomeTeamName").getValue(), null, Integer.parseInt(navajo.getMessage("HomeTeam").getMessage("MatchForm").getProperty("TeamGender").getValue()));
				DWFManager.homeTeam.loadFromDWFMessage(navajo.getMessage("HomeTeam").getMessage("MatchPersons"));
				DWFManager.homeTeam.setQuickSearch(navajo.getMessage("HomeTeam").getMessage("QuickSearchPlayer"), navajo.getMessage("HomeTeam").getMessage("QuickSearchStaff"));
				DWFManager.homeTeam.setMongo(navajo.getMessage("HomeTeam").getMessage("MatchForm").getProperty("MongoId").getValue(), navajo.getMessage("HomeTeam").getMessage("__Mongo__"));
				
				DWFManager.awayTeam = new Team(DWFManager.match.getUnionId(), Integer.parseInt(DWFManager.matchForm.getProperty("AwayTeamId").getValue()), DWFManager.matchForm.getProperty("AwayOrganizationId").getValue(), DWFManager.matchForm.getProperty("AwayTeamName").getValue(), null, Integer.parseInt(navajo.getMessage("AwayTeam").getMessage("MatchForm").getProperty("TeamGender").getValue()));
				DWFManager.awayTeam.loadFromDWFMessage(navajo.getMessage("AwayTeam").getMessage("MatchPersons"));
				DWFManager.awayTeam.setQuickSearch(navajo.getMessage("AwayTeam").getMessage("QuickSearchPlayer"), navajo.getMessage("AwayTeam").getMessage("QuickSearchStaff"));
				DWFManager.awayTeam.setMongo(navajo.getMessage("AwayTeam").getMessage("MatchForm").getProperty("MongoId").getValue(), navajo.getMessage("AwayTeam").getMessage("__Mongo__"));
				
				// The officials group receives the whole document and the match, and loads its own
				// entries from them.
				DWFManager.officials = new OfficialGroup();
				DWFManager.officials.loadFromNavajo(navajo, DWFManager.match, activity, false);
				
				DWFManager.matchEvents = new DWFMatchEvents(DWFManager.match.getUnionId(), navajo.getMessage("MatchEvents"));
				
				// The goal counting mode follows the form's MandatoryGoalTakersCategory flag,
				// replacing any value set earlier through setGoalCountType.
				DWFManager.goalCountType = DWFManager.mandatoryAutoGoalCount() ? GoalCountType.AUTO : GoalCountType.MANUAL;
				
				correct =  true;
				
				// The MatchId is checked only after all state has been built. On a mismatch the
				// catch block resets everything, so nothing of a wrong match's form stays loaded.
				if(Integer.parseInt(DWFManager.matchForm.getProperty("MatchId").getValue()) != DWFManager.match.getMatchId()) {
					throw new Exception("incorrect matchid:  " + Integer.parseInt(DWFManager.matchForm.getProperty("MatchId").getValue()) + " (from match=" + DWFManager.match.getMatchId() + ")");
				}            
				
				return true;
			}
		} catch(Exception e) {
			// Any failure clears the partial state and is flagged through isCorrect. The document
			// is attached to the warning, tagged with the current time in milliseconds.
			correct = false;
			reset();
			
			if(Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
			Report.warn(activity, e, "" + System.currentTimeMillis(), navajo);
			return false;
		}
	}
	
	public static synchronized boolean isCorrect() {
		return correct;
	}
	
	public static synchronized void setFinalized(boolean finalized) {
		DWFManager.finalized = finalized;
	}
	
	public static synchronized boolean isFinalized() {
		return finalized;
	}
	
	public static synchronized OfficialGroup getOfficials() {
		return officials;
	}
	
	public static synchronized Team getTeam(boolean home) {
		// Before any update, and after reset, these are the id-0 placeholder teams rather than
		// null.
		return (home ? homeTeam : awayTeam);
	}
	
	public static synchronized Team getHomeTeam() {
		return DWFManager.homeTeam;
	}
	
	public static synchronized Team getAwayTeam() {
		return DWFManager.awayTeam;
	}
	
	public static synchronized Team getTeam(Person person, CompetitionDataForUser competitionData) {
		// Home is tested before away, so when both match, the home team is returned. A team counts
		// when competitionData marks it as the user's own team or when the person is one of its
		// members.
		for(Team team : new Team[] {DWFManager.homeTeam, DWFManager.awayTeam}) {
			if((competitionData != null && competitionData.isOwnTeam(team.getTeamId())) || team.getMember(person.getPersonId()) != null) {
				return team;
			}
		}
		return null;
	}
	
	public static synchronized boolean allowsBasePlayers() {
		return Boolean.parseBoolean(DWFManager.matchDetails.getProperty("AllowsBasePlayers").getValue());
	}
	
	public static synchronized boolean mandatoryEventTime() {
		return Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryEventTime").getValue());
	}
	
	public static synchronized boolean allowsPenalties() {
		return Boolean.parseBoolean(DWFManager.matchDetails.getProperty("OptionalPenaltyTakersCategory").getValue());
	}
	
	/**
	 * 
	 * @return if the extra time minutes is set to anything, it will return true, unless the setting is empty or zero in that case it will return false
	 */
	public static synchronized boolean hasExtraTime() {
		String extraTimeMinutes  = DWFManager.matchDetails.getProperty("DurationOneHalfExtraPlayTime").getValue();
		if (Util.isEmpty(extraTimeMinutes) || "0".equals(extraTimeMinutes)) {
			return false;
		}
		
		return true;
	}
	
	public static synchronized int getMinNrPlayers() {
		return Integer.parseInt(DWFManager.matchDetails.getProperty("MinPlayerCount").getValue());
	}
	
	public static synchronized int getMaxNrPlayers() {
		return Integer.parseInt(DWFManager.matchDetails.getProperty("MaxPlayerCount").getValue());
	}
	
	public static synchronized int getMaxBasePlayers() {
		return Integer.parseInt(DWFManager.matchDetails.getProperty("MaxBasePlayerCount").getValue());
	}
	
	public static synchronized int getMinBasePlayers() {
		return Integer.parseInt(DWFManager.matchDetails.getProperty("MinBasePlayerCount").getValue());
	}
	
	public static synchronized String getGameType() {
		// Prefers GameTypeNew, falls back to GameType, and returns an empty string when neither
		// property exists.
		return DWFManager.matchDetails.getProperty("GameTypeNew") != null ? DWFManager.matchDetails.getProperty("GameTypeNew").getValue() : DWFManager.matchDetails.getProperty("GameType") != null ? DWFManager.matchDetails.getProperty("GameType").getValue() : "";
	}
	
	public static synchronized boolean isShirtNumberMandatory() {
		return DWFManager.matchDetails.getProperty("MandatoryShirtNumbers") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryShirtNumbers").getValue()) : false;
	}
	
	/**
	 * Sorting happens in place on the shared list, so later unordered callers also see the sorted
	 * order. The live list itself is returned, and changes made to it change the stored events.
	 */
	public static synchronized DWFMatchEvents getMatchEvents(boolean order) {
		if (order) {
			Collections.sort(matchEvents);
		}
		return matchEvents;
	}
	
	public static synchronized void setManualGoals(boolean home, int nrGoals)
	{
		// Negative counts are ignored and leave the stored score as it is.
		if (nrGoals >= 0) {
			String propertyName = home ? "HomeScore" : "AwayScore";
			matchForm.getProperty(propertyName).setValue(nrGoals);
		}
	}
	
	public static synchronized int getManualGoals(boolean home)
	{
		String propertyName = home ? "HomeScore" : "AwayScore";
		// A null value reads as 0; a non-numeric value throws NumberFormatException.
		return matchForm.getProperty(propertyName).getValue() != null ?  Integer.parseInt(matchForm.getProperty(propertyName).getValue()) : 0;
	}
	
	public static synchronized  int getPenaltyScore(boolean home) 
	{
		String propertyName = home ? "HomePenaltyShots" : "AwayPenaltyShots";
		// A null value reads as -1, meaning penalty shots are not in use. setPenaltyScore writes
		// null for any negative value, so setPenaltyScore(true, -1) followed by
		// getPenaltyScore(true) gives -1 again.
		return matchForm.getProperty(propertyName).getValue() != null ? Integer.parseInt(matchForm.getProperty(propertyName).getValue()) : -1;
	}
	
	public static synchronized void setPenaltyScore(boolean home, int penaltyScore)
	{
		String propertyName = home ? "HomePenaltyShots" : "AwayPenaltyShots";
		matchForm.getProperty(propertyName).setValue(penaltyScore < 0 ? null : penaltyScore);
	}
	
	public static synchronized int getExtraTimeScore(boolean home) 
	{
		String propertyName = home ? "HomeScoreExtraTime" : "AwayScoreExtraTime";
		// Uses the same -1 convention as getPenaltyScore. hasExtension treats extra time as in use
		// only when both sides hold a value.
		return matchForm.getProperty(propertyName).getValue() != null ? Integer.parseInt(matchForm.getProperty(propertyName).getValue()) : -1;
	}
	
	public static synchronized void setExtraTimeScore(boolean home, int penaltyScore)
	{
		String propertyName = home ? "HomeScoreExtraTime" : "AwayScoreExtraTime";
		matchForm.getProperty(propertyName).setValue(penaltyScore < 0 ? null : penaltyScore);
	}
	
	public static synchronized int getAutomaticGoals(boolean home)
	{
		// Example trace: home events THREE_POINTS, TWO_POINTS and GOAL plus one away OWN_GOAL give
		// home 3 + 2 + 1 + 1 = 7 and away 0. An event whose isHome throws is skipped.
		int automaticGoals = 0;
		
		for(DWFMatchEvent p : getMatchEvents(false)) {
			if(p.getMatchEvent() == MatchEvent.THREE_POINTS) {
				// consider a three point score as 3 [basketball]
				try {
					if(home == p.isHome()){
						automaticGoals+=3;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if(p.getMatchEvent() == MatchEvent.TWO_POINTS) {
				// consider a two point score as 2 [basketball]
				try {
					if(home == p.isHome()){
						automaticGoals+=2;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if(p.getMatchEvent() == MatchEvent.FREE_THROW) {
				// consider a free throw a score [basketball]
				try {
					if(home == p.isHome()){
						automaticGoals++;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if(p.getMatchEvent() == MatchEvent.GOAL) {
				// consider a goal as score 1
				try {
					if(home == p.isHome()){
						automaticGoals++;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if(p.getMatchEvent() == MatchEvent.OWN_GOAL) {
				// own goals count for the other team
				try {
					if(home != p.isHome()){
						automaticGoals++;
					}
				} catch(Exception e) {
					// ignore
				}
			}
		}
		return automaticGoals;
	}
	
	public static synchronized int getAutomaticGoalsRegular(boolean home)
	{
		// Unlike getAutomaticGoals, this counts only GOAL and OWN_GOAL events outside extra time
		// and ignores point events. An own goal still counts for the other side.
		int numberOfGoals = 0;
		
		for(DWFMatchEvent p : getMatchEvents(false)) {
			if(p.getMatchEvent() == MatchEvent.GOAL && !p.isExtraTime()) {
				try {
					if(home == p.isHome()){
						numberOfGoals++;
					}
				} catch(Exception e) {
					// ignore
				}
			}
			if(p.getMatchEvent() == MatchEvent.OWN_GOAL && !p.isExtraTime()) {
				try {
					if(home !=p.isHome()){
						numberOfGoals++;
					}
				} catch(Exception e) {
					// ignore
				}
			}
		}
		return numberOfGoals;
	}
	
	public static synchronized List<DWFMatchEvent> getCards(boolean home) {
		// Takes the events of one side that carry a charge code and sorts them by their natural
		// order before returning them.
		List<DWFMatchEvent> events = matchEvents.getChargeCodeEvents(home);
		Collections.sort(events);
		return events;
	}
	
	public static synchronized Period getPeriod(int minute) {
		// A minute below -1 means the latest event, and becomes the last index. Exactly -1 skips
		// the loop and yields START. The index is then clamped to the last event, and the walk
		// goes back to the nearest event that has a period. Example: with 5 events and minute 10,
		// the search starts at index 4; if events 4 and 3 have no period, event 2's period is
		// returned.
		minute = minute < -1 ? getMatchEvents(false).size() - 1 : minute;
		minute = Math.min(minute, DWFManager.matchEvents.size() - 1);
		for(int i = minute; i >= 0; i--) {
			if(DWFManager.matchEvents.get(i).getPeriod() != null) {
				return DWFManager.matchEvents.get(i).getPeriod();
			}
		}
		// Also returned when there are no events, since size minus one is then -1 and the loop
		// never runs.
		return Period.START;
	}
	
	public static synchronized TeamMember findPlayer(String personId, Team[] teans) {
		
		// A null array means both the home and the away team are searched.
		if (teans == null) {
			teans = new Team[] {homeTeam, awayTeam};
		}
		
		for(Team team : teans) {
			// Each team's active members are searched before its removed members, and home before
			// away, so the first team holding the person wins.
			for(TeamMember member : team) {
				if(member.getPersonId().equals(personId)) {
					return member;
				}
			}
			for(TeamMember member : team.getRemoved()) {
				if(member.getPersonId().equals(personId)) {
					return member;
				}
			}
		}    
		
		return null;
	}
	
	public static synchronized boolean isHomeTeamLocked() {		
		return Boolean.parseBoolean(matchForm.getProperty("HomeTeamLocked").getValue());
	}
	
	public static synchronized boolean isAwayTeamLocked() {
		return Boolean.parseBoolean(matchForm.getProperty("AwayTeamLocked").getValue());
	}
	
	public static synchronized Message getMongo() {
		return mongo;
	}
	
	public static synchronized String getMongoId() {
		return matchForm.getProperty("_id").getValue();
	}
	
	public static synchronized boolean isMatchStartedAccordingToEvents() {
		
		for(int i = 0; i < getMatchEvents(false).size(); i++) {
			if(DWFManager.matchEvents.get(i).getPeriod() == Period.START) {
				return true;
			}
		}
	
		return false;
	}
	
	public static boolean isYellowCardsEnabled() {
		// Without the property, yellow cards are on and time penalties are off. With it, its value
		// switches on at most one of the two.
		return DWFManager.matchForm.getProperty("MandatoryRegistrations") == null ? true : "YELLOW_CARD".equals(DWFManager.matchForm.getProperty("MandatoryRegistrations").getValue());
	}
	
	public static boolean isTimePenaltiesEnabled() {
		return DWFManager.matchForm.getProperty("MandatoryRegistrations") == null ? false : "TIME_PENALTY".equals(DWFManager.matchForm.getProperty("MandatoryRegistrations").getValue());
	}
	
	public static synchronized List<DWFChargeCode> getChargeCodes(MatchEvent event) {
		// Other event types have no charge code list and get null.
		if(event == MatchEvent.RED) {			
			return DWFManager.redChargeCodes;
		}
		if(event == MatchEvent.YELLOW) {
			return DWFManager.yellowChargeCodes;
		}
		return null;
	}
	
	public static synchronized int indexOfChargeCode(String chargeCode) {
		// Only the yellow list is searched, and an unknown code falls back to 0, the first
		// position.
		for(int i = 0; i < yellowChargeCodes.size(); i++) {
			if(yellowChargeCodes.get(i).getChargeCode().equals(chargeCode)) {
				return i;
			}
		}
		return 0;
	}
	
	public static synchronized Message getMatchForm() {
		return matchForm;
	}
	
	public static synchronized Message getMatchDetails() {
		return matchDetails;
	}
	
	public static synchronized void updateStatusRadioGroup(RadioGroup radioGroup, Context context) {
		populateRadioGroup(radioGroup, context, "Status");
	}
	
	public static synchronized void updateMatchStatusSpinner(Spinner spinner, Context context) {
		// The property depends on whether the match has started. For a match not yet started, the
		// first selection is hidden from the spinner.
		populateSelectionSpinner(spinner, context, isMatchStarted() ? "FinishReasonStartedMatch" : "FinishReasonNotStartedMatch", DWFManager.matchDetails, !isMatchStarted());
	}
	
	public static synchronized void updateDisciplineStatusSpinner(Spinner spinner, Context context) {
		populateSelectionSpinner(spinner, context, "DisciplineStatus", DWFManager.matchForm, false);
	}
	
	public static synchronized void updateDisciplinePeriodSpinner(Spinner spinner, Context context) {
		populatePeriodSpinner(spinner, context, "DisciplinePeriod");
	}
	
	public static synchronized void updateEndMatchAfterSpinner(Spinner spinner, Context context) {
		populatePeriodSpinner(spinner, context, "EndMatchAfter");
	}
	
	private static synchronized void populatePeriodSpinner(Spinner spinner, final Context context, String propertyName) {
		// The period list depends on the union and on the penalty and extra-time settings in
		// matchDetails. Null entries are shown as "-".
		final Period[] periods = Period.getAllPeriods(match.getUnionId(),allowsPenalties(),hasExtraTime());
	
		spinner.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item_normal, parent, false);
				}
				if(periods[position] == null) {
					((TextView)convertView.findViewById(android.R.id.text1)).setText("-");
				} else {
					((TextView)convertView.findViewById(android.R.id.text1)).setText(periods[position].getTextId());
				}

				return convertView;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
				}
				((TextView)convertView.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(R.color.grey_text_johan));
				
				if(periods[position] == null) {
					((TextView)convertView.findViewById(android.R.id.text1)).setText("-");
				} else {
					((TextView)convertView.findViewById(android.R.id.text1)).setText(periods[position].getTextId());
				}
		
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				// All items report id 0, so callers must use the position rather than the id.
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				return periods[position];
			}
			
			@Override
			public int getCount() {
				return periods.length;
			}
		});
		
		// Selects the first period whose code equals the stored selected value. An exception for
		// one entry, such as a null period, no selection or a non-numeric value, sets position 0
		// and the loop continues, so a later match still wins. With no match and no exception, the
		// spinner keeps its position.
		for(int i = 0; i < periods.length; i++) {
			try {
				if(periods[i].getSportlinkCode() == Integer.parseInt(DWFManager.matchForm.getProperty(propertyName).getSelected().getValue())) {
					spinner.setSelection(i);
					return;
				}
			} catch(Exception e) {
				spinner.setSelection(0);
			}
		}
	}
	
	/**
	 * Its callers here all hold the class lock, so it does not take the lock itself.
	 */
	private static void populateSelectionSpinner(Spinner spinner, final Context context, final String propertyName, final Message message, final boolean skipFirst) {
		spinner.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.simple_spinner_item_normal, parent, false);
				}
				((TextView)convertView.findViewById(android.R.id.text1)).setText(((Selection)getItem(position)).getName());

				return convertView;
			}
			
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
				}
				((TextView)convertView.findViewById(android.R.id.text1)).setTextColor(context.getResources().getColor(R.color.grey_text_johan));
				((TextView)convertView.findViewById(android.R.id.text1)).setText(((Selection)getItem(position)).getName());
		
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public Object getItem(int position) {
				// skipFirst shifts every position by one so the first selection never shows.
				// Example: with selections A, B and C and skipFirst on, getCount is 2, position 0
				// gives B, and a selected C sets spinner position 1. The property is looked up on
				// each call, so the adapter reflects later changes to the message.
				return message.getProperty(propertyName).getAllSelections().get((skipFirst ? 1 : 0) + position);
			}
			
			@Override
			public int getCount() {
				return message.getProperty(propertyName).getAllSelections().size() - (skipFirst ? 1 : 0);
			}
		});
		
		// Converts the index of the selected entry into a spinner position with the same offset
		// the adapter uses.
		for(int i = 0; i < message.getProperty(propertyName).getAllSelections().size(); i++) {
			if(message.getProperty(propertyName).getAllSelections().get(i).isSelected()) {
				spinner.setSelection(i - (skipFirst ? 1 : 0));
				break;
			}
		}
	}
	
	private static void populateRadioGroup(RadioGroup radioGroup, Context context, String property) {
		radioGroup.removeAllViews();
		
		ArrayList<Selection> selections = DWFManager.matchForm.getProperty(property).getAllSelections();
		for(int i = 0; i < selections.size(); i++) {
			RadioButton radioButton = new RadioButton(context);
			// The button id equals the selection's index, so a checked id can be used directly as
			// an index into getAllSelections.
			radioButton.setId(i);
			radioButton.setText(selections.get(i).getName());
			radioButton.setChecked(selections.get(i).isSelected());
			radioGroup.addView(radioButton);
		}
	}
	
	public static synchronized String getDisciplineMinute() {
		return DWFManager.matchForm.getProperty("DisciplineOffsetTime").getValue();
	}
	
	public static synchronized void setDisciplineMinute(int minute) {
		// The minute is written into both messages so each copy holds the same value.
		DWFManager.matchDetails.getProperty("DisciplineOffsetTime").setValue(minute);
		DWFManager.matchForm.getProperty("DisciplineOffsetTime").setValue(minute);
	}
	
	public static synchronized void setDisciplineStatus(Selection selection) {
		DWFManager.matchForm.getProperty("DisciplineStatus").setSelected(selection);
	}
	
	public static synchronized String getDisciplineStatus() {
		return DWFManager.matchForm.getProperty("DisciplineStatus").getSelected().getValue();
	}
	
	public static synchronized void setDisciplinePeriod(Period period) {
		// The period is matched to its selection by its code written as a string.
		DWFManager.matchForm.getProperty("DisciplinePeriod").setSelected(DWFManager.matchForm.getProperty("DisciplinePeriod").getSelectionByValue(String.valueOf(period.getSportlinkCode())));
	}
	
	public static synchronized void setEndMatchAfter(Period period) {
		// A null period leaves the stored selection unchanged.
		if(period == null){
			return;
		} else {
			DWFManager.matchForm.getProperty("EndMatchAfter").setSelected(DWFManager.matchForm.getProperty("EndMatchAfter").getSelectionByValue(String.valueOf(period.getSportlinkCode())));
		}
	}
	
	public static synchronized String getMatchStatus() {
		return DWFManager.matchForm.getProperty("Status").getSelected().getValue();
	}
	
	public static synchronized void setMatchStatus(String status) {
		// The first selection with an equal value is chosen; an unknown status leaves the current
		// selection in place.
		for(Selection selection : DWFManager.matchForm.getProperty("Status").getAllSelections()) {
			if(selection.getValue().equals(status)) {
				DWFManager.matchForm.getProperty("Status").setSelected(selection);
				break;
			}
		}
	}
	
	public static synchronized void approveOfficials() {
		// Stores the same group reference, not a copy, so the approval holds until update or reset
		// replaces officials.
		approvedOfficials = officials;
	}
	
	public static synchronized boolean isOfficialsApproved() {
		if(DWFManager.approvedOfficials == null || officials == null) {
			return false;
		}
		
		if(DWFManager.approvedOfficials.size() != officials.size()) {
			return false;
		}
		
		for(int i = 0; i < officials.size(); i++) {
			// Entries match when they are identical or equal, so both the count and the order of
			// officials must agree.
			if(officials.get(i) != approvedOfficials.get(i) && !officials.get(i).equals(approvedOfficials.get(i))) {
				return false;
			}
		}
		
		return true;
	}
	
	public static synchronized boolean hasCorrectChargeCodes(boolean home) {
		for(DWFMatchEvent matchEvent : getMatchEvents(false).getChargeCodeEvents(home)) {
			// A charge code that is null, empty or "-" counts as missing.
			if(matchEvent.getChargeCode() == null || matchEvent.getChargeCode().equals("") || matchEvent.getChargeCode().equals("-")) {
				return false;
			}
		}
		
		return true;
	}
	
	public static synchronized boolean isMatchEventsApproved() {
	   	
		// Status "-1" blocks approval before any charge code is checked.
		if(DWFManager.matchForm.getProperty("Status").getSelected().getValue().equals("-1") == true) {
			return false;
		}

		if(hasCorrectChargeCodes(true) && hasCorrectChargeCodes(false)) {
			return true;
		}
   	
		return false;
	}

	public static synchronized boolean shouldShowChargeCodeDescription(String code2){
		return !Util.isKNKV(code2);
	}
	
	public static synchronized boolean isTeamLockAuthorized(User user) {
		// Checks run in order: club and backend users always pass. Next, any user for whom
		// Util.isKNZB and Util.isNBB are false passes when the match is a
		// ProgramItemMatchSecretary. Finally, a Person passes per isOfficial once officials are
		// loaded; everyone else is refused.
		if(user != null && (user instanceof ClubUser || user instanceof BackendUser)) {
			return true;
		}
		if(user != null && !Util.isKNZB(user) && !Util.isNBB(user) && match instanceof ProgramItemMatchSecretary) {
			return true;
		}
		if(user != null && user instanceof Person && officials != null && !Util.isKNZB(user) && !Util.isNBB(user)) {
			return isOfficial(user);
		}
		return false;
	}

	public static synchronized boolean hasExtension() {
		return matchForm.getProperty("HomeScoreExtraTime").getValue() != null &&  matchForm.getProperty("AwayScoreExtraTime").getValue() != null;
	}

	public static synchronized void setHasExtension(boolean hasExtension) {
		// Enabling writes 0 to both sides and disabling writes null, which hasExtension and
		// getExtraTimeScore read back as off and -1.
		matchForm.getProperty("HomeScoreExtraTime").setValue(hasExtension ? 0 : null );
		matchForm.getProperty("AwayScoreExtraTime").setValue(hasExtension ? 0 : null );
	}
	
	public static synchronized boolean hasPenalties() {
		return matchForm.getProperty("HomePenaltyShots").getValue() != null &&  matchForm.getProperty("AwayPenaltyShots").getValue() != null;
	}
	
	public static synchronized void setPenalties(boolean hasPenalties) {
		
		// Enabling writes 0 to both sides and disabling writes null, which hasPenalties and
		// getPenaltyScore read back as off and -1.
		matchForm.getProperty("HomePenaltyShots").setValue(hasPenalties ? 0 : null);
		matchForm.getProperty("AwayPenaltyShots").setValue(hasPenalties ? 0 : null);
	}

	public static synchronized void setManualGoalsExtension(boolean home, int nrGoals) {
		String propertyName = (home) ? "Home" : "Away";
		matchForm.getProperty(propertyName + "ScoreExtraTime").setValue(nrGoals);
	}
	
	public static synchronized void setManualGoalsPenalties(boolean home, int nrGoals) {
		String propertyName = (home) ? "Home" : "Away";
		matchForm.getProperty(propertyName + "PenaltyShots").setValue(nrGoals);
	}

	public static synchronized DWFMatchEvent getMatchEvent(boolean home, MatchEvent event, int index) {
		int count = 0;
		// Events are matched by team id rather than by the isHome flag used in getSubs. index
		// counts from 0, so index 1 returns the side's second event of that type in list order,
		// and null comes back when fewer exist.
		int teamId = getTeam(home).getTeamId();
		for (int i=0; i< getMatchEvents(false).size(); i++) {
			if (matchEvents.get(i).getMatchEvent() == event && matchEvents.get(i).getTeam().getTeamId() == teamId) {
				if (index == count) {
					return matchEvents.get(i);
				}
				count++;
			}
		}
		return null;
	}
	
	public static synchronized List<DWFMatchEvent> getSubs(boolean home) {
		List<DWFMatchEvent> result = new ArrayList<DWFMatchEvent>();
		// Builds a new list holding the side's substitutions in the current event order.
		for (int i=0; i< getMatchEvents(false).size(); i++) {
			if (matchEvents.get(i).getMatchEvent() == MatchEvent.SUBSTITUTE && matchEvents.get(i).isHome() == home) {
				result.add(matchEvents.get(i));
			}
		}
		return result;
	}

	public static synchronized boolean isChangeAllowedAccordingToDate(ProgramItemMatch match) {
		// The ServerTime value is compared directly with the truncated match timestamp. Any
		// missing or non-numeric value gives false.
		try {
			if(Util.isKNZB(match) || Util.isNBB(match)) {
				return Long.parseLong(matchForm.getProperty("ServerTime").getValue()) >= DateUtil.trunc(match.getTimestamp()) - 4 * DateUtil.WEEK; // knzb and nbb can change from four weeks before the match
			} else {
				return Long.parseLong(matchForm.getProperty("ServerTime").getValue()) >= DateUtil.trunc(match.getTimestamp()); // others only from the day of the match
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static synchronized String getOrganizingDistrictId() {
		return DWFManager.matchForm.getProperty("OrganizingDistrictId").getValue();
	}

	public static synchronized boolean isTemporarySuspended() {
		return Boolean.parseBoolean(DWFManager.matchForm.getProperty("TempCancelled").getValue());
	}

	public static synchronized void setTemporarySuspended(boolean suspended) {
		DWFManager.matchForm.getProperty("TempCancelled").setValue(suspended);
	}

	public static synchronized String getTemporarySuspendedReason() {
		return DWFManager.matchForm.getProperty("TempCancelledRemarks").getValue();
	}

	public static synchronized void setTemporarySuspendedReason(String temporarySuspendedReason) {
		DWFManager.matchForm.getProperty("TempCancelledRemarks").setValue(temporarySuspendedReason);
	}

	public static synchronized boolean isMatchStarted() {
		return Boolean.parseBoolean(matchDetails.getProperty("MatchStarted").getValue());
	}

	public static synchronized void setIsMatchStarted(boolean isMatchStarted) {
		matchDetails.getProperty("MatchStarted").setValue(isMatchStarted);
	}
	
	public static synchronized void setStatusReason(Selection selection) {
		DWFManager.matchDetails.getProperty(isMatchStarted() ? "FinishReasonStartedMatch" : "FinishReasonNotStartedMatch").setSelected(selection);
	}
	
	public static synchronized void  reset() {
		// Clears all form-dependent state. The match, both charge code lists, goalCountType and
		// correct are kept.
		DWFManager.simpleMatchForm = null;
		
		DWFManager.homeTeam = new Team(null, 0, null, null, null, 0);
		DWFManager.awayTeam = new Team(null, 0, null, null, null, 0);
		
		DWFManager.matchEvents = new DWFMatchEvents();
		
		matchDetails = null;
		matchForm = null;
		mongo = null;
		officials = null;
		approvedOfficials = null;
		finalized = false;
	}
	
	public static synchronized int getGoals(boolean home) {
		// AUTO derives the score from match events, while MANUAL reads the stored HomeScore or
		// AwayScore.
		return DWFManager.getGoalCountType() == GoalCountType.AUTO ? DWFManager.getAutomaticGoals(home) : DWFManager.getManualGoals(home);
	}

	public static synchronized boolean isSelectHomeTeamAllowed(User user, CompetitionDataForUser competitionData) {
		return isSelectTeamAllowed(user, competitionData, homeTeam);
	}
	
	public static synchronized boolean isSelectAwayTeamAllowed(User user, CompetitionDataForUser competitionData) {
		return isSelectTeamAllowed(user, competitionData, awayTeam);
	}
	
	public static synchronized boolean mandatoryAutoGoalCount() {
		return Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryGoalTakersCategory").getValue());
	}
	
	private static boolean isSelectTeamAllowed(User user, CompetitionDataForUser competitionData, Team team) {
		// Checks run in order, and the first one that passes allows the selection. It passes for
		// club or backend users, for secretary matches, for officials, and for users who own or
		// belong to the team. For users matching Util.isNHV, isKNKV, isKNBSB or isKNVB, a last
		// fallback allows selection once both sides are captain-approved or locked.
		if(user != null && (user instanceof ClubUser || user instanceof BackendUser)) {
			return true;
		}
		if(!Util.isKNZB(user) && !Util.isNBB(user) && match instanceof ProgramItemMatchSecretary) {
			return true;
		}
		if(isOfficial(user)) {
			return true;
		}
		if(competitionData != null && competitionData.isOwnTeam(team.getTeamId())) {
			return true;
		}
		if(user instanceof Person && team.getMember(((Person)user).getPersonId()) != null) {
			return true;
		}
		if(Util.isNHV(user) || Util.isKNKV(user) || Util.isKNBSB(user) || Util.isKNVB(user)) {
			return (isAwayCaptainApproved() || isAwayTeamLocked()) && (isHomeCaptainApproved() || isHomeTeamLocked());
		}
		return false;
	}

	public static synchronized boolean isChangeOfficialAllowed(User user, CompetitionDataForUser competitionData, Official official) {
		if(user != null && (user instanceof ClubUser || user instanceof BackendUser)) {
			return true;
		}
		// Users for whom Util.isKNZB or Util.isNBB hold, and who are not club or backend users,
		// are refused before any team check.
		if(Util.isKNZB(user) || Util.isNBB(user)) {
			return false;
		}
		if(!Util.isKNZB(user) && !Util.isNBB(user) && match instanceof ProgramItemMatchSecretary) {
			return true;
		}
		// official.isAwayResponsibility decides which team's ownership or membership counts for
		// this official.
		if(competitionData != null && competitionData.isOwnTeam(official.isAwayResponsibility() ? awayTeam.getTeamId() : homeTeam.getTeamId())) {
			return true;
		}
		
		if(user instanceof Person && (official.isAwayResponsibility() ? awayTeam : homeTeam).getMember(((Person)user).getPersonId()) != null) {
			return true;
		}
		
		return false;
	}

	public static synchronized boolean isHomeCaptainApproved() {
		return Boolean.parseBoolean(matchForm.getProperty("HomeCaptainApproved").getValue());
	}

	public static synchronized boolean isAwayCaptainApproved() {
		return Boolean.parseBoolean(matchForm.getProperty("AwayCaptainApproved").getValue());
	}

	public static synchronized void setCaptainApproved(Team team) {
		// Any team whose id differs from the home team's id marks the away side as approved.
		if(team.getTeamId() == homeTeam.getTeamId()) {
			matchForm.getProperty("HomeCaptainApproved").setValue(true);
		} else {
			matchForm.getProperty("AwayCaptainApproved").setValue(true);
		}
	}

	public static synchronized void setGoalCountType(GoalCountType goalCountType) {
		DWFManager.goalCountType = goalCountType;
	}

	public static synchronized GoalCountType getGoalCountType() {
		return goalCountType;
	}
		
	public static synchronized void setActualEndTime(int hour, int minute, boolean overwrite)  {
		// A stored end time is kept unless overwrite is set or the stored value is empty.
		if (overwrite || Util.isEmpty(matchForm.getProperty("ActualEndTime").getValue())) {
			matchForm.getProperty("ActualEndTime").setValue(DateUtil.toNavajoClockTime(hour, minute));
		}
	}
	
	public static synchronized void setActualStartTime(int hour, int minute)  {
		matchForm.getProperty("ActualStartTime").setValue(DateUtil.toNavajoClockTime(hour, minute));
	}
	
	public static synchronized void setActualDuration(int hour, int minute)  {
		matchForm.getProperty("ActualDuration").setValue(DateUtil.toNavajoClockTime(hour, minute));
	}
		
	public static synchronized String getActualEndTime() {
		return DateUtil.getFormattedTime(matchForm.getProperty("ActualEndTime").getValue());
	}
	
	public static synchronized String getActualStartTime() {
		return DateUtil.getFormattedTime(matchForm.getProperty("ActualStartTime").getValue());
	}
	
	
	public static synchronized String getActualDuration() {
		return DateUtil.getFormattedTime(matchForm.getProperty("ActualDuration").getValue());
	}
	
	
	public static synchronized boolean getProtest() {
		boolean result = false;
		try {
			// On a NullPointerException the result stays false, and the method tries to store
			// false so the property holds a value. If that also fails, the error is ignored.
			result = Boolean.parseBoolean(DWFManager.matchForm.getProperty("TeamProtest").getValue());
		} catch(NullPointerException npe) {
			try {
				setProtest(false);
			} catch(NullPointerException e) {
				// ignore
			}
		}
		return result;
	}
	
	public static synchronized void setProtest(final boolean protest) {
		matchForm.getProperty("TeamProtest").setValue(protest);
	}
	
	public static synchronized boolean getOfficialTreatment() {
		boolean result = true;
		try {
			// Same pattern as getProtest, but the default is true.
			result = Boolean.parseBoolean(DWFManager.matchForm.getProperty("OfficialTreatment").getValue());
		} catch(NullPointerException npe) {
			try {
				setOfficialTreatment(true);
			} catch(NullPointerException e) {
				// ignore
			}
		}
		return result;
	}
	
	public static synchronized void setOfficialTreatment(final boolean newOfficialTreatment) {
		matchForm.getProperty("OfficialTreatment").setValue(newOfficialTreatment);
	}
	
	public static synchronized void autoSetActualStartTime() {
		// The planned start time is copied in only when no actual start time has been set.
		if(Util.isEmpty(matchForm.getProperty("ActualStartTime").getValue())) {
			matchForm.getProperty("ActualStartTime").setValue(matchForm.getProperty("StartTime").getValue());
		}
	}
	
	public static synchronized void updateGoals() {
		// For a match not yet started, both scores are blanked. Under AUTO, the stored scores are
		// overwritten with the event totals. Under MANUAL, empty scores become 0 and entered
		// scores are kept.
		if(!isMatchStarted())  {
			matchForm.getProperty("HomeScore").setValue("");
			matchForm.getProperty("AwayScore").setValue("");
		} else {
		if(goalCountType == GoalCountType.AUTO) {
			setManualGoals(true, DWFManager.getAutomaticGoals(true));
			setManualGoals(false, DWFManager.getAutomaticGoals(false));
		} else {
			if(Util.isEmpty(matchForm.getProperty("HomeScore").getValue())) {
				matchForm.getProperty("HomeScore").setValue(0);
			}
			if(Util.isEmpty(matchForm.getProperty("AwayScore").getValue())) {
				matchForm.getProperty("AwayScore").setValue(0);
			}
		}
		}
	}
	
	public static synchronized String getPlannedStartTime() {
		String startDate = matchForm.getProperty("StartTime").getValue();
		// Drops the last three characters, so "14:30:00" would become "14:30". A null value gives
		// an empty string.
		return startDate == null ? "" : startDate.substring(0, startDate.length() - 3);
	}
	
	public static synchronized void setRemarks(String remarks) {		
		matchForm.getProperty("Remarks").setValue(remarks);
	}

	public static synchronized String getRemarks() {
		return matchForm.getProperty("Remarks").getValue();
	}
	
	public static synchronized void setDelayRemarks(String remarks) {
		matchForm.getProperty("DelayRemarks").setValue(remarks);
	}
	
	
	public static synchronized boolean isOfficial(User user) {
		// Club, backend and secretary-match users pass as in isSelectTeamAllowed. Anyone else must
		// be a Person whose personId equals an official's personId and who is not excluded by the
		// code rules below.
		if(user instanceof ClubUser || user instanceof BackendUser)  {
			return true;
		}
		if(!Util.isKNZB(user) && !Util.isNBB(user) && match instanceof ProgramItemMatchSecretary) {
			return true;
		}
		
		if(officials == null || !(user instanceof Person)) {
			return false;
		}
		
		for(Official official : officials ) {
			
			if(official == null || official.getPersonId() == null || !official.getPersonId().equals(((Person)user).getPersonId())) {
				continue;
			}
			
			if(Util.isKNVB(user)) {
				// AS and WC officials do not count for the knvb
				if(official.getOfficialCode().startsWith("AS") || official.getOfficialCode().startsWith("WC")) {
					continue;
				}
			}
			
			
			if(Util.isKNKV(user)) {
				if(official.getOfficialCode().startsWith("JVO")) {
					// For users matching Util.isKNKV, an official whose code starts with JVO
					// counts when its officialId is above 0, or when both sides are
					// captain-approved or locked; otherwise the loop moves on to the next
					// official.
					if(official.getOfficialId() > 0 || ((isAwayCaptainApproved() || isAwayTeamLocked()) && (isHomeCaptainApproved() || isHomeTeamLocked()))) {
						return true;
					} else {
						continue;
					}
				}
				// TW and SB officials do not count for the knkv
				if(official.getOfficialCode().startsWith("TW") || official.getOfficialCode().startsWith("SB")) {
					continue;
				}
			}
			// Reaching this line means the official matched the user and no code rule excluded it.
			return true;
		}
		
		return false;
	}

	public static synchronized int getNetPlayingTime() {
		// Falls back to 32 when the property is absent.
		return DWFManager.matchDetails.getProperty("NetPlayingTime") != null ? Integer.parseInt(DWFManager.matchDetails.getProperty("NetPlayingTime").getValue()) : 32;
	}

	public static synchronized boolean isHomePlayAuthorizationEnabled() {
		return DWFManager.matchForm.getProperty("HomePlayAuthorizationEnabled") != null ? Boolean.parseBoolean(DWFManager.matchForm.getProperty("HomePlayAuthorizationEnabled").getValue()) : false;
	}

	public static synchronized boolean isAwayPlayAuthorizationEnabled() {
		return DWFManager.matchForm.getProperty("AwayPlayAuthorizationEnabled") != null ? Boolean.parseBoolean(DWFManager.matchForm.getProperty("AwayPlayAuthorizationEnabled").getValue()) : false;
	}
	
	public static synchronized boolean hasMandatoryBasePlayerFunction() {
		return DWFManager.matchDetails.getProperty("MandatoryBasePlayerFunction") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryBasePlayerFunction").getValue()) : false;
	}

	public static synchronized boolean hasMandatoryTeamLeader() {
		return DWFManager.matchDetails.getProperty("MandatoryTeamLeader") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryTeamLeader").getValue()) : false;
	}

	public static synchronized boolean assumePlayersPassPresent() {
		return DWFManager.matchDetails.getProperty("AssumePlayersPassPresent") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("AssumePlayersPassPresent").getValue()) : false;
	}

	public static synchronized boolean hasMandatoryIdentification() {
		return DWFManager.matchDetails.getProperty("MandatoryIdentification") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("MandatoryIdentification").getValue()) : false;
	}

	public static synchronized boolean isClubRefereeAllowed() {
		return DWFManager.matchDetails.getProperty("ClubRefereeAllowed") != null ? Boolean.parseBoolean(DWFManager.matchDetails.getProperty("ClubRefereeAllowed").getValue()) : false;
	}

	public static synchronized void setMatchEventAuthorized(boolean authorized) {
		// true selects the entry with value "-1" and false the entry with value "1". The entry is
		// flagged selected and also set as the property's selection.
		Selection s = DWFManager.matchForm.getProperty("OfficialAuthorized").getSelectionByValue(authorized ? "-1" : "1");
		s.setSelected(true);
		DWFManager.matchForm.getProperty("OfficialAuthorized").setSelected(s);
	}

	public static synchronized void setMatchEvents(DWFMatchEvents matchEvents) {
		DWFManager.matchEvents = matchEvents;
	}

	public static synchronized void setTeam(Team team) {
		
		// The side to replace is chosen by team id, and a team matching neither side is ignored.
		if(DWFManager.homeTeam.getTeamId() == team.getTeamId()) {
			DWFManager.homeTeam = team;
		} else if(awayTeam.getTeamId() == team.getTeamId()) {
			awayTeam = team;
		}
	}
	
	public static ProgramItemMatch getMatch() {
		return DWFManager.match;
	}

	/**
	 * 
	 * @param minute
	 * @return the period matching the given minute, or null if there is none
	 */
	public static Period getPeriodFromTime(int minute) {

		Period period = null;

		int timeLeft = minute;

		// Minutes below 1 have no period and return null.
		if ( timeLeft < 1 ) {
			return period;
		}

		// Get Regular periods data for the match
		int regularPeriodDuration = Integer.parseInt(DWFManager.matchDetails.getProperty("DurationOneHalfPlayTime").getValue());
		// The extra-time duration is 0 when hasExtraTime is false; its periods are then never
		// walked.
		int extraTimePeriodDuration = hasExtraTime() ? Integer.parseInt(DWFManager.matchDetails.getProperty("DurationOneHalfExtraPlayTime").getValue()) : 0;

		// go through the regular periods to see if any corresponds to the given minute
		Period[] regularPeriods = Period.getPlayPeriods(match.getUnionId(), false, false);

		for (Period regularPeriod : regularPeriods ) {

			period = regularPeriod;

			// Each regular period uses up one half's duration. Example with two regular periods of
			// 35: minute 35 gives the first period, since the test is <=. Minute 50 passes the
			// first, leaves 15, and returns the second.
			if ( timeLeft <= regularPeriodDuration ) {
				return period;
			} else {
				timeLeft -= regularPeriodDuration;
			}

		}

		if ( hasExtraTime()) {
			// go through the extra time periods to see if any correspond to the given minute
			Period[] extraTimePeriods = Period.getPlayPeriods(match.getUnionId(), false, true);
			for (Period period2 : extraTimePeriods) {

				// Ignore periods that are already considered in the regular periods
				boolean breakFlag = false;
				// Periods that also appear in the regular list, compared by identity, are skipped
				// so their minutes are not counted twice.
				for (Period regularPeriod : regularPeriods) {
					if (regularPeriod == period2) {
						breakFlag = true;
						break;
					}
				}
				if (breakFlag) {
					continue;
				}

				period = period2;

				// Example: two regular periods of 35, extra periods of 5, minute 78. After the
				// regular periods 8 minutes remain; the first extra period leaves 3, and the
				// second extra period is returned. A minute past all periods returns null.
				if ( timeLeft <= extraTimePeriodDuration ) {
					return period;
				} else {
					timeLeft -= extraTimePeriodDuration;
				}

			}
		}

		return null;
	}
	
}
