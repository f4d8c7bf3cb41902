/*
 * Robolectric tests of the navigation shell: which drawer entries each kind of user gets and which
 * screen each opens, how back goes through drawer, screens and the activity, the two-column and
 * large-screen layouts, and the KILL broadcast. Users come from signIn or from the User setters
 * fed Navajo documents built inline, and backend replies are served before start(). assertSection
 * clicks an entry and checks the main screen and an empty back stack, so drawer sections replace
 * one another and do not stack up. Screens opened through openFragment do go on the back stack,
 * which the back and two-column tests walk.
 */
package com.priverix.sportlinked.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.backend.SearchMatchFragment;
import com.priverix.sportlinked.club.ClubFragment;
import com.priverix.sportlinked.digitalpass.DigitalPassActivity;
import com.priverix.sportlinked.favorites.FavoritesFragment;
import com.priverix.sportlinked.favorites.FavoritesSearchFragment;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.person.PersonalDataFragment;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.ranking.MyRankingFragment;
import com.priverix.sportlinked.results.MyResultsFragment;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.team.manager.TeamManagerListFragment;
import com.priverix.sportlinked.volunteer.VolunteerPreferencesFragment;

import com.priverix.sportlinked.setup.QuietSpinnerShadow;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The shell, its drawer sections, back, two columns and the KILL broadcast. */
@Config(shadows = {QuietSpinnerShadow.class, QuietSpinnerShadow.AppCompat.class})
public class NavigationActivityTest extends ShellTestBase {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private void assertSection(String entry, Class<? extends Fragment> screen) {
		clickDrawer(entry);
		assertEquals(entry, screen, main().getClass());
		// Zero entries shows the section took the root of the screen stack, so back from it does
		// not return to the section before.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void signedInPersonGetsHomeAndEverySectionOpensItsScreen() throws Exception {
		signIn();
		serveTeamPage();
		// The volunteering screen is the volunteering area's; here it need not load.
		server.put("memberportal/external/volunteers/ProcessQueryVolunteerDataForPerson", "no document");
		start();
		assertTrue(main() instanceof HomeFragment);
		waitFor(() -> drawer().contains("Heren 1"));
		// The drawer text lists every entry a signed-in person gets, with the team entries under
		// the TEAMS header.
		assertEquals("Home\nProgram\nResult\nRanking\nTEAMS\nHeren 1\nFavourites\nTeam manager\nVolunteering\nDigital pass\nSettings\nSend feedback\n", drawer());

		assertSection("Program", ProgramFragment.class);
		assertSection("Result", MyResultsFragment.class);
		assertSection("Ranking", MyRankingFragment.class);
		assertSection("Heren 1", TeamFragment.class);
		// The team entry passes the team that serveTeamPage served, id 11, in its arguments.
		assertEquals(11, Team.fromBundle(main().getArguments()).getTeamId());
		assertSection("Favourites", FavoritesFragment.class);
		assertSection("Team manager", TeamManagerListFragment.class);
		assertSection("Volunteering", VolunteerPreferencesFragment.class);
		assertSection("Settings", MainPreferencesFragment.class);
		assertSection("Home", HomeFragment.class);

