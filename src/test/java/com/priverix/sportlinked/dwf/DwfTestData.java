package com.priverix.sportlinked.dwf;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.ProgramItemMatchSecretary;
import com.priverix.sportlinked.model.ProgramItemMatchTeamMember;
import com.priverix.sportlinked.model.User;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Documents the match form services answer (ProcessQueryMatchForm and friends), sign-ins for the
 * form's users and the way the app opens the form, for the dwf tests.
 */
public final class DwfTestData {

	public static final String UNION = "KNVB";
	public static final int MATCH_ID = 4711;
	public static final int HOME_ID = 11, AWAY_ID = 22;
	public static final String HOME_CLUB = "HC1", AWAY_CLUB = "AC1";
	public static final String FORM = "memberportal/external/matchreport/ProcessQueryMatchForm";

	private DwfTestData() {
	}

	/**
	 * A ProcessQueryMatchForm answer. By default: match MATCH_ID between "Home One" and "Away Two",
	 * nothing approved or locked, no officials, no events, empty teams, no base players, 1 to 16
	 * players, server time now (so changes are allowed by date).
	 */
	public static class Form {
		public final Map<String, String> matchForm = new LinkedHashMap<>();
		public final Map<String, String> details = new LinkedHashMap<>();
		public final StringBuilder home = new StringBuilder(), away = new StringBuilder();
		public final StringBuilder homeQuick = new StringBuilder(), awayQuick = new StringBuilder();
		public final StringBuilder officials = new StringBuilder(), events = new StringBuilder();
		/** Raw XML added inside MatchForm (selections such as Status). */
		public final StringBuilder formXml = new StringBuilder();
		/** Raw XML added inside MatchDetails (selections such as FinishReasonStartedMatch). */
		public final StringBuilder detailsXml = new StringBuilder();
		private int officialCount;

		public Form() {
			form("MatchId", MATCH_ID).form("_id", "mf1");
			form("HomeTeamId", HOME_ID).form("HomeOrganizationId", HOME_CLUB).form("HomeTeamName", "Home One");
			form("AwayTeamId", AWAY_ID).form("AwayOrganizationId", AWAY_CLUB).form("AwayTeamName", "Away Two");
			form("HomeTeamLocked", false).form("AwayTeamLocked", false).form("HomeCaptainApproved", false).form("AwayCaptainApproved", false);
			form("HomeScore", "").form("AwayScore", "").form("HomeScoreExtraTime", "").form("AwayScoreExtraTime", "");
			form("HomePenaltyShots", "").form("AwayPenaltyShots", "").form("HomeTotalTimePenalty", "").form("AwayTotalTimePenalty", "");
			form("MandatoryGenderBalance", false).form("HomeTrainerLicenseMandatory", false).form("AwayTrainerLicenseMandatory", false);
			form("MaxOlderPlayerCount", "").form("PrecedingMatchId", "").form("Info", "").form("MandatoryRegistrations", "");
			form("ServerTime", System.currentTimeMillis()).form("HomePlayAuthorizationEnabled", false).form("AwayPlayAuthorizationEnabled", false);
			detail("AllowsBasePlayers", false).detail("MandatoryEventTime", false).detail("OptionalPenaltyTakersCategory", false);
			detail("DurationOneHalfPlayTime", 35).detail("DurationOneHalfExtraPlayTime", "");
			detail("MinPlayerCount", 1).detail("MaxPlayerCount", 16).detail("MinBasePlayerCount", 0).detail("MaxBasePlayerCount", 11);
			detail("GameTypeNew", "VE").detail("MandatoryShirtNumbers", false).detail("MandatoryGoalTakersCategory", false);
			detail("MatchStarted", false).detail("ClubRefereeAllowed", false);
		}

		public Form form(String name, Object value) {
			matchForm.put(name, String.valueOf(value));
			return this;
		}

		public Form detail(String name, Object value) {
			details.put(name, String.valueOf(value));
			return this;
		}

		/** Adds person elements (see person) to the home or away team. */
		public Form team(boolean isHome, String... persons) {
			for (String p : persons) {
				(isHome ? home : away).append(p);
			}
			return this;
		}

		/** Adds quick-search persons (see quick) to the home or away team's player list. */
		public Form quick(boolean isHome, String... persons) {
			for (String p : persons) {
				(isHome ? homeQuick : awayQuick).append(p);
			}
			return this;
		}

