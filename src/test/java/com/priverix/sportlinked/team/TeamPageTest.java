/*
 * Robolectric tests of the team page that the drawer opens for the user's team, and of each of its
 * tabs. Each test first registers canned XML answers with serveMyTeam, then starts the navigation
 * shell with start and opens team 101 with openMyTeam. Most tests then reach one tab with tab,
 * wait for its text to appear and fire clicks on it. The request helper waits for the last request
 * to a service, and value reads that request's input properties, so an answer must be served
 * before the step that sends the call. Several tests call serve again for a service just before
 * the step that should get the new answer.
 */
package com.priverix.sportlinked.team;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.ranking.RankingParentFragment;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The team page and its tabs, reached from the drawer entry of the user's team. */
public class TeamPageTest extends TeamResTestBase {

	/**
	 * Answer to the favorite insert: a favorites list holding team 101 of union U1, the same U1
	 * and 101 that appear in the preference key the test waits for, followed by empty person and
	 * club arrays.
	 */
	private static final String FAVORITE_EAGLES = "<message name=\"FavoriteTeam\" type=\"array\"><message name=\"FavoriteTeam\" type=\"array_element\">"
			+ "<property name=\"UnionId\" value=\"U1\"/><property name=\"TeamId\" value=\"101\"/><property name=\"ClubId\" value=\"CL1\"/><property name=\"TeamName\" value=\"Eagles 1\"/>"
			+ "<property name=\"SportDescription\" value=\"Korfball\"/><property name=\"Gender\" value=\"Mixed\"/></message></message>"
			+ "<message name=\"FavoritePerson\" type=\"array\"/><message name=\"FavoriteClub\" type=\"array\"/>";

