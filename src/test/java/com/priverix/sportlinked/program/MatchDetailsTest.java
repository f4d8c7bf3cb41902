/*
 * Tests the match details screen: the header with both teams' pool positions, the set of tabs and
 * which one a tab argument selects, the location tab's intents, and the officials list. Whether
 * the presence and cars tabs appear depends on the match's teams. Each test serves match details
 * for P9, starts the app and opens a match with openMatchDetails, passing a tab index or null for
 * the first tab. Outgoing requests are checked through sent, and started intents through the
 * activity shadow.
 */
package com.priverix.sportlinked.program;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.person.PersonFragment;

import org.junit.Test;

import static com.priverix.sportlinked.program.ProgramDocs.*;
import static com.priverix.sportlinked.program.ProgramFragmentTest.assertContainsInOrder;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Match details and their tabs, location, officials. */
public class MatchDetailsTest extends ProgramTestBase {

	/**
	 * Only position, team id and name vary, and the club id is C followed by the team id;
	 * standing(2, 10, "Home 1") gives club C10 in position 2.
	 */
	static String standing(int position, int teamId, String teamName) {
		return p("Position", String.valueOf(position)) + p("TeamId", String.valueOf(teamId)) + p("ClubId", "C" + teamId)
				+ p("TeamName", teamName) + p("SportDescription", "Hockey") + p("Sex", "M") + p("TotalMatches", "3") + p("Points", "6")
				+ p("GoalDifference", "2") + p("GamesWon", "2") + p("GamesDrawn", "0") + p("GamesLost", "1") + p("HomeGoals", "5") + p("AwayGoals", "3");
	}