		/** Adds an ordered official position; personId null or "" leaves it empty. */
		public Form official(String code, String description, String personId, String lastName, boolean required, int officialId) {
			officials.append("<message name=\"OrderedOfficials\" type=\"array_element\">")
					.append(prop("OfficialCode", code)).append(prop("OfficialTypeDescription", description))
					.append(prop("__id", "o" + code)).append(prop("OfficialPosition", officialCount++))
					.append(prop("PersonId", personId)).append(prop("Initials", personId == null || personId.isEmpty() ? "" : "A."))
					.append(prop("FirstName", "")).append(prop("Infix", "")).append(prop("LastName", lastName)).append(prop("Sex", 1))
					.append(prop("Required", required)).append(prop("OfficialId", officialId))
					.append(prop("UnionOfficialAllowedForSearch", true)).append(prop("ClubOfficialAllowedForSearch", true))
					.append("</message>");
			return this;
		}

		/** Raw MatchEvent array elements. */
		public Form events(String xml) {
			events.append(xml);
			return this;
		}

		@Override
		public String toString() {
			StringBuilder b = new StringBuilder("<message name=\"MatchForm\">");
			for (Map.Entry<String, String> e : matchForm.entrySet()) {
				b.append(prop(e.getKey(), e.getValue()));
			}
			b.append(formXml).append("</message><message name=\"MatchDetails\">");
			for (Map.Entry<String, String> e : details.entrySet()) {
				b.append(prop(e.getKey(), e.getValue()));
			}
			b.append(detailsXml).append("</message><message name=\"__Mongo__\">").append(prop("Id", "m1")).append("</message>");
			b.append(team("HomeTeam", home, homeQuick)).append(team("AwayTeam", away, awayQuick));
			b.append("<message name=\"Officials\"><message name=\"OrderedOfficials\" type=\"array\">").append(officials).append("</message></message>");
			b.append("<message name=\"MatchEvents\">").append(prop("MatchId", MATCH_ID)).append(prop("_id", "ev1"))
					.append("<message name=\"__Mongo__\">").append(prop("Id", "m2")).append("</message>")
					.append("<message name=\"MatchEvent\" type=\"array\">").append(events).append("</message></message>");
			return b.toString();
		}

		private static String team(String name, CharSequence persons, CharSequence quick) {
			return "<message name=\"" + name + "\"><message name=\"MatchForm\">" + prop("TeamGender", 1) + prop("MongoId", name + "-mongo")
					+ "</message><message name=\"MatchPersons\" type=\"array\">" + persons + "</message>"
					+ "<message name=\"QuickSearchPlayer\" type=\"array\">" + quick + "</message>"
					+ "<message name=\"QuickSearchStaff\" type=\"array\"></message>"
					+ "<message name=\"__Mongo__\">" + prop("Id", name + "-m") + "</message></message>";
		}

	}

	public static String prop(String name, Object value) {
		return "<property name=\"" + name + "\" value=\"" + (value == null ? "" : value) + "\"/>";
	}

	/**
	 * A MatchPersons element. role is PLAYER_DEFAULT for players or a staff Role name; shirt -1
	 * leaves the number empty.
	 */
	public static String person(String personId, String lastName, String role, String function, int shirt, boolean base, boolean captain) {
		return "<message name=\"MatchPersons\" type=\"array_element\">" + prop("__id", "r" + personId) + prop("PersonId", personId)
				+ prop("Initials", "X.") + prop("FirstName", "") + prop("Infix", "") + prop("LastName", lastName) + prop("AgeClass", "SEN")
				+ prop("Sex", 1) + prop("ShirtNumber", shirt < 0 ? "" : String.valueOf(shirt)) + prop("RoleId", role)
				+ prop("FunctionId", function) + prop("IsCaptain", captain) + prop("IsBasePlayer", base) + "</message>";
	}

	public static String player(String personId, String lastName, int shirt) {
		return person(personId, lastName, "PLAYER_DEFAULT", "", shirt, false, false);
	}

	public static String staff(String personId, String lastName, String function) {
		return person(personId, lastName, "COACHING_STAFF", function, -1, false, false);
	}

	/** A stored MatchEvent element (type is MatchEvent's code, e.g. 6 for a goal). */
	public static String event(String id, String personId, int teamId, int type, int period, int offset) {
		return "<message name=\"MatchEvent\" type=\"array_element\">" + prop("__id", id) + prop("PersonId", personId) + prop("TeamId", teamId)
				+ prop("TypeOfEvent", type) + prop("Period", period) + prop("OffsetTime", offset) + prop("TimeOfEvent", "")
				+ prop("OtherPersonId", "") + prop("Description", "") + "</message>";
	}

