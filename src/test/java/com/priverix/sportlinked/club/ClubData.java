package com.priverix.sportlinked.club;

/** Answers of the club services, as small Navajo bodies (the inside of the tml element). */
final class ClubData {

	static final String CONTACT = "<message name=\"ContactData\"><property name=\"Email\" value=\"info@vvexample.example\"/>"
			+ "<property name=\"Website\" value=\"www.vvexample.example\"/><property name=\"PhoneNumber\" value=\"030-1234567\"/>"
			+ "<property name=\"Founded\" value=\"1920-05-01\"/><property name=\"FacilityName\" value=\"Sportpark Noord\"/>"
			+ "<property name=\"FacilityCity\" value=\"Utrecht\"/><property name=\"FacilityAddress\" value=\"Parklaan 1\"/>"
			+ "<property name=\"FacilityZipCode\" value=\"3511 AB\"/><property name=\"FacilityPhoneNumber\" value=\"030-7654321\"/></message>";

	static final String SPORTS = "<message name=\"Sport\" type=\"array\">" + sport("1", "Voetbal") + sport("2", "Zaalvoetbal") + "</message>";

	static String sport(String id, String description) {
		return "<message name=\"Sport\" type=\"array_element\"><property name=\"SportId\" value=\"" + id
				+ "\"/><property name=\"SportDescription\" value=\"" + description + "\"/></message>";
	}

	static String team(int id, String name, String sport) {
		return "<message name=\"Team\" type=\"array_element\"><property name=\"TeamId\" value=\"" + id + "\"/><property name=\"TeamName\" value=\""
				+ name + "\"/><property name=\"SportDescription\" value=\"" + sport + "\"/><property name=\"Gender\" value=\"Male\"/></message>";
	}

	static final String TEAMS = "<message name=\"Team\" type=\"array\">" + team(11, "VV Example 1", "Voetbal") + team(12, "VV Example Zaal 1", "Zaalvoetbal")
			+ "</message>";

	static final String NEWS_FEEDS = "<message name=\"Twitter\"><property name=\"FollowString\" value=\"clubapp\"/></message>";

	static String clubMatch(int id, String date, String home, String homeClub, String away, String awayClub, String sport) {
		return "<message name=\"ClubMatch\" type=\"array_element\"><property name=\"InternalMatchId\" value=\"" + id + "\"/><property name=\"ExternalMatchId\" value=\""
				+ (id + 1000) + "\"/><property name=\"MatchDateTime\" value=\"" + date + " 14:30:00.000\"/><property name=\"StartTime\" value=\"" + date
				+ " 14:30:00.000\"/><property name=\"SportDescription\" value=\"" + sport + "\"/>" + side("HomeTeam", id * 10, home, homeClub)
				+ side("AwayTeam", id * 10 + 1, away, awayClub) + "</message>";
	}

	private static String side(String name, int teamId, String teamName, String clubId) {
		return "<message name=\"" + name + "\"><property name=\"TeamId\" value=\"" + teamId + "\"/><property name=\"ClubId\" value=\"" + clubId
				+ "\"/><property name=\"TeamName\" value=\"" + teamName + "\"/><property name=\"Gender\" value=\"Male\"/></message>";
	}

	static String opponent(String clubId, String name, String city) {
		return "<message name=\"Opponents\" type=\"array_element\"><property name=\"ClubId\" value=\"" + clubId + "\"/><property name=\"ClubName\" value=\"" + name
				+ "\"/><property name=\"City\" value=\"" + city + "\"/></message>";
	}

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
		return "{\"id\":" + id + ",\"created_at\":\"" + date + "\",\"text\":\"" + text + "\",\"entities\":{\"urls\":[],\"user_mentions\":[],\"media\":[],"
				+ "\"hashtags\":[]},\"user\":{\"name\":\"" + user + "\",\"screen_name\":\"" + user.replace(" ", "") + "\",\"profile_image_url_https\":\"" + avatar + "\"}}";
	}

	static final String PROGRAM = "<message name=\"ClubMatch\" type=\"array\">" + clubMatch(5, "2030-03-02", "VV Example 1", "C1", "FC Other 1", "C9", "Voetbal")
			+ clubMatch(6, "2030-03-03", "SV Guest Zaal 2", "C8", "VV Example Zaal 1", "C1", "Zaalvoetbal") + "</message>";

	static final String WIN_STATISTICS = "<message name=\"WinStatisticsPerSport\" type=\"array\">"
			+ winStatistics("total", 40, "50.0", "25.0", "25.0", opponent("C7", "SV Easy", "Zeist"), opponent("C8", "HFC Hard", "Haarlem"))
			+ winStatistics("2", 10, "20.0", "30.0", "50.0", "", opponent("C6", "ZVV Strong", "Delft")) + "</message>";

	private ClubData() {
	}
}