	/**
	 * Native graphics make text layout measure real lines, which the two-line checks on title and
	 * details and the one-line tab check in assertTabsReadWhole depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void teamPageShowsTeamAndItsStarAddsAndRemovesTheFavorite() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamFragment page = openMyTeam(activity);
		View root = page.getView();
		// The header arrives only after the team service answers, so the test waits for it instead
		// of asserting at once; it reads the name, then sport and gender joined by " - ", then the
		// class.
		waitFor(() -> texts(root).startsWith("Eagles 1\nKorfball - Mixed\nSenior class\n"));
		View off = root.findViewById(R.id.favorite_off), on = root.findViewById(R.id.favorite_on);
		// Favorites were served empty, so the off star must show and the on star must be gone; the
		// two views form a pair that the page switches by visibility.
		waitFor(() -> off.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, on.getVisibility());
		// Title and details may take at most two lines each; the same check is repeated after the
		// star changes.
		assertTrue(lines(root, R.id.title) <= 2 && lines(root, R.id.details) <= 2);
		TabLayout tabs = root.findViewById(R.id.indicator);
		// Seven tabs are expected for team 101, which the signed-in person manages; this count
		// includes the internal statistics tab, which another team's page does not get.
		waitFor(() -> tabs.getTabCount() == 7);
		assertTabsReadWhole(tabs);

		// The answer is registered before the click because the click sends the insert request at
		// once.
		serve(USER + "ProcessInsertFavorite", FAVORITE_EAGLES);
		click(off);
		// The insert names the team by object type TEAM and object id 101 and goes to union U1.
		server.StubServer.Request added = request(USER + "ProcessInsertFavorite");
		assertEquals("TEAM", value(added, "Input/ObjectType"));
		assertEquals("101", value(added, "Input/ObjectId"));
		assertEquals(UNION, added.union);
		// The star turns at once; the answer then counts a visit of the favorite for the drawer.
		waitFor(() -> activity.getSharedPreferences("GLOBAL", 0).getInt("favoritable-U1-101", 0) > 0);
		assertEquals(View.VISIBLE, on.getVisibility());
		assertEquals(View.GONE, off.getVisibility());
		assertTrue(lines(root, R.id.title) <= 2 && lines(root, R.id.details) <= 2);

		// Removing the favorite sends a delete with the same object id, and the empty favorites
		// answer turns the star back off.
		serve(USER + "ProcessDeleteFavorite", FAVORITES_NONE);
		click(on);
		assertEquals("101", value(request(USER + "ProcessDeleteFavorite"), "Input/ObjectId"));
		waitFor(() -> off.getVisibility() == View.VISIBLE && on.getVisibility() == View.GONE);
	}

	/**
	 * A ConditionErrors answer refuses the insert, so the star that turned on with the click must
	 * turn off again once the refusal comes back.
	 */
	@Test
	public void aRefusedFavoriteTurnsTheStarBackOff() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		View root = openMyTeam(activity).getView();
		View off = root.findViewById(R.id.favorite_off), on = root.findViewById(R.id.favorite_on);
		waitFor(() -> off.getVisibility() == View.VISIBLE);
		serve(USER + "ProcessInsertFavorite", "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ "<property name=\"Id\" value=\"MAX_FAVORITES\"/><property name=\"Description\" value=\"Too many favourites\"/></message></message>");
		click(off);
		// Checked right after the click, before the request is awaited, so this is the state the
		// page shows before any answer.
		assertEquals(View.VISIBLE, on.getVisibility());
		// Waiting for the request makes sure the insert went out before the test waits for the
		// star to flip back.
		request(USER + "ProcessInsertFavorite");
		waitFor(() -> off.getVisibility() == View.VISIBLE && on.getVisibility() == View.GONE);
	}

	/**
	 * Opens the page of team 201, which is not one of the user's teams, and leaves it before its
	 * answers are handled; the test passes when the app keeps running and the team page is no
	 * longer the current screen.
	 */
	@Test
	public void leavingThePageBeforeItsPoolsArriveKeepsTheAppRunning() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamFragment page = new TeamFragment();
		// Team 201 is built directly and turned into the page arguments with asBundle, the same
		// form that Team.fromBundle reads back in the other tests.
		page.setArguments(new Team(UNION, 201, "CL2", "Hawks 1", "Korfball", Person.GENDER_MIXED).asBundle());
		leaveBeforeTheAnswers(activity, () -> {
			activity.openFragment(page);
			shown(activity, TeamFragment.class);
		}, () -> !(current(activity) instanceof TeamFragment));
		assertFalse(current(activity) instanceof TeamFragment);
	}

	@Test
	public void teamTabListsPlayersStaffAndGuestsAndOpensAMember() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamGeneralFragment general = tab(openMyTeam(activity), TeamGeneralFragment.class);
		View root = general.getView();
		// The general tab shows the players of the selection first, then the staff, then the guest
		// players; each person shows as a first-name line and a last-name line.
		waitFor(() -> texts(root).contains("PLAYERS\nAnna\nArcher\nBob\nBaker\nSTAFF\nCarl\nCoach\nGUEST PLAYERS\nGina\n"));
		assertEquals("Anna\nArcher\nBob\nBaker\n", texts(root.findViewById(R.id.selection)));
		assertEquals("Carl\nCoach\n", texts(root.findViewById(R.id.staff)));
		assertEquals("Gina\nGuest\n", texts(root.findViewById(R.id.guests)));
		// Opening this tab also queries the match event statistics for team 101.
		assertEquals("101", value(request(TEAM + "ProcessQueryMatchEventStatistics"), "Input/TeamId"));

		// Contact data must be served before the click because the person page asks for it as it
		// opens.
		serveContact("Bob", "Baker");
		clickRow(root.findViewById(R.id.selection), "Bob");
		PersonFragment person = shown(activity, PersonFragment.class);
		// The person page receives both the person id P2 and the team's id 101 in its arguments.
		assertEquals("P2", Person.fromBundle(person.getArguments()).getPersonId());
		assertEquals(101, Team.fromBundle(person.getArguments()).getTeamId());
	}

	/**
	 * Native graphics give real left and right positions, which assertHeadersOverColumns compares
	 * between each header and its column.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rankingTabShowsEachPoolsStandingsAndARowOpensThatTeam() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		RankingParentFragment ranking = tab(openMyTeam(activity), RankingParentFragment.class);
		View root = ranking.getView();
		// A ranking row reads position, team name, matches played and points, so the first row is
		// position 1 with 3 matches and 6 points, and the second has 3 matches and 4 points.
		waitFor(() -> texts(root).contains("Hawks 1\n3\n6\n"));
		assertTrue(texts(root).contains("Senior class-League A\n"));
		assertTrue(texts(root).contains("1\nHawks 1\n3\n6\n2\nEagles 1\n3\n4\n"));
		assertHeadersOverColumns(root);

		AppCompatSpinner pools = root.findViewById(R.id.competitions);
		// The spinner holds pools 501 and 502; choosing the second one shows only that pool's
		// table, without any row of the first pool.
		assertEquals(2, pools.getCount());
		pools.setSelection(1);
		waitFor(() -> texts(root).contains("Cup class-Cup B\nDetails\nP\nPts\n1\nEagles 1\n1\n2\n"));
		assertFalse(texts(root).contains("Hawks 1"));

		pools.setSelection(0);
		// Clicking a ranking row opens the page of that team, here team 201; because it is not one
		// of the user's teams, it must not get the internal statistics tab.
		clickRow(root, "Hawks 1");
		waitFor(() -> current(activity) instanceof TeamFragment && Team.fromBundle(current(activity).getArguments()).getTeamId() == 201);
		TeamFragment hawks = shown(activity, TeamFragment.class);
		assertEquals("Hawks 1", ((TextView) hawks.getView().findViewById(R.id.title)).getText().toString());
		// Internal statistics are only for my own teams.
		request(TEAM + "ProcessQueryWinStatistics");
		waitFor(() -> true);
		// The tab list is checked only after the new page has sent its win statistics query.
		assertTrue(hawks.getSubFragments().stream().noneMatch(f -> f instanceof TeamInternalStatisticsFragment));
	}

	@Test
	public void resultsTabShowsEachPoolsResultsTogglesAllAndOpensTheDetails() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamResultsFragment results = tab(openMyTeam(activity), TeamResultsFragment.class);
		View root = results.getView();
		// The results start filtered to the team's own matches in the first pool, so a match
		// between two other teams is not listed yet.
		waitFor(() -> texts(root).contains("Senior class-League A\nAll results\nROUND 1\nEagles 1\n12\n-\nHawks 1\n14\n"));
		assertFalse(texts(root).contains("Lions 1"));

		click(root.findViewById(R.id.toggle));
		// After the toggle the list shows all results of the pool, with round 2 listed above round
		// 1.
		waitFor(() -> texts(root).contains("ROUND 2\nHawks 1\n20\n-\nLions 1\n11\nROUND 1\nEagles 1\n12\n"));

		AppCompatSpinner pools = root.findViewById(R.id.competitions);
		// Three entries: pools 501 and 502 and a third entry titled with the team name, whose only
		// match is listed under round 0.
		assertEquals(3, pools.getCount());
		pools.setSelection(1);
		waitFor(() -> texts(root).contains("Cup class-Cup B\nAll results\nROUND 1\nOwls 2\n5\n-\nEagles 1\n10\n"));
		pools.setSelection(2);
		waitFor(() -> texts(root).contains("Eagles 1\nAll results\nROUND 0\nEagles 1\n7\n-\nFriendly Foes\n2\n"));

		clickRow(root, "Friendly Foes");
		com.priverix.sportlinked.results.ResultDetailsFragment details = shown(activity, com.priverix.sportlinked.results.ResultDetailsFragment.class);
		assertEquals(909, com.priverix.sportlinked.model.Match.fromBundle(details.getArguments()).getMatchId());
		// The team is listed first in match 909, so the details highlight the home side only.
		assertTrue(details.getArguments().getBoolean("highlightHome"));
		assertFalse(details.getArguments().getBoolean("highlightAway"));
	}

	@Test
	public void eachPoolShowsItsOwnResultsWhenTheFirstPoolArrivesLast() throws Exception {
		serveMyTeam();
		// Pool 501 is served on its own so that the pool service can answer the reload that
		// follows once that pool's cache entry is deleted.
		serve(COMPETITION + "ProcessQueryCompetitionDataForPool", data("pool-501.xml"));
		NavigationActivity activity = start();
		TeamResultsFragment results = tab(openMyTeam(activity), TeamResultsFragment.class);
		View root = results.getView();
		waitFor(() -> texts(root).contains("Senior class-League A\nAll results\nROUND 1\nEagles 1\n12\n-\nHawks 1\n14\n"));

		// League A's results are no longer kept when the user comes back to the app, so they come
		// from the server after Cup B's kept ones.
		Cache.delete(Cache.CacheType.CompetitionDataForPool, activity, new Pool(UNION, 501, "League A", "Senior class", 1, "DEFAULT_COMPETITION"));
		android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		// The pause and resume pair makes the page fetch its pools again, and pool 501 is
		// requested from the server because its kept copy is gone.
		instrumentation.callActivityOnPause(activity);
		instrumentation.callActivityOnResume(activity);
		assertEquals("501", value(request(COMPETITION + "ProcessQueryCompetitionDataForPool"), "Input/PoolId"));
		AppCompatSpinner pools = root.findViewById(R.id.competitions);
		// The test waits until the spinner is back at three entries before selecting, so that each
		// index picks the intended pool.
		waitFor(() -> pools.getAdapter().getCount() == 3);

		pools.setSelection(1);
		waitFor(() -> texts(root).contains("Cup class-Cup B\nAll results\nROUND 1\nOwls 2\n5\n-\nEagles 1\n10\n"));
		pools.setSelection(0);
		// Switching back must show League A's own results and not Cup B's, even though League A's
		// data arrived last.
		waitFor(() -> texts(root).contains("Senior class-League A\nAll results\nROUND 1\nEagles 1\n12\n-\nHawks 1\n14\n"));
	}

	@Test
	public void programTabListsTheMatchesAndMailsTheCalendarLink() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamProgramFragment program = tab(openMyTeam(activity), TeamProgramFragment.class);
		View root = program.getView();
		waitFor(() -> texts(root).contains("Hawks 1\nEagles 1\n"));
		// The program rows show the two teams of each match, and the program query is sent for
		// team 101.
		assertEquals("101", value(request(TEAM + "ProcessQueryProgram"), "Input/TeamId"));

		// Syncing asks for confirmation first; the positive button sends the calendar link request
		// with team 101 and the signed-in person P1, and the dialog then closes.
		click(root.findViewById(R.id.sync_calendar));
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		server.StubServer.Request ical = request(USER + "ProcessSendIcalLink");
		assertEquals("101", value(ical, "Input/TeamId"));
		assertEquals("P1", value(ical, "Input/PersonId"));
		waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void winStatisticsTabShowsFiguresAndOpponentsAndOpensAnOpponent() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamWinStatisticsFragment statistics = tab(openMyTeam(activity), TeamWinStatisticsFragment.class);
		View root = statistics.getView();
		// The figures read 10 played, with W, D and L as shares of those 10: 60.0% is 6 wins,
		// 10.0% is 1 draw and 30.0% is 3 losses.
		waitFor(() -> texts(root).contains("P\n10\nW\n60.0%\nD\n10.0%\nL\n30.0%\nHARDEST OPPONENTS\nHawks 1\nKorfball - Mixed\nEASIEST OPPONENTS\nOwls 2\n"));
		assertTrue(texts(root).startsWith("Since 5 sep. 2020\n"));
		server.StubServer.Request sent = request(TEAM + "ProcessQueryWinStatistics");
		assertEquals("101", value(sent, "Input/TeamId"));
		// The Since input must be a date in yyyy-MM-dd form, followed by a space and more text.
		assertTrue(value(sent, "Input/Since").matches("\\d{4}-\\d\\d-\\d\\d .*"));

		clickRow(root.findViewById(R.id.easy_opponents), "Owls 2");
		waitFor(() -> current(activity) instanceof TeamFragment && Team.fromBundle(current(activity).getArguments()).getTeamId() == 401);
		TeamFragment owls = shown(activity, TeamFragment.class);
		android.support.v4.view.ViewPager pager = owls.getView().findViewById(R.id.pager);
		// The opponent's page opens on pager item 4 instead of its first tab.
		waitFor(() -> pager.getCurrentItem() == 4);
	}

	@Test
	public void matchEventStatisticsTabSortsAndFiltersThePlayers() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamMatchEventStatisticsFragment statistics = tab(openMyTeam(activity), TeamMatchEventStatisticsFragment.class);
		View root = statistics.getView();
		waitFor(() -> texts(root).contains("Anna"));
		// Each player row reads the first name, a line holding a single space, the last name, the
		// role and then five counters.
		assertEquals("NAME\nAnna\n \nArcher\nPlayer\n3\n9\n0\n1\n0\nBob\n \nBaker\nPlayer\n3\n4\n0\n2\n0\n", texts(root));

		// A click on the first custom column header changes the order, and a second click restores
		// it.
		click(root.findViewById(R.id.custom_column_1));
		assertTrue(texts(root).startsWith("NAME\nBob\n \nBaker\n"));
		click(root.findViewById(R.id.custom_column_1));
		assertTrue(texts(root).startsWith("NAME\nAnna\n \nArcher\n"));

		click(root.findViewById(R.id.filter));
		// The filter popup is kept in a private field of the fragment, so it is read through
		// privateField and its items are fired directly.
		android.view.Menu menu = ((android.support.v7.widget.PopupMenu) privateField(statistics, "sortMenu")).getMenu();
		menu.performIdentifierAction(R.id.show_non_selection, 0);
		// Showing players outside the selection adds the guest player, with a role text saying so,
		// at the top of the list; showing staff then adds the coach with their staff role.
		assertTrue(texts(root).startsWith("NAME\nGina\n \nGuest\nPlayer (not in selection)\n1\n12\n"));
		menu.performIdentifierAction(R.id.show_staff, 0);
		assertTrue(texts(root).contains("Carl\n \nCoach\nCoaching staff\n"));

		((android.support.v7.view.menu.MenuBuilder) menu).performItemAction(menu.getItem(menu.size() - 1), 0);
		assertEquals("NAME\nBob\n \nBaker\nPlayer\n1\n4\n0\n0\n0\n", texts(root));
	}

	@Test
	public void internalStatisticsTabIsAddedForMyOwnTeam() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		TeamInternalStatisticsFragment internal = tab(openMyTeam(activity), TeamInternalStatisticsFragment.class);
		View root = internal.getView();
		waitFor(() -> texts(root).contains("Anna"));
		// The internal statistics show two counters per player and come from their own query for
		// team 101.
		assertEquals("NAME\nAnna\n \nArcher\nPlayer\n11\n4\nBob\n \nBaker\nPlayer\n7\n2\n", texts(root));
		assertEquals("101", value(request(TEAM + "ProcessQueryInternalStatistics"), "Input/TeamId"));
	}

	/** Each tab's title reads whole on one line, and no two tabs have the same title. */
	private static void assertTabsReadWhole(TabLayout tabs) {
		waitFor(() -> true);
		java.util.Set<String> titles = new java.util.HashSet<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			String title = tabs.getTabAt(i).getText().toString();
			// Child 0 of the TabLayout is the strip holding one view per tab, so its child i is
			// tab i; text finds the label inside it by its title.
			TextView shown = text(((android.view.ViewGroup) tabs.getChildAt(0)).getChildAt(i), title);
			assertEquals(title, 1, shown.getLineCount());
			assertEquals(title, 0, shown.getLayout().getEllipsisCount(0));
			titles.add(title);
		}
		// Equal titles collapse into a single entry of the set, so a set smaller than the tab
		// count means two tabs share a title.
		assertEquals(tabs.getTabCount(), titles.size());
	}

	private static Object privateField(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				// getDeclaredField sees only the fields declared on that exact class, so the loop
				// moves up to each superclass until the name is found; setAccessible allows
				// reading a private field.
				java.lang.reflect.Field f = type.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
			}
		}
	}
}
