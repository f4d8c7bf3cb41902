/*
 * Builds the server answers that the club tests serve. There are fixed bodies for contact data,
 * sports, teams, news feeds, the club program with one event, that event's presence list and win
 * statistics. Helpers render single array elements so that tests can assemble variants of these
 * answers. Each helper concatenates its arguments into the markup without escaping, so values must
 * be plain text without quotes or angle brackets. The larger constants are composed from the
 * helpers, and the ids they carry (club C1, event ev-1, calendar 3 and the person ids) are the
 * values ClubEventTest expects to see echoed back in update requests.
 */
package com.priverix.sportlinked.club;

/** Answers of the club services, as small Navajo bodies (the inside of the tml element). */
final class ClubData {

	static final String CONTACT = "<message name=\"ContactData\"><property name=\"Email\" value=\"info@vvexample.example\"/>"
			+ "<property name=\"Website\" value=\"www.vvexample.example\"/><property name=\"PhoneNumber\" value=\"030-1234567\"/>"
			+ "<property name=\"Founded\" value=\"1920-05-01\"/><property name=\"FacilityName\" value=\"Sportpark Noord\"/>"
			+ "<property name=\"FacilityCity\" value=\"Utrecht\"/><property name=\"FacilityAddress\" value=\"Parklaan 1\"/>"
			+ "<property name=\"FacilityZipCode\" value=\"3511 AB\"/><property name=\"FacilityPhoneNumber\" value=\"030-7654321\"/></message>";

	/**
	 * Two sport elements, with ids 1 and 2; id 2 is the sport that the second WIN_STATISTICS
	 * element refers to.
	 */
	static final String SPORTS = "<message name=\"Sport\" type=\"array\">" + sport("1", "Voetbal") + sport("2", "Zaalvoetbal") + "</message>";

	static String sport(String id, String description) {
		return "<message name=\"Sport\" type=\"array_element\"><property name=\"SportId\" value=\"" + id
				+ "\"/><property name=\"SportDescription\" value=\"" + description + "\"/></message>";
	}

	/**
	 * Every team gets Gender Male, and the int id is written as its decimal text.
	 */
	static String team(int id, String name, String sport) {
		return "<message name=\"Team\" type=\"array_element\"><property name=\"TeamId\" value=\"" + id + "\"/><property name=\"TeamName\" value=\""
				+ name + "\"/><property name=\"SportDescription\" value=\"" + sport + "\"/><property name=\"Gender\" value=\"Male\"/></message>";
	}

	static final String TEAMS = "<message name=\"Team\" type=\"array\">" + team(11, "VV Example 1", "Voetbal") + team(12, "VV Example Zaal 1", "Zaalvoetbal")
			+ "</message>";

	static final String NEWS_FEEDS = "<message name=\"Twitter\"><property name=\"FollowString\" value=\"clubapp\"/></message>";

	/**
	 * Derives the other ids from id: id 5 gives ExternalMatchId 1005, PoolId 505, home team 50 and
	 * away team 51. The date gets a fixed 14:30 time appended.
	 */
	static String clubMatch(int id, String date, String home, String homeClub, String away, String awayClub, String sport) {
		return "<message name=\"ClubMatch\" type=\"array_element\"><property name=\"InternalMatchId\" value=\"" + id + "\"/><property name=\"ExternalMatchId\" value=\""
				+ (id + 1000) + "\"/><property name=\"MatchDateTime\" value=\"" + date + " 14:30:00.000\"/><property name=\"StartTime\" value=\"14:30:00\"/>"
				+ "<property name=\"PoolId\" value=\"" + (id + 500) + "\"/><property name=\"PoolName\" value=\"Poule A\"/><property name=\"ClassName\" value=\"1e klasse\"/>"
				+ "<property name=\"CompetitionKind\" value=\"R\"/>"
				+ "<property name=\"SportDescription\" value=\"" + sport + "\"/>" + side("HomeTeam", id * 10, home, homeClub)
				+ side("AwayTeam", id * 10 + 1, away, awayClub) + "</message>";
	}

	/**
	 * Renders one side of a match as a named sub-message rather than as an array element.
	 */
	private static String side(String name, int teamId, String teamName, String clubId) {
		return "<message name=\"" + name + "\"><property name=\"TeamId\" value=\"" + teamId + "\"/><property name=\"ClubId\" value=\"" + clubId
				+ "\"/><property name=\"TeamName\" value=\"" + teamName + "\"/><property name=\"Gender\" value=\"Male\"/></message>";
	}

	static String opponent(String clubId, String name, String city) {
		return "<message name=\"Opponents\" type=\"array_element\"><property name=\"ClubId\" value=\"" + clubId + "\"/><property name=\"ClubName\" value=\"" + name
				+ "\"/><property name=\"City\" value=\"" + city + "\"/></message>";
	}

	/**
	 * easy and hard are already rendered opponent elements, each wrapped in an Opponents array
	 * inside its own message, so an empty string yields an empty array. The rates are passed as
	 * text such as "50.0", while total is an int.
	 */
	static String winStatistics(String sportId, int total, String wins, String draws, String losses, String easy, String hard) {
		return "<message name=\"WinStatisticsPerSport\" type=\"array_element\"><property name=\"SportId\" value=\"" + sportId + "\"/>"
				+ "<message name=\"EasyOpponents\"><message name=\"Opponents\" type=\"array\">" + easy + "</message></message>"
				+ "<message name=\"HardOpponents\"><message name=\"Opponents\" type=\"array\">" + hard + "</message></message>"
				+ "<message name=\"MatchWinStatistics\"><property name=\"TotalMatches\" value=\"" + total + "\"/><property name=\"Wins\" value=\"" + wins
				+ "\"/><property name=\"Draws\" value=\"" + draws + "\"/><property name=\"Losses\" value=\"" + losses
				+ "\"/><property name=\"FirstMatch\" value=\"2015-08-30 14:00:00.000\"/></message></message>";
	}