	/** A quick-search (or search result) person element of the given array name. */
	public static String quick(String name, String personId, String lastName) {
		return "<message name=\"" + name + "\" type=\"array_element\">" + prop("PersonId", personId) + prop("Initials", "Q.")
				+ prop("FirstName", "") + prop("Infix", "") + prop("LastName", lastName) + prop("AgeClass", "SEN") + prop("Sex", 1)
				+ prop("RoleId", "PLAYER_DEFAULT") + prop("FunctionId", "") + "</message>";
	}

	/** A program match element (OfficialMatch, SecretaryMatch, TeamMemberMatch, ...) of match MATCH_ID today. */
	public static String programMatch(String section) {
		return "<message name=\"" + section + "\" type=\"array\"><message name=\"" + section + "\" type=\"array_element\">"
				+ prop("InternalMatchId", MATCH_ID) + prop("ExternalMatchId", 99) + prop("MatchDateTime", today())
				+ prop("StartTime", "14:30") + prop("SportDescription", "Football")
				+ "<message name=\"HomeTeam\">" + prop("TeamId", HOME_ID) + prop("ClubId", HOME_CLUB) + prop("TeamName", "Home One") + prop("Sex", 1) + "</message>"
				+ "<message name=\"AwayTeam\">" + prop("TeamId", AWAY_ID) + prop("ClubId", AWAY_CLUB) + prop("TeamName", "Away Two") + prop("Sex", 1) + "</message>"
				+ "</message></message>";
	}

	/** A competition data answer that makes the given team the user's own. */
	public static String ownTeam(int teamId) {
		return "<message name=\"Teams\" type=\"array\"><message name=\"Teams\" type=\"array_element\"><message name=\"Team\">"
				+ prop("TeamId", teamId) + prop("ClubId", teamId == HOME_ID ? HOME_CLUB : AWAY_CLUB)
				+ prop("TeamName", teamId == HOME_ID ? "Home One" : "Away Two") + prop("SportDescription", "Football") + prop("Sex", 1) + "</message></message></message>";
	}

	public static final String CHARGE_CODES = "memberportal/external/matchreport/ProcessGetChargeCodes";

	/** A ProcessGetChargeCodes answer with one yellow and one red code. */
	public static String chargeCodes() {
		return "<message name=\"YELLOW_CARD\"><message name=\"ChargeCodes\" type=\"array\"><message name=\"ChargeCodes\" type=\"array_element\">"
				+ prop("ChargeCodeId", "Y1") + prop("ChargeCode", "Y1") + prop("Description", "Unsporting behaviour") + "</message></message></message>"
				+ "<message name=\"RED_CARD\"><message name=\"ChargeCodes\" type=\"array\"><message name=\"ChargeCodes\" type=\"array_element\">"
				+ prop("ChargeCodeId", "R1") + prop("ChargeCode", "R1") + prop("Description", "Violent conduct") + "</message></message></message>";
	}

	private static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ENGLISH).format(new java.util.Date());
	}

	/** Stores a club login (an official of the form) as the login flow stores it. */
	public static void signInClub() throws Exception {
		store("Club", prop("UnionId", UNION) + prop("ClubId", HOME_CLUB), true);
	}

	/** Stores a backend login as the login flow stores it. */
	public static void signInBackend() throws Exception {
		store("Backend", prop("UnionId", UNION), false);
	}

	private static void store(String name, String props, boolean club) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		com.priverix.navajo.document.Message m = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(
				("<tml><message name=\"" + name + "\">" + props + "</message></tml>").getBytes("UTF-8"))).getMessage(name);
		if (club) {
			User.setClubUser(context, m);
		} else {
			User.setBackendUser(context, m);
		}
		context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("LOGIN_FLOW_COMPLETED", true).commit();
	}

	/** The program item of match MATCH_ID as the program builds it from the given section. */
	public static ProgramItemMatch matchItem(String section) throws Exception {
		com.priverix.navajo.document.Message m = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(
				("<tml>" + programMatch(section) + "</tml>").getBytes("UTF-8"))).getMessage(section).getMessage(0);
		return "SecretaryMatch".equals(section) ? new ProgramItemMatchSecretary(UNION, m) : new ProgramItemMatchTeamMember(UNION, m);
	}

	/** The fragment shown in the main column. */
	public static Fragment current(NavigationActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(com.priverix.sportlinked.R.id.content_frame);
	}
}