		clickDrawer("Digital pass");
		// Digital pass starts its own activity rather than a fragment in the shell.
		assertEquals(DigitalPassActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		clickDrawer("Send feedback");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feedback goes out as a chooser wrapping an ACTION_SENDTO intent.
		assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void reachingTheShellCompletesTheLoginFlow() throws Exception {
		signIn();
		// Removing the flag first means only the shell's start can have set it to true.
		app().getSharedPreferences("GLOBAL", 0).edit().remove("LOGIN_FLOW_COMPLETED").commit();
		start();
		assertTrue(app().getSharedPreferences("GLOBAL", 0).getBoolean("LOGIN_FLOW_COMPLETED", false));
	}

	@Test
	public void drawerFitsTheUser() throws Exception {
		// A club login: its club, no team manager, volunteering or pass.
		com.priverix.navajo.document.Navajo doc = com.priverix.navajo.document.NavajoFactory.getInstance().createNavajo(new java.io.ByteArrayInputStream(
				("<tml>" + message("Club", prop("UnionId", UNION), prop("ClubId", "C7")) + "</tml>").getBytes("UTF-8")));
		com.priverix.sportlinked.model.User.setClubUser(app(), doc.getMessage("Club"));
		serve(COMPETITION, array("Teams"));
		serve(FAVORITES, favorites("", "", ""));
		serve(HOME_CONTENT, homeContent("x"));
		start();
		// Waiting for both requests lets the club and favorites entries fill in before the drawer
		// is compared.
		waitFor(() -> count(FAVORITES) == 1 && count(COMPETITION) == 1);
		assertEquals("Home\nProgram\nResult\nRanking\nCLUB\nClub\nFavourites\nSettings\nSend feedback\n", drawer());
		activity.finish();

		// A backend login: the match search and no favorites.
		doc = com.priverix.navajo.document.NavajoFactory.getInstance().createNavajo(new java.io.ByteArrayInputStream(
				("<tml>" + message("Backend", prop("UnionId", UNION)) + "</tml>").getBytes("UTF-8")));
		// A backend login gets the match search in place of the competition and favorites entries.
		com.priverix.sportlinked.model.User.setBackendUser(app(), doc.getMessage("Backend"));
		start();
		assertEquals("Home\nSearch matches\nSettings\nSend feedback\n", drawer());
		assertSection("Search matches", SearchMatchFragment.class);
		activity.finish();

		// A guest: favorites but no competition sections.
		com.priverix.sportlinked.model.User.setGuestUser(app());
		start();
		assertEquals("Home\nFavourites\nSettings\nSend feedback\n", drawer());
	}

	@Test
	public void visitedFavoritesAreListedMostVisitedFirst() throws Exception {
		signIn();
		serveTeamPage();
		serve(FAVORITES, array("FavoriteTeam", prop("UnionId", UNION) + prop("TeamId", 5) + prop("ClubId", "C2") + prop("TeamName", "Dames 2") + prop("SportDescription", "Hockey") + prop("Sex", 1))
				+ array("FavoritePerson") + array("FavoriteClub"));
		// Stores a visit count of 3 for team 5 under the key favoritable-UNION-5.
		app().getSharedPreferences("GLOBAL", 0).edit().putInt("favoritable-" + UNION + "-5", 3).commit();
		start();
		waitFor(() -> drawer().contains("Dames 2"));
		assertSection("Dames 2", TeamFragment.class);
		assertEquals(5, Team.fromBundle(main().getArguments()).getTeamId());
	}

	@Test
	public void backClosesTheDrawerThenTheScreenThenTheShell() throws Exception {
		signIn();
		serve("memberportal/external/member/ProcessQueryPerson", personalData());
		start();
		activity.openFragment(new PersonalDataFragment());
		waitFor(() -> main() instanceof PersonalDataFragment);
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		// The back stack entry is named after the screen's class.
		assertEquals("PersonalDataFragment", activity.getSupportFragmentManager().getBackStackEntryAt(0).getName());

		android.support.v4.widget.DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		// Opening with animate false leaves the drawer open at once.
		drawerLayout.openDrawer(activity.findViewById(R.id.drawer_list), false);
		// An open drawer takes the back press (it slides closed, which Robolectric does not draw).
		activity.onBackPressed();
		// The back press went to the drawer, so the screen stack still has its one entry.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		drawerLayout.closeDrawer(activity.findViewById(R.id.drawer_list), false);
		assertTrue(main() instanceof PersonalDataFragment);

		// The up arrow goes back like the back key.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		// The up arrow, android.R.id.home, pops PersonalDataFragment the way the back key would.
		waitFor(() -> main() instanceof HomeFragment);
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		// Back on the home screen with an empty stack finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void twoColumnsOpenDetailsBesideTheirScreen() throws Exception {
		signIn();
		start();
		// At sw600dp the shell shows two columns but does not count as a large screen.
		assertTrue(activity.isDualColumn());
		assertFalse(activity.isLargeScreen());
		clickDrawer("Favourites");
		// The favourites' add action opens the search, a detail, beside them.
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> detail() instanceof FavoritesSearchFragment);
		assertTrue(main() instanceof FavoritesFragment);
		assertTrue(activity.findViewById(R.id.content_frame_2).isShown());
		// The detail's transaction adds one back stack entry.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());

		// Back closes the detail and leaves its screen.
		activity.onBackPressed();
		// The detail counts as closed when it is gone or no longer added.
		waitFor(() -> detail() == null || !detail().isAdded());
		assertTrue(main() instanceof FavoritesFragment);

		// A screen that is no detail takes the main column and closes the detail beside it; back
		// brings both back.
		shadowOf(activity).clickMenuItem(1);
		waitFor(() -> detail() instanceof FavoritesSearchFragment && detail().isAdded());
		Fragment search = detail();
		serve("memberportal/external/member/ProcessQueryPerson", personalData());
		activity.openFragment(new MainPreferencesFragment());
		waitFor(() -> main() instanceof MainPreferencesFragment);
		// Opening a screen that is no detail removed the search from the second column.
		assertFalse(search.isAdded());
		activity.onBackPressed();
		// Back undoes that transaction, so both the favourites and the search come back.
		waitFor(() -> main() instanceof FavoritesFragment && search.isAdded());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-land")
	public void largeLandscapeShowsTheDrawerBesideTwoColumns() throws Exception {
		signIn();
		serveTeamPage();
		start();
		// At 1280dp wide in landscape the shell is both large and two-column, and the drawer list
		// shows beside the content.
		assertTrue(activity.isLargeScreen());
		assertTrue(activity.isDualColumn());
		assertTrue(activity.findViewById(R.id.drawer_list).isShown());
		waitFor(() -> drawer().contains("Heren 1"));
		assertSection("Heren 1", TeamFragment.class);
	}

	@Test
	public void killBroadcastClosesTheShell() throws Exception {
		signIn();
		start();
		// The shell must finish on receiving the KILL broadcast action.
		activity.sendBroadcast(new Intent("com.priverix.sportlinked.KILL"));
		waitFor(activity::isFinishing);
	}
}