	/** A tweet in the Twitter API shape, as the server's tweets.json holds it. */
	static String tweet(long id, String date, String text, String user, String avatar) {
		// screen_name is the user name with its spaces removed, so "VV Example" becomes
		// "VVExample"; the entity lists are always empty.
		return "{\"id\":" + id + ",\"created_at\":\"" + date + "\",\"text\":\"" + text + "\",\"entities\":{\"urls\":[],\"user_mentions\":[],\"media\":[],"
				+ "\"hashtags\":[]},\"user\":{\"name\":\"" + user + "\",\"screen_name\":\"" + user.replace(" ", "") + "\",\"profile_image_url_https\":\"" + avatar + "\"}}";
	}

	/**
	 * Everybody is invited and attendance is kept, which lets a person who is not on the presence
	 * list still answer.
	 */
	static final String EVENT = "<message name=\"ClubEvent\" type=\"array_element\"><property name=\"ClubId\" value=\"C1\"/>"
			+ "<property name=\"CalendarId\" value=\"3\"/><property name=\"Name\" value=\"Club dinner\"/><property name=\"EventUID\" value=\"ev-1\"/>"
			+ "<property name=\"Remarks\" value=\"Bring a dish\"/><property name=\"StartDateTime\" value=\"2030-03-04 19:00:00.00\"/>"
			+ "<property name=\"EndDateTime\" value=\"2030-03-04 22:30:00.00\"/><message name=\"Location\"><property name=\"Name\" value=\"Clubhouse\"/></message>"
			+ "<property name=\"EverybodyInvited\" value=\"true\"/><property name=\"HasAttendence\" value=\"true\"/><property name=\"IsAllDay\" value=\"false\"/>"
			+ "<property name=\"URL\" value=\"www.vvexample.example/dinner\"/></message>";

	/**
	 * One answer holds both lists: match 5 has C1 at home, match 6 has C1 away, and the ClubEvent
	 * array holds EVENT.
	 */
	static final String PROGRAM = "<message name=\"ClubMatch\" type=\"array\">" + clubMatch(5, "2030-03-02", "VV Example 1", "C1", "FC Other 1", "C9", "Voetbal")
			+ clubMatch(6, "2030-03-03", "SV Guest Zaal 2", "C8", "VV Example Zaal 1", "C1", "Zaalvoetbal") + "</message>"
			+ "<message name=\"ClubEvent\" type=\"array\">" + EVENT + "</message>";

	/** An attendee of a club event; sex 1 or 2, status PRESENT, RESERVE, ABSENT or empty. */
	static String attendee(String personId, int internalId, String first, String last, String status, boolean manager, boolean locked) {
		// Sex is always 1. Initials come from the first character, so an empty first name throws.
		// Mobile is "06-" plus the internal id, so 21 gives "06-21", the number the SMS test
		// expects.
		return "<message name=\"PresenceList\" type=\"array_element\"><property name=\"PersonId\" value=\"" + personId + "\"/><property name=\"Sex\" value=\"1\"/>"
				+ "<property name=\"Initials\" value=\"" + first.charAt(0) + ".\"/><property name=\"FirstName\" value=\"" + first + "\"/><property name=\"Infix\"/>"
				+ "<property name=\"LastName\" value=\"" + last + "\"/><property name=\"PersonInternalId\" value=\"" + internalId + "\"/>"
				+ "<property name=\"Email\" value=\"" + first.toLowerCase() + "@mail.example\"/><property name=\"Email2\"/><property name=\"Mobile\" value=\"06-" + internalId
				+ "\"/><property name=\"Mobile2\"/><property name=\"PresenceStatus\" value=\"" + status + "\"/><property name=\"IsManager\" value=\"" + manager
				+ "\"/><property name=\"Locked\" value=\"" + locked + "\"/></message>";
	}

	/**
	 * With no attendees this yields an empty PresenceList array.
	 */
	static String presenceList(String... attendees) {
		return "<message name=\"PresenceList\" type=\"array\">" + String.join("", attendees) + "</message>";
	}

	/** The event's list: Karin manages it; Piet is present, Anna absent; the user P1 has not answered. */
	static final String PRESENCE = presenceList(attendee("M1", 21, "Karin", "Bos", "PRESENT", true, false), attendee("P2", 22, "Piet", "Jansen", "PRESENT", false, false),
			attendee("P3", 23, "Anna", "Smit", "ABSENT", false, false));

	/**
	 * The first element uses SportId "total" with 40 matches; the second, for sport 2, has no easy
	 * opponents and one hard one.
	 */
	static final String WIN_STATISTICS = "<message name=\"WinStatisticsPerSport\" type=\"array\">"
			+ winStatistics("total", 40, "50.0", "25.0", "25.0", opponent("C7", "SV Easy", "Zeist"), opponent("C8", "HFC Hard", "Haarlem"))
			+ winStatistics("2", 10, "20.0", "30.0", "50.0", "", opponent("C6", "ZVV Strong", "Delft")) + "</message>";

	/**
	 * Private, so that the class only holds constants and helpers.
	 */
	private ClubData() {
	}
}
