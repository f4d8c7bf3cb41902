/*
 * Drives the shell's favourites screen. Its three tabs list persons, teams and clubs from the
 * favourites answer, their rows open the matching pages, and a search screen finds new favourites
 * to add. The open FavoritesFragment and FavoritesSearchFragment are kept in fields: openFavorites
 * sets the first, and each search test sets the second. Helpers wait on the main column, a tab's
 * list having rows, or the stub server's request count before the tests assert. The search tests
 * sign in under a different union, one that the search offers.
 */
package com.priverix.sportlinked.dashboard;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.club.ClubFragment;
import com.priverix.sportlinked.favorites.FavoritesFragment;
import com.priverix.sportlinked.favorites.FavoritesSearchFragment;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.team.TeamFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The favourites, and finding one to add. */
@Config(qualifiers = "w400dp-h2000dp")
public class FavoritesTest extends ShellTestBase {

	static final String SEARCH = "memberportal/external/user/ProcessSearchFavorites";

	/**
	 * Person, team and club fixtures share union and club ids. The search tests replace the union
	 * text to move a fixture to the signed-in union.
	 */
	static final String ANNA = prop("UnionId", UNION) + prop("PersonId", "P9") + prop("Initials", "A.") + prop("FirstName", "Anna") + prop("Infix", "")
			+ prop("LastName", "Berg") + prop("AgeClassName", "Senioren") + prop("Sex", 2);
	static final String DAMES = prop("UnionId", UNION) + prop("TeamId", 5) + prop("ClubId", "C2") + prop("TeamName", "Dames 2") + prop("SportDescription", "Hockey") + prop("Sex", 2);
	static final String TWEE = prop("UnionId", UNION) + prop("ClubId", "C2") + prop("ClubName", "Club Twee") + prop("City", "Delft");

	FavoritesFragment favorites;

	/**
	 * Opens the shell and the favourites screen through the drawer, then waits for all three tabs
	 * to exist.
	 */
	void openFavorites() {
		start();
		clickDrawer("Favourites");
		favorites = (FavoritesFragment) main();
		waitFor(() -> ((TabLayout) favorites.findViewById(R.id.indicator)).getTabCount() == 3);
	}

	/** The list of the favourites' tab (0 persons, 1 teams, 2 clubs), once it shows. */
	RecyclerView tab(int index) {
		// Tab index picks the fragment class: 0 persons, 1 teams, 2 clubs.
		Class<?> page = new Class<?>[] {com.priverix.sportlinked.favorites.FavoritePersonsFragment.class, com.priverix.sportlinked.favorites.FavoriteTeamsFragment.class,
				com.priverix.sportlinked.favorites.FavoriteClubsFragment.class}[index];
		((TabLayout) favorites.findViewById(R.id.indicator)).getTabAt(index).select();
		// The tab's fragment is made lazily, so the wait covers the fragment, its view and a first
		// row.
		waitFor(() -> page(page) != null && page(page).getView() != null && ((RecyclerView) page(page).getView().findViewById(R.id.list)).getChildCount() > 0);
		return page(page).getView().findViewById(R.id.list);
	}