	/**
	 * Joins the tab titles with spaces and marks the selected one with a trailing asterisk, e.g.
	 * "LOCATION* OFFICIALS PRESENCE CARS".
	 */
	static String tabTitles(MatchDetailsFragment details) {
		TabLayout tabs = details.getView().findViewById(R.id.indicator);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			titles.append(tabs.getTabAt(i).getText()).append(tabs.getTabAt(i).isSelected() ? "*" : "").append(' ');
		}
		return titles.toString().trim();
	}

	@Test
	public void matchDetailsShowTheMatchAndTheTabsOfAnOwnTeam() throws Exception {
		serveMatchDetails("P9");
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForPool",
				msg("Pool", msg("PoolStanding", array("Team", standing(1, 20, "Away 1"), standing(2, 10, "Home 1")))));
		// The standing lists Away 1 first and Home 1 second, so the header shows Position 2 beside
		// the home team and Position 1 beside the away team. The pool is queried by the match's
		// pool id, 77.
		startApp();
		MatchDetailsFragment details = openMatchDetails(MATCH, null);
		waitFor(() -> texts(details).contains("Position 2"));
		assertContainsInOrder(texts(details), "match number 1001", "Zaterdag 4 mei", "Home 1", "Position 2", "14:30", "Away 1", "Position 1");
		assertEquals("77", sent("memberportal/external/competition/ProcessQueryCompetitionDataForPool").getProperty("Input/PoolId").getValue());
		waitFor(() -> tabTitles(details).equals("LOCATION* OFFICIALS PRESENCE CARS"));
		// the tab labels read on the blue bar, selected or not
		TabLayout tabs = details.getView().findViewById(R.id.indicator);
		// The empty state set stands for an unselected tab. Both text colours must reach a
		// contrast ratio of at least 4.5 against the bar's background colour.
		for (int[] state : new int[][] {{}, {android.R.attr.state_selected}}) {
			assertTrue(ColorUtils.calculateContrast(tabs.getTabTextColors().getColorForState(state, 0), ((ColorDrawable) tabs.getBackground()).getColor()) >= 4.5);
		}

		// the match form button opens this match's form
		details.getView().findViewById(R.id.dwf_button).performClick();
		// The form receives the match bundle, so its match id is 1, as in MATCH.
		DWFFragment form = waitForScreen(DWFFragment.class);
		assertEquals(1, ProgramItemMatch.fromBundle(form.getArguments()).getMatchId());
	}

	@Test
	public void leavingTheMatchBeforeTheCompetitionDataArriveKeepsTheAppRunning() throws Exception {
		serveMatchDetails("P9");
		startApp();
		// details builds the fragment without opening it. The user's competition data cache is
		// cleared, so the screen has to wait on the server, and leaveBeforeTheAnswers leaves
		// before the answers come; the test passes if the app keeps running and another screen is
		// current.
		MatchDetailsFragment details = details(MATCH, null);
		com.priverix.sportlinked.model.Cache.deleteAll(com.priverix.sportlinked.model.Cache.CacheType.CompetitionDataForUser, activity);
		leaveBeforeTheAnswers(activity, () -> {
			activity.openFragment(details);
			waitForScreen(MatchDetailsFragment.class);
		}, () -> !(current() instanceof MatchDetailsFragment));
		assertFalse(current() instanceof MatchDetailsFragment);
	}

	@Test
	public void aMatchOfOtherTeamsHasNoPresenceOrCarsTab() throws Exception {
		serveMatchDetails("P9");
		startApp();
		// Teams 30 and 40 are the other teams here, so only the location and officials tabs are
		// shown.
		MatchDetailsFragment details = openMatchDetails(match(5, "2030-05-04", "12:00:00", 30, "Blue 2", 40, "Red 3"), null);
		waitFor(() -> texts(details).contains("Sportpark"));
		assertEquals("LOCATION* OFFICIALS", tabTitles(details));
	}

	@Test
	public void tabArgumentSelectsTheTab() throws Exception {
		// home notifications open match details on the presence (2) or cars (3) tab
		serveMatchDetails("P9");
		startApp();
		MatchDetailsFragment details = openMatchDetails(MATCH, 3);
		waitFor(() -> tabTitles(details).equals("LOCATION OFFICIALS PRESENCE CARS*"));
		assertEquals(3, ((ViewPager) details.getView().findViewById(R.id.pager)).getCurrentItem());
		// Goes back before reopening, so the second opening builds a new screen on tab 2.
		activity.onBackPressed();
		MatchDetailsFragment presence = openMatchDetails(MATCH, 2);
		waitFor(() -> tabTitles(presence).equals("LOCATION OFFICIALS PRESENCE* CARS"));
	}

	@Test
	public void locationShowsAddressAndPhoneAndOpensNavigationMapsAndDialer() throws Exception {
		serveMatchDetails("P9");
		startApp();
		MatchDetailsFragment details = openMatchDetails(MATCH, null);
		View location = details.getView().findViewById(R.id.pager);
		// The location tab is the first page; its city line shows that the facility has loaded.
		waitFor(() -> texts(location).contains("1234 AB Town"));
		assertContainsInOrder(texts(location), "Sportpark, Field 3", "Main 12A", "1234 AB Town", "0101234567");
		assertEquals("1", sent("memberportal/external/match/ProcessQueryMatchFacility").getProperty("Input/MatchId").getValue());

		location.findViewById(R.id.navigate).performClick();
		// The navigation and geo URIs are both built from street, number and town, with spaces as
		// plus signs; the phone number opens the dialer with ACTION_DIAL and is not called
		// directly.
		assertEquals("google.navigation:q=Main+12A+Town", shadowOf(activity).getNextStartedActivity().getData().toString());
		location.findViewById(R.id.maps).performClick();
		assertEquals("geo:0,0?q=Main+12A+Town", shadowOf(activity).getNextStartedActivity().getData().toString());
		location.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0101234567", dial.getData().toString());
	}

	@Test
	public void officialsAreListedAndOpenTheirPerson() throws Exception {
		serveMatchDetails("P9");
		serve("memberportal/external/match/ProcessQueryOfficials", msg("Officials", array("OrderedOfficials",
				official("O1", "Kees", "Fluit", "Referee"), official("O2", "Anna", "Lijn", "Assistant referee"))));
		startApp();
		MatchDetailsFragment details = openMatchDetails(MATCH, null);
		((TabLayout) details.getView().findViewById(R.id.indicator)).getTabAt(1).select();
		android.support.v7.widget.RecyclerView officials = details.getView().findViewById(R.id.officials);
		waitFor(() -> texts(officials).contains("Lijn"));
		// Each official is shown with initials taken from the first name and the role in lower
		// case.
		assertContainsInOrder(texts(officials), "K.", "Fluit", "referee", "A.", "Lijn", "assistant referee");
		assertEquals("1", sent("memberportal/external/match/ProcessQueryOfficials").getProperty("Input/MatchId").getValue());

		// Contact data is served for the person page that the row opens; the page gets the
		// official's id, O2, as its person id.
		serve("memberportal/external/member/ProcessQueryContactData", msg("ContactData", p("Initials", "A"), p("FirstName", "Anna"),
				p("Infix", ""), p("LastName", "Lijn"), p("AgeClass", ""), p("Sex", "F"), p("EmailData", ""), p("MobileData", ""), p("TelephoneData", "")));
		clickRow(officials, "Lijn");
		PersonFragment person = waitForScreen(PersonFragment.class);
		assertEquals("O2", com.priverix.sportlinked.model.Person.fromBundle(person.getArguments()).getPersonId());
	}
}
