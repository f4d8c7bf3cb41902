/*
 * Builds Navajo XML as plain strings for stubbed service answers. p and msg make property and
 * message elements, and array wraps each element in a same-named array_element message. The other
 * builders combine these into matches, trainings, club events, volunteer tasks, people and lists,
 * with fixed filler values. Most builders return a bare run of properties, so callers decide which
 * message or array element holds it. presence and cars both describe team 10, with Piet as P1.
 */
package com.priverix.sportlinked.program;

/** Navajo XML pieces for the program area's tests. */
final class ProgramDocs {

	private ProgramDocs() {
	}

	static String p(String name, String value) {
		return "<property name=\"" + name + "\" value=\"" + value + "\"/>";
	}

	static String msg(String name, String... parts) {
		return "<message name=\"" + name + "\">" + String.join("", parts) + "</message>";
	}

	/** An array message with its elements, each given as its properties and children. */
	static String array(String name, String... elements) {
		// With no elements, as array("Pools") is called, the result is an empty array message.
		StringBuilder b = new StringBuilder("<message name=\"" + name + "\" type=\"array\">");
		for (String e : elements) {
			b.append("<message name=\"").append(name).append("\" type=\"array_element\">").append(e).append("</message>");
		}
		return b.append("</message>").toString();
	}

	static String team(String name, int teamId, String teamName) {
		// The club id derives from the team id, so team 10 gets C10.
		return msg(name, p("TeamId", String.valueOf(teamId)), p("ClubId", "C" + teamId), p("TeamName", teamName), p("Sex", "M"));
	}

	/** A match element; date like "2030-05-04", time like "14:30:00". */
	static String match(int matchId, String date, String time, int homeId, String home, int awayId, String away) {
		// The external id is the internal one plus 1000 (match 1 gets 1001), and MatchDateTime
		// joins date and time with milliseconds, e.g. "2030-05-04 14:30:00.000".
		return p("InternalMatchId", String.valueOf(matchId)) + p("ExternalMatchId", String.valueOf(matchId + 1000))
				+ team("HomeTeam", homeId, home) + team("AwayTeam", awayId, away) + p("SportDescription", "Hockey")
				+ p("StartTime", time) + p("MatchDateTime", date + " " + time + ".000")
				+ p("PoolId", "77") + p("PoolName", "01") + p("ClassName", "A") + p("CompetitionKind", "R");
	}

	static String training(String uid, String start, String end, String name, String location) {
		return p("ClubId", "CLUB1") + p("TrainingId", "T1") + p("Name", name) + p("EventUID", uid) + p("Remarks", "Bring water")
				+ p("StartDateTime", start) + p("EndDateTime", end) + msg("Location", p("Name", location))
				+ msg("DressingRoom", p("Name", "Room 2")) + p("IsAllDay", "false");
	}

	static String clubEvent(String uid, String start, String end, String name) {
		return p("ClubId", "CLUB1") + p("CalendarId", "CAL1") + p("Name", name) + p("EventUID", uid) + p("Remarks", "")
				+ p("StartDateTime", start) + p("EndDateTime", end) + msg("Location", p("Name", "Clubhouse"))
				+ p("EverybodyInvited", "false") + p("HasAttendence", "true") + p("IsAllDay", "false") + p("URL", "");
	}

	static String volunteerTask(String uid, String startDate, String from, String to, String name) {
		return p("StartDate", startDate) + p("TimeFrom", from) + p("TimeTo", to) + p("EventUID", uid) + p("ClubId", "CLUB1")
				+ p("VolunteerTypeId", "VT1") + p("Name", name) + p("Description", "Serve drinks") + p("Location", "Bar")
				+ p("MinimumAge", "16") + p("MinimumParticipants", "1") + p("MaximumParticipants", "2") + p("TaskValue", "3")
				+ p("SubscriptionAllowed", "true") + p("TaskClubCertificateName", "") + p("TaskUnionCertificateName", "")
				+ msg("TaskManager", p("PersonId", "TM1"), p("Initials", "T"), p("FirstName", "Tara"), p("Infix", ""),
						p("LastName", "Manager"), p("Sex", "F"), p("ClubId", "CLUB1"), p("PersonInternalId", "9"), p("Email", "tara@example.com"),
						p("Email2", ""), p("Mobile", "0612345678"), p("Mobile2", ""));
	}

	static String blackOutDay(String start, String end, String info) {
		return p("StartDateTime", start) + p("EndDateTime", end) + p("Info", info) + p("UnionInfo", "");
	}