	/**
	 * Returns null while the tab's fragment has not been made.
	 */
	Fragment page(Class<?> type) {
		for (Fragment f : favorites.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Same row lookup as ClubTabsTest's, with the list's text in the failure message.
	 */
	static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in\n" + texts(list));
	}

	/** Clicks the view and returns the screen it opens, once shown beside or instead of this one. */
	<T extends Fragment> T open(View view, Class<T> screen) {
		// The screen may open beside this one or instead of it, so the wait only checks what the
		// main column holds.
		view.performClick();
		waitFor(() -> screen.isInstance(main()));
		return screen.cast(main());
	}

	void back() {
		activity.onBackPressed();
		// A wait whose condition is always true lets the fragment transaction from going back
		// finish.
		waitFor(() -> true);
	}

	@Test
	public void favouritesListPersonsTeamsAndClubsAndOpenThem() throws Exception {
		signIn();
		// Serves one favourite of each kind, so every tab has a row to open.
		serve(FAVORITES, array("FavoriteTeam", DAMES) + array("FavoritePerson", ANNA) + array("FavoriteClub", TWEE));
		serveTeamPage();
		// What the person page (the person area's) needs to open.
		serve("memberportal/external/member/ProcessQueryContactData", message("ContactData", prop("Initials", "A."), prop("FirstName", "Anna"), prop("Infix", ""),
				prop("LastName", "Berg"), prop("AgeClass", "Senioren"), prop("Sex", 2), prop("EmailData", ""), prop("MobileData", ""), prop("TelephoneData", "")));
		// ... and the club page (the club area's).
		serve("memberportal/external/club/ProcessQueryContactData", message("ContactData", prop("Email", ""), prop("Website", ""), prop("PhoneNumber", ""),
				prop("Founded", ""), prop("FacilityName", "Sportpark"), prop("FacilityCity", "Delft"), prop("FacilityAddress", "Parklaan 1"), prop("FacilityZipCode", "2611 AA"), prop("FacilityPhoneNumber", "015-1234567")));
		// The club page's other services are answered empty so it can open without errors.
		serve("memberportal/external/club/ProcessQuerySports", array("Sport"));
		serve("memberportal/external/club/ProcessQueryTeams", array("Team"));
		serve("memberportal/external/club/ProcessQueryNewsFeeds", message("Twitter", prop("FollowString", "clubtwee")));
		serve("memberportal/external/club/ProcessQueryWinStatistics", array("WinStatisticsPerSport"));
		openFavorites();
		assertEquals("Persons", ((TabLayout) favorites.findViewById(R.id.indicator)).getTabAt(0).getText().toString());

		RecyclerView persons = tab(0);
		assertTrue(texts(persons), texts(persons).contains("Anna"));
		PersonFragment person = open(row(persons, "Anna"), PersonFragment.class);
		assertEquals("P9", Person.fromBundle(person.getArguments()).getPersonId());
		// Going back returns to the favourites screen, so the next tab can be selected on it.
		back();

		TeamFragment team = open(row(tab(1), "Dames 2"), TeamFragment.class);
		assertEquals(5, Team.fromBundle(team.getArguments()).getTeamId());
		back();

		ClubFragment club = open(row(tab(2), "Club Twee"), ClubFragment.class);
		assertEquals("C2", Club.fromBundle(club.getArguments()).getClubId());
	}

	FavoritesSearchFragment search;

	/** Signs in a person of one of the unions the search offers, with no favourites. */
	static void signInKnkv() throws Exception {
		signInPerson("KNKV", "P1");
		serve(COMPETITION, array("Teams"));
		serve(FAVORITES, favorites("", "", ""));
		serve(HOME_CONTENT, homeContent("x"));
	}

	void search(String query) {
		((EditText) search.findViewById(R.id.query)).setText(query);
		// The request count is taken before the click, so the wait ends on this search's own
		// request.
		int before = count(SEARCH);
		search.findViewById(R.id.search).performClick();
		waitFor(() -> count(SEARCH) == before + 1);
		// Settles pending work so the answer has been drawn before results are read.
		settle();
	}

	String results() {
		return texts(search.findViewById(R.id.list));
	}

	/**
	 * Counts views with this id in the tree, the root included, by recursing into every view
	 * group.
	 */
	int count(View root, int id) {
		int n = root.getId() == id ? 1 : 0;
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				n += count(((android.view.ViewGroup) root).getChildAt(i), id);
			}
		}
		return n;
	}

	@Test
	public void aTeamFoundIsStarredAndListed() throws Exception {
		signInKnkv();
		serveTeamPage();
		openFavorites();
		RecyclerView teams = tab(1);
		// The list's last row adds one.
		search = open(teams.getChildAt(teams.getChildCount() - 1), FavoritesSearchFragment.class);
		assertEquals(activity.getString(R.string.search_help_team), texts(search.findViewById(R.id.search_help)).trim());

		serve(SEARCH, array("SearchResults", DAMES.replace(UNION, "KNKV")));
		search("Dames");
		StubServer.Request sent = last(SEARCH);
		assertEquals("Dames", sent.document.getProperty("Input/SearchString").getValue());
		assertEquals("TEAM", sent.document.getProperty("Input/ObjectType").getValue());
		assertEquals("KNKV", sent.union);

		TeamFragment team = open(row((RecyclerView) search.findViewById(R.id.list), "Dames 2"), TeamFragment.class);
		assertEquals(5, Team.fromBundle(team.getArguments()).getTeamId());
		waitFor(() -> team.findViewById(R.id.favorite_off).isShown());
		// The server keeps the favourite from now on.
		serve("memberportal/external/user/ProcessInsertFavorite", array("FavoriteTeam", DAMES.replace(UNION, "KNKV")) + array("FavoritePerson") + array("FavoriteClub"));
		serve(FAVORITES, array("FavoriteTeam", DAMES.replace(UNION, "KNKV")) + array("FavoritePerson") + array("FavoriteClub"));
		team.findViewById(R.id.favorite_off).performClick();
		// Only one insert may be sent for one tap on the star.
		waitFor(() -> count("memberportal/external/user/ProcessInsertFavorite") == 1);
		settle();
		assertTrue(team.findViewById(R.id.favorite_on).isShown());
		// The team id is sent as the text 5 in ObjectId.
		assertEquals("5", last("memberportal/external/user/ProcessInsertFavorite").document.getProperty("Input/ObjectId").getValue());

		// The first back leaves the team page for the search and the second returns to the
		// favourites.
		back();
		back();
		waitFor(() -> main() == favorites);
		// The teams tab now lists the added team, taken from the new favourites answer.
		waitFor(() -> texts(tab(1)).contains("Dames 2"));
	}

	@Test
	public void personSearchNarrowsByInitialAndBirthYearThenAClubIsFound() throws Exception {
		signInKnkv();
		openFavorites();
		// The persons tab is shown first, so the add action searches for persons.
		tab(0);
		// The favourites' add action searches for the kind of the tab shown.
		select(1);
		waitFor(() -> main() instanceof FavoritesSearchFragment);
		search = (FavoritesSearchFragment) main();
		assertEquals(activity.getString(R.string.search_help_person), texts(search.findViewById(R.id.search_help)).trim());

		// Too many persons: the server asks for more, and the person filters show.
		serve(SEARCH, array("ConditionErrors", prop("Id", "VALIDATE_TO_FALSE") + prop("Description", "Too many results, add an initial or birth year")));
		search("Jan");
		assertTrue(search.findViewById(R.id.person_extra_search).isShown());
		((EditText) search.findViewById(R.id.initial)).setText("s");
		((EditText) search.findViewById(R.id.birthyear)).setText("1990");
		// The person fixture is renamed and moved to the signed-in union, so the results show the
		// new names.
		serve(SEARCH, array("SearchResults", ANNA.replace("Anna", "Jan").replace("Berg", "Smit").replace(UNION, "KNKV")));
		search("Jan");
		StubServer.Request sent = last(SEARCH);
		assertEquals("PERSON", sent.document.getProperty("Input/ObjectType").getValue());
		assertEquals("S", sent.document.getProperty("Input/Initial").getValue());
		assertEquals("1990", sent.document.getProperty("Input/BirthYear").getValue());
		assertTrue(results(), results().contains("Jan") && results().contains("Smit"));

		// An empty results array shows the no-results message for persons.
		serve(SEARCH, array("SearchResults"));
		search("Nobody");
		assertTrue(texts(search.getRoot()).contains(activity.getString(R.string.no_results_favorite_person)));

		// Another kind of search empties the screen for it.
		((Spinner) search.findViewById(R.id.search_type_chooser)).setSelection(2);
		waitFor(() -> texts(search.findViewById(R.id.search_help)).trim().equals(activity.getString(R.string.search_help_club)));
		// Switching the search kind must rebuild the screen without adding a second type chooser.
		assertEquals(1, count(search.getRoot(), R.id.search_type_chooser));
		serve(SEARCH, array("SearchResults", TWEE.replace(UNION, "KNKV")));
		search("Twee");
		assertEquals("CLUB", last(SEARCH).document.getProperty("Input/ObjectType").getValue());
		assertTrue(results(), results().contains("Club Twee"));
	}
}
