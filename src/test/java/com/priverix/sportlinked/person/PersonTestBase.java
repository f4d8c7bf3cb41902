package com.priverix.sportlinked.person;

import com.priverix.sportlinked.club.ClubTestBase;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Person;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Helpers of the person tests. Persons P1 (the user) and P2 "Bob Baker" of union U1 both play in
 * team 101 "Eagles 1", whose pools and statistics are the team tests' data (resources/teamres).
 */
public abstract class PersonTestBase extends ClubTestBase {

	protected static final String MEMBER = "memberportal/external/member/";
	protected static final String FAVORITE_BOB = "<message name=\"FavoriteTeam\" type=\"array\"/><message name=\"FavoriteClub\" type=\"array\"/>"
			+ "<message name=\"FavoritePerson\" type=\"array\"><message name=\"FavoritePerson\" type=\"array_element\">" + "<property name=\"UnionId\" value=\"U1\"/>"
			+ "<property name=\"PersonId\" value=\"P2\"/><property name=\"Initials\" value=\"B.\"/><property name=\"FirstName\" value=\"Bob\"/><property name=\"Infix\"/>"
			+ "<property name=\"LastName\" value=\"Baker\"/><property name=\"AgeClassName\" value=\"Seniors\"/><property name=\"Gender\" value=\"M\"/></message></message>";

	protected static final Person BOB = new Person("U1", "P2", Person.GENDER_MALE, "B.", "Bob", null, "Baker", "Seniors");

	/** A data file of the team tests (resources/teamres). */
	protected static String teamres(String name) {
		InputStream in = PersonTestBase.class.getResourceAsStream("/teamres/" + name);
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.next().replaceFirst("^<!--.*-->\n", "");
		}
	}

	/** Team 101 "Eagles 1" with its pools 501 and 502, as the competition services answer it. */
	protected static String team101() {
		return teamres("team-101.xml").replace("POOL501", teamres("pool-501.xml")).replace("POOL502", teamres("pool-502.xml"));
	}

	/** The competition data of a person in team 101, with the given official part (may be empty). */
	protected static String competitionData(String official) {
		return "<message name=\"Teams\" type=\"array\"><message name=\"Teams\" type=\"array_element\">" + team101() + "</message></message>" + official;
	}

	/** The contact data Bob's page shows. */
	protected static final String BOB_CONTACT = "<message name=\"ContactData\"><property name=\"Initials\" value=\"B.\"/><property name=\"FirstName\" value=\"Bob\"/>"
			+ "<property name=\"Infix\"/><property name=\"LastName\" value=\"Baker\"/><property name=\"AgeClass\" value=\"Seniors\"/><property name=\"Gender\" value=\"M\"/>"
			+ "<property name=\"EmailData\" value=\"bob@mail.example\"/><property name=\"MobileData\" value=\"06-12345678\"/><property name=\"TelephoneData\" value=\"030-1111111\"/></message>";

	/** Serves what a person page of team 101 asks: competition data, team statistics, contact data. */
	protected static void servePersonPage(String official) {
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", competitionData(official));
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForTeam", team101());
		serve("memberportal/external/team/ProcessQueryMatchEventStatistics", teamres("team-tabs.xml").split("=====\n")[0]);
		serve(MEMBER + "ProcessQueryContactData", BOB_CONTACT);
	}

	/** The services of team 101's other tabs, for tests that open the team's page. */
	protected static void serveTeam101Tabs() {
		String[] tabs = teamres("team-tabs.xml").split("=====\n");
		serve("memberportal/external/team/ProcessQueryWinStatistics", tabs[1]);
		serve("memberportal/external/team/ProcessQueryProgram", tabs[2]);
		serve("memberportal/external/team/ProcessQueryInternalStatistics", tabs[3]);
	}

	/** The shell for person P1 of union U1; favourites are served before. */
	protected static NavigationActivity startAsP1() throws Exception {
		signInPerson("U1", "P1");
		return org.robolectric.Robolectric.buildActivity(NavigationActivity.class).setup().get();
	}

	/** Opens Bob's page the way person rows open it (PersonViewHolder). */
	protected static PersonFragment openBob(NavigationActivity activity) {
		PersonFragment page = new PersonFragment();
		page.setArguments(BOB.asBundle());
		activity.openFragment(page);
		return waitForScreen(activity, PersonFragment.class);
	}
}