	/** The user's competition data: own teams (id, name), each with its team managers. */
	static String competition(int teamId, String teamName, String... managerIds) {
		String[] managers = new String[managerIds.length];
		for (int i = 0; i < managerIds.length; i++) {
			// Each manager id becomes a PersonId property, and each of those becomes its own
			// TeamManager array element.
			managers[i] = p("PersonId", managerIds[i]);
		}
		return array("Teams", msg("Team", p("TeamId", String.valueOf(teamId)), p("ClubId", "C" + teamId), p("TeamName", teamName),
				p("SportDescription", "Hockey"), p("Sex", "M"), array("TeamManager", managers), array("Pools")));
	}

	/** A presence (or, with seats, car) list element. */
	static String member(String personId, String firstName, String role, String function, String status, boolean locked) {
		// The initial is the first character of firstName, so firstName must not be empty; Locked
		// is written as true or false.
		return p("PersonId", personId) + p("Sex", "M") + p("Initials", firstName.substring(0, 1)) + p("FirstName", firstName)
				+ p("Infix", "") + p("LastName", "Doe") + p("AgeClass", "Senior") + p("RoleId", role) + p("FunctionId", function)
				+ p("PresenceStatus", status) + p("Locked", String.valueOf(locked));
	}

	/** A person with contact data, as training, club event and volunteer lists send them. */
	static String contact(String personId, String firstName) {
		// PersonInternalId is "1" followed by the person id without its first character, so P1
		// becomes 11.
		return p("PersonId", personId) + p("Sex", "1") + p("Initials", firstName.substring(0, 1)) + p("FirstName", firstName)
				+ p("Infix", "") + p("LastName", "Doe") + p("ClubId", "CLUB1") + p("PersonInternalId", "1" + personId.substring(1))
				+ p("Email", firstName.toLowerCase() + "@example.com") + p("Email2", "") + p("Mobile", "0611111111") + p("Mobile2", "");
	}

	/** A training presence list element. */
	static String trainee(String personId, String firstName, String status, boolean trainer, boolean locked) {
		// A contact block followed by status, trainer flag and lock; an empty status stands for no
		// answer given.
		return contact(personId, firstName) + p("PresenceStatus", status) + p("IsTrainer", String.valueOf(trainer)) + p("Locked", String.valueOf(locked));
	}

	static final String FACILITY = msg("Facility", p("Name", "Sportpark"), msg("SubFacility", p("Name", "Field 3")),
			msg("Address", p("StreetName", "Main"), p("AddressNumber", "12"), p("AddressNumberAppendix", "A"), p("City", "Town"), p("ZipCode", "1234 AB")),
			msg("Communication", p("Telephone", "0101234567")));

	static String official(String personId, String firstName, String lastName, String description) {
		return p("PersonId", personId) + p("Sex", "M") + p("Initials", firstName.substring(0, 1)) + p("FirstName", firstName)
				+ p("Infix", "") + p("LastName", lastName) + p("Description", description);
	}

	static final String OFFICIALS = msg("Officials", array("OrderedOfficials", official("O1", "Kees", "Fluit", "Referee")));

	/** Team 10's presence list: Piet (the user), Jan, Kim and the team manager Mia. */
	static String presence(String pietStatus, boolean locked) {
		// Only Piet's status varies; locked applies to all four elements, and Mia's empty status
		// keeps her out of every total.
		return array("PresenceList", member("P1", "Piet", "PLAYER_DEFAULT", "PLAYER", pietStatus, locked),
				member("P2", "Jan", "PLAYER_DEFAULT", "PLAYER", "PRESENT", locked),
				member("P3", "Kim", "PLAYER_DEFAULT", "PLAYER", "RESERVE", locked),
				member("P9", "Mia", "OTHER_STAFF", "TEAMMANAGER", "", locked));
	}

	/** Team 10's car list: Piet (the user) and Jan who drives with 3 seats; four players present; Piet's preferences. */
	static String cars(String pietStatus, boolean locked, int pietSeats) {
		// CarList holds only Piet and Jan, each with seats, while the separate PresenceList marks
		// all four players present and unlocked whatever locked is; Piet's seat count is repeated
		// in CarPreferences.
		return array("CarList", member("P1", "Piet", "PLAYER_DEFAULT", "PLAYER", pietStatus, locked) + p("AvailableSeats", String.valueOf(pietSeats)),
				member("P2", "Jan", "PLAYER_DEFAULT", "PLAYER", "PRESENT", locked) + p("AvailableSeats", "3"))
				+ array("PresenceList", member("P1", "Piet", "PLAYER_DEFAULT", "PLAYER", "PRESENT", false),
						member("P2", "Jan", "PLAYER_DEFAULT", "PLAYER", "PRESENT", false),
						member("P3", "Kim", "PLAYER_DEFAULT", "PLAYER", "PRESENT", false),
						member("P4", "Bas", "PLAYER_DEFAULT", "PLAYER", "PRESENT", false))
				+ msg("CarPreferences", p("AvailableSeats", String.valueOf(pietSeats)));
	}
}
