/*
 * Tests a person's page. It covers the header and tabs when opened from a favourite, the star that
 * adds and removes the person as a favourite, and the teams tab with its pool rows and the step to
 * a team. It also covers leaving early and the official tab's match counts. tabs joins the tab
 * titles with newlines, so tests compare the whole tab list as one string. officiated builds one
 * officiated match element, and the official test feeds it four matches with different score
 * outcomes.
 */
package com.priverix.sportlinked.person;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.favorites.FavoritesFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Favorites;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.team.TeamFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A person's page, teams and official tabs. */
public class PersonPageTest extends PersonTestBase {

	/** The titles of the page's tabs. */
	static String tabs(PersonFragment page) {
		// Titles are read in tab order, each followed by a newline, so the teams tab alone reads
		// as its title plus one newline.
		TabLayout indicator = (TabLayout) page.findViewById(R.id.indicator);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < indicator.getTabCount(); i++) {
			titles.append(indicator.getTabAt(i).getText()).append('\n');
		}
		return titles.toString();
	}

	@Test
	public void personPageFromFavouriteRowShowsNameAgeClassAndTabs() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", FAVORITE_BOB);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		drawer(activity, activity.getString(R.string.favorites));
		FavoritesFragment favorites = waitForScreen(activity, FavoritesFragment.class);
		// The persons list lives in the first child fragment of the favourites screen.
		RecyclerView persons = (RecyclerView) favorites.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.list);
		waitFor(() -> texts(persons).contains("Bob"));
		persons.getChildAt(0).performClick();

		PersonFragment page = waitForScreen(activity, PersonFragment.class);
		// The page's favourite id is the person id of the tapped row.
		assertEquals("P2", page.getFavoritable().getObjectIdForFavorites());
		assertEquals("Bob Baker", ((TextView) page.findViewById(R.id.title)).getText().toString());
		assertEquals("Seniors", ((TextView) page.findViewById(R.id.details)).getText().toString());
		// Bob plays in my team, so his contact details are mine to see; he is no official.
		waitFor(() -> tabs(page).equals(activity.getString(R.string.teams_allcaps) + "\n" + activity.getString(R.string.person_contact) + "\n"));
		waitFor(() -> page.findViewById(R.id.favorite_on).getVisibility() == View.VISIBLE);
		// The team data query is for the shown person, P2, but is sent in the signed-in union.
		assertEquals("P2", value(request("memberportal/external/competition/ProcessQueryCompetitionDataForUser"), "Input/PersonId"));
		assertEquals("U1", request("memberportal/external/competition/ProcessQueryCompetitionDataForUser").union);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void starAddsAndRemovesThePersonAsFavourite() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		PersonFragment page = openBob(activity);
		View off = page.findViewById(R.id.favorite_off);
		View on = page.findViewById(R.id.favorite_on);
		waitFor(() -> off.getVisibility() == View.VISIBLE);

		// The insert's answer is the favourites list holding this person, which the cache must
		// then contain.
		serve("memberportal/external/user/ProcessInsertFavorite", FAVORITE_BOB);
		off.performClick();
		// Waits for the request, the filled star and the cached favourites together, since each of
		// them updates at its own moment.
		waitFor(() -> request("memberportal/external/user/ProcessInsertFavorite") != null && on.getVisibility() == View.VISIBLE && ((Favorites) Cache.fromCache(Cache.CacheType.Favorites, page.getUser())).getFavoritePersons().size() == 1);
		StubServer.Request insert = request("memberportal/external/user/ProcessInsertFavorite");
		assertEquals("U1", insert.union);
		assertEquals("PERSON", value(insert, "Input/ObjectType"));
		assertEquals("P2", value(insert, "Input/ObjectId"));
		// With the star shown, the name must still fit on at most two title lines.
		assertTrue(lines(page.getView(), R.id.title) <= 2);
		// Once the insert is done, the drawer lists the person among the favourites.
		waitFor(() -> position(activity, "Bob Baker") >= 0);

		serve("memberportal/external/user/ProcessDeleteFavorite", EMPTY_FAVORITES);
		on.performClick();
		// The delete mirrors the insert: the request, the empty star and an empty cached list of
		// favourite persons.
		waitFor(() -> request("memberportal/external/user/ProcessDeleteFavorite") != null && off.getVisibility() == View.VISIBLE && ((Favorites) Cache.fromCache(Cache.CacheType.Favorites, page.getUser())).getFavoritePersons().isEmpty());
		assertEquals("P2", value(request("memberportal/external/user/ProcessDeleteFavorite"), "Input/ObjectId"));
		assertEquals(View.GONE, on.getVisibility());
	}

	@Test
	public void teamsTabShowsEachTeamWithItsPoolsAndOpensTheTeam() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		PersonFragment page = openBob(activity);
		// The teams tab is the first sub fragment; waiting for its view makes sure its list
		// exists.
		waitFor(() -> page.getSubFragments().size() > 0 && page.getSubFragments().get(0).getView() != null);
		PersonTeamsFragment teams = (PersonTeamsFragment) page.getSubFragments().get(0);
		RecyclerView list = (RecyclerView) teams.getView().findViewById(R.id.list);
		// Waits for both pool rows, since they need not be filled in at the same time.
		waitFor(() -> texts(list).contains("Cup class-Cup B") && texts(list).contains("Senior class-League A"));
		String row = texts(list);
		// Bob's pool rows: kind, pool, his role, his statistics and the team's position.
		assertTrue(row, row.startsWith("Eagles 1\nKorfball - Mixed\n"));
		// The cup row reads kind, pool, role, position 1 and five statistics; the league row has
		// no role line, and all five of its statistics are zero.
		assertTrue(row, row.contains(activity.getString(R.string.trophy) + "\nCup class-Cup B\n" + activity.getString(R.string.role_player_default) + "\n"
				+ activity.getString(R.string.position_format_string, "1") + "\n1\n4\n0\n0\n0\n"));
		// No statistics of his in the league: noughts.
		assertTrue(row, row.contains(activity.getString(R.string.competition) + "\nSenior class-League A\n" + activity.getString(R.string.position_format_string, "2")
				+ "\n0\n0\n0\n0\n0\n"));

		// Team 101's tabs are served before tapping the first row, which opens that team.
		serveTeam101Tabs();
		list.getChildAt(0).performClick();
		TeamFragment team = waitForScreen(activity, TeamFragment.class);
		assertEquals(101, Team.fromBundle(team.getArguments()).getTeamId());

		// Back on Bob's page, his tabs show again.
		activity.onBackPressed();
		// Waits on whichever page is shown after going back, and checks that its tabs and team
		// list are filled again.
		PersonFragment again = waitForScreen(activity, PersonFragment.class);
		waitFor(() -> tabs(again).equals(activity.getString(R.string.teams_allcaps) + "\n" + activity.getString(R.string.person_contact) + "\n")
				&& again.getSubFragments().get(0).getView() != null && texts(again.getSubFragments().get(0).getView()).contains("Cup class-Cup B"));
	}

	@Test
	public void leavingThePageBeforeItsDataArrivesKeepsTheAppRunning() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		NavigationActivity activity = startAsP1();
		// Opens the page and leaves it before the stub answers arrive; the test passes only if the
		// app keeps running and the page is gone.
		leaveBeforeTheAnswers(activity, () -> openBob(activity), () -> !(screen(activity) instanceof PersonFragment));
		assertFalse(screen(activity) instanceof PersonFragment);
	}

	@Test
	public void officialTabCountsHomeWinsDrawsAndAwayWins() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		// The OfficialPortal message marks the person as a union official. The four matches are a
		// home win, a draw, an away win and one with no scores (-1).
		servePersonPage("<message name=\"OfficialPortal\"><property name=\"IsUnionOfficial\" value=\"true\"/></message><message name=\"Matches\" type=\"array\">"
				+ officiated(1, 7, 2) + officiated(2, 1, 1) + officiated(3, 0, 3) + officiated(4, -1, -1) + "</message>");
		NavigationActivity activity = startAsP1();
		PersonFragment page = openBob(activity);
		waitFor(() -> tabs(page).contains(activity.getString(R.string.official_allcaps)));
		OfficialFragment official = null;
		// Keeps the last OfficialFragment found; it is copied into a final local for the lambda
		// below.
		for (android.support.v4.app.Fragment f : page.getSubFragments()) {
			if (f instanceof OfficialFragment) {
				official = (OfficialFragment) f;
			}
		}
		OfficialFragment tab = official;
		waitFor(() -> tab.getView() != null && texts(tab.getView()).contains(activity.getString(R.string.union_official)));
		// The total counts all four matches, while wins, draws and losses add up to three, so the
		// unscored match counts only in the total.
		assertEquals(activity.getString(R.string.union_official) + "\n" + activity.getString(R.string.ui_official_total_matches) + "\n4\n"
				+ activity.getString(R.string.ui_official_wins) + "\n1\n" + activity.getString(R.string.ui_official_draws) + "\n1\n"
				+ activity.getString(R.string.ui_official_losses) + "\n1\n", texts(tab.getView()));
		// The pie chart must have a background drawable set.
		assertNotNull(tab.getView().findViewById(R.id.piechart).getBackground());
	}

	/** A match an official led, with its score (-1 for none). */
	static String officiated(int id, int home, int away) {
		// Match, home and away team ids are 700, 800 and 900 plus id, so they never clash. id is
		// appended as the single last digit of the day of the month, so it has to stay between 1
		// and 9.
		return "<message name=\"Matches\" type=\"array_element\"><property name=\"InternalMatchId\" value=\"" + (700 + id) + "\"/><property name=\"SportDescription\" value=\"Korfball\"/>"
				+ "<property name=\"MatchDate\" value=\"2024-02-0" + id + " 19:00:00.000\"/><message name=\"HomeTeam\"><property name=\"TeamId\" value=\"" + (800 + id)
				+ "\"/><property name=\"Gender\" value=\"Mixed\"/><property name=\"ClubId\" value=\"CL8\"/><property name=\"TeamName\" value=\"Home " + id + "\"/><property name=\"Score\" value=\"" + home + "\"/></message>"
				+ "<message name=\"AwayTeam\"><property name=\"TeamId\" value=\"" + (900 + id) + "\"/><property name=\"Gender\" value=\"Mixed\"/><property name=\"ClubId\" value=\"CL9\"/><property name=\"TeamName\" value=\"Away "
				+ id + "\"/><property name=\"Score\" value=\"" + away + "\"/></message></message>";
	}
}
