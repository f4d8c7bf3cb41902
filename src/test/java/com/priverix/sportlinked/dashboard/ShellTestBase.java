package com.priverix.sportlinked.dashboard;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.StubServer;

import static org.junit.Assert.assertNotNull;

/** Starts the shell for a stored user and goes about it as a user does, for the dashboard tests. */
public abstract class ShellTestBase extends AppTestBase {

	static final String UNION = "KNVB";
	static final String HOME_CONTENT = "memberportal/external/home/ProcessGetHomeContent";
	static final String COMPETITION = "memberportal/external/competition/ProcessQueryCompetitionDataForUser";
	static final String FAVORITES = "memberportal/external/user/ProcessQueryFavorites";
	static final String PROGRAM = "memberportal/external/user/ProcessQueryProgram";

	protected ActivityController<NavigationActivity> controller;
	protected NavigationActivity activity;

	@Before
	public void resetHome() {
		// Static flags of the home feed, and its copy on disk, which outlive a test in the same sandbox.
		HomeFragment.clear();
		new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "home-content").delete();
	}

	protected NavigationActivity start() {
		controller = Robolectric.buildActivity(NavigationActivity.class).setup();
		activity = controller.get();
		// A refresh asked for while the first one runs is dropped, so tests go on once it ended.
		settle();
		return activity;
	}

	/** Waits until the app's request threads have ended, and what they posted has run. */
	static void settle() {
		waitFor(() -> {
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.isAlive() && thread.getName().startsWith("Thread-")) {
					return false;
				}
			}
			return true;
		});
		waitFor(() -> true);
	}

	static String prop(String name, Object value) {
		return "<property name=\"" + name + "\" value=\"" + (value == null ? "" : value) + "\"/>";
	}

	static String array(String name, String... elements) {
		StringBuilder b = new StringBuilder("<message name=\"" + name + "\" type=\"array\">");
		for (String e : elements) {
			b.append("<message name=\"").append(name).append("\" type=\"array_element\">").append(e).append("</message>");
		}
		return b.append("</message>").toString();
	}

	static String message(String name, String... content) {
		return "<message name=\"" + name + "\">" + String.join("", content) + "</message>";
	}

	/** A Teams element of competition data: the user's team, without managers or pools. */
	static String team(int teamId, String clubId, String name) {
		return message("Team", prop("TeamId", teamId), prop("ClubId", clubId), prop("TeamName", name), prop("SportDescription", "Football"), prop("Sex", 1),
				array("TeamManager"), array("Pools"));
	}

	static String favorites(String teams, String persons, String clubs) {
		return "<message name=\"FavoriteTeam\" type=\"array\">" + teams + "</message><message name=\"FavoritePerson\" type=\"array\">" + persons
				+ "</message><message name=\"FavoriteClub\" type=\"array\">" + clubs + "</message>";
	}

	/** The least the team page needs to show a team (its tabs are the team area's). */
	static void serveTeamPage() {
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForTeam", message("Team", prop("TeamId", 11), array("TeamManager"), array("Pools")));
		serve("memberportal/external/team/ProcessQueryWinStatistics", message("WinStatistics", message("MatchWinStatistics", prop("TotalMatches", 0)),
				message("EasyOpponents", array("Opponents")), message("HardOpponents", array("Opponents"))));
	}

	/** A file of src/test/resources/dashboard, without its leading comment line. */
	static String data(String name) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/dashboard/" + name)), "UTF-8").replaceFirst("^<!--.*-->\n", "");
	}

	/** Personal data of P1 as ProcessQueryPerson answers it (the setup tests' file). */
	static String personalData() throws Exception {
		return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/setup/person.xml")), "UTF-8").replaceAll("</?tml>", "");
	}

	/** The least match details need to open (their tabs are the program area's). */
	static void serveMatchDetails() {
		serve("memberportal/external/match/ProcessQueryOfficials", message("Officials", array("OrderedOfficials")));
		serve("memberportal/external/presence/ProcessQueryPresenceList", array("PresenceList"));
		serve("memberportal/external/presence/ProcessQueryCarList", array("CarList") + array("PresenceList") + message("CarPreferences", prop("AvailableSeats", 0)));
	}

	/** A home content answer: what the user follows on Twitter, synced now, with the notifications. */
	static String homeContent(String followString, String... notifications) {
		return message("PublicUserId", prop("PublicUserId", "pub1")) + message("Result", prop("LastSynced", now(0)))
				+ message("Twitter", prop("FollowString", followString)) + array("MemberPortalNotifications", notifications);
	}

	/** A date minutes from now, as the server writes dates. */
	static String now(int minutes) {
		return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ENGLISH).format(new java.util.Date(System.currentTimeMillis() + minutes * 60000L));
	}

	/** Signs in person P1 of the union, with one team and no favorites, home content or tweets. */
	static void signIn() throws Exception {
		signInPerson(UNION, "P1");
		serve(COMPETITION, array("Teams", team(11, "C1", "Heren 1")));
		serve(FAVORITES, favorites("", "", ""));
		serve(HOME_CONTENT, homeContent("nothing-to-follow"));
	}

	/** The drawer's entries, one per line, whether the drawer is open or not. */
	String drawer() {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			b.append(texts(drawer.getAdapter().getView(i, null, drawer)));
		}
		return b.toString();
	}

	void clickDrawer(String title) {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (texts(row).startsWith(title + "\n")) {
				drawer.performItemClick(row, i, i);
				waitFor(() -> true);
				return;
			}
		}
		throw new AssertionError("no drawer entry " + title + " in\n" + drawer());
	}

	/** A menu item of the shell's options menu as the screen builds it. */
	android.view.MenuItem menuItem(int id) {
		android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(activity);
		activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(id);
	}

	void select(int id) {
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menuItem(id));
		waitFor(() -> true);
	}

	Fragment main() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	Fragment detail() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_2);
	}

	/** The last request the server got for the service. */
	static StubServer.Request last(String service) {
		StubServer.Request found = null;
		for (StubServer.Request request : server.getRequests()) {
			if (request.service.equals(service)) {
				found = request;
			}
		}
		assertNotNull("no request for " + service, found);
		return found;
	}

	static int count(String service) {
		int n = 0;
		for (StubServer.Request request : server.getRequests()) {
			n += request.service.equals(service) ? 1 : 0;
		}
		return n;
	}
}
