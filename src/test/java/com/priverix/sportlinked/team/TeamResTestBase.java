package com.priverix.sportlinked.team;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Helpers for the team, team manager, ranking and result tests: the data files under
 * src/test/resources/teamres and the way into the app through the drawer. The screen is tall, so
 * lists show all their rows.
 */
@org.robolectric.annotation.Config(qualifiers = "w360dp-h2400dp")
public abstract class TeamResTestBase extends AppTestBase {

	protected static final String UNION = "U1";
	protected static final String COMPETITION = "memberportal/external/competition/";
	protected static final String TEAM = "memberportal/external/team/";
	protected static final String USER = "memberportal/external/user/";

	/** A data file of src/test/resources/teamres. */
	protected static String data(String name) {
		InputStream in = TeamResTestBase.class.getResourceAsStream("/teamres/" + name);
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.next().replaceFirst("^<!--.*-->\n", "");
		}
	}

	/** One of the documents of a data file whose documents are split by "=====" lines. */
	protected static String part(String name, int index) {
		return data(name).split("=====\n")[index];
	}

	/** Team 101 "Eagles 1" with its pools 501 and 502, as the competition service for the team answers. */
	protected static String teamDocument() {
		return data("team-101.xml").replace("POOL501", data("pool-501.xml")).replace("POOL502", data("pool-502.xml"));
	}

	/**
	 * Person P1 plays in team 101 "Eagles 1", which P1 manages and which has pools 501 and 502, and in
	 * team 102 "Eagles 2" with pool 503; the services of team 101's tabs answer with team-tabs.xml.
	 * P1 has no favorites yet.
	 */
	protected static void serveMyTeam() {
		serve(COMPETITION + "ProcessQueryCompetitionDataForUser", "<message name=\"Teams\" type=\"array\"><message name=\"Teams\" type=\"array_element\">" + teamDocument()
				+ "</message><message name=\"Teams\" type=\"array_element\">" + data("team-102.xml").replace("POOL501", data("pool-501.xml")) + "</message></message>");
		serve(COMPETITION + "ProcessQueryCompetitionDataForTeam", teamDocument());
		serve(TEAM + "ProcessQueryMatchEventStatistics", part("team-tabs.xml", 0));
		serve(TEAM + "ProcessQueryWinStatistics", part("team-tabs.xml", 1));
		serve(TEAM + "ProcessQueryProgram", part("team-tabs.xml", 2));
		serve(TEAM + "ProcessQueryInternalStatistics", part("team-tabs.xml", 3));
		serve(USER + "ProcessQueryFavorites", FAVORITES_NONE);
	}

	/** Contact data of a person, for the person pages the team's members open. */
	protected static void serveContact(String firstName, String lastName) {
		serve("memberportal/external/member/ProcessQueryContactData", "<message name=\"ContactData\"><property name=\"Initials\" value=\"" + firstName.charAt(0) + ".\"/>"
				+ "<property name=\"FirstName\" value=\"" + firstName + "\"/><property name=\"Infix\" value=\"\"/><property name=\"LastName\" value=\"" + lastName + "\"/>"
				+ "<property name=\"AgeClass\" value=\"Seniors\"/><property name=\"Gender\" value=\"M\"/><property name=\"EmailData\" value=\"\"/><property name=\"MobileData\" value=\"0611\"/>"
				+ "<property name=\"TelephoneData\" value=\"\"/></message>");
	}

	protected static final String FAVORITES_NONE = "<message name=\"FavoriteTeam\" type=\"array\"/><message name=\"FavoritePerson\" type=\"array\"/><message name=\"FavoriteClub\" type=\"array\"/>";

	/** Signs person P1 in and starts the shell, as after the login flow. */
	protected static NavigationActivity start() throws Exception {
		return start(UNION);
	}

	protected static NavigationActivity start(String union) throws Exception {
		return start(union, data("home.xml"));
	}

	/** Starts with that home content, the inside of its tml element. */
	protected static NavigationActivity start(String union, String home) throws Exception {
		serve("memberportal/external/home/ProcessGetHomeContent", home);
		// A new process syncs the home content; the flag saying so is static.
		com.priverix.sportlinked.dashboard.HomeFragment.clear();
		signInPerson(union, "P1");
		NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		waitFor(() -> true);
		return activity;
	}

	/** Clicks the drawer entry with that title, once it is listed. */
	protected static void drawer(NavigationActivity activity, String title) {
		ListView list = activity.findViewById(R.id.drawer_list);
		waitFor(() -> position(list, title) >= 0);
		int position = position(list, title);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		waitFor(() -> true);
	}

	private static int position(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = row.findViewById(R.id.name);
			if (name != null && title.contentEquals(name.getText())) {
				return i;
			}
		}
		return -1;
	}

	protected static Fragment current(NavigationActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Waits until the main column shows a screen of that class. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T shown(NavigationActivity activity, Class<T> type) {
		waitFor(() -> type.isInstance(current(activity)) && current(activity).getView() != null);
		return (T) current(activity);
	}

	/** Opens the page of my team 101 from the drawer. */
	protected static TeamFragment openMyTeam(NavigationActivity activity) {
		drawer(activity, "Eagles 1");
		return shown(activity, TeamFragment.class);
	}

	/** The tab of that class on a page with tabs, once its view exists. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T tab(com.priverix.sportlinked.util.fragments.RefreshFragment page, Class<T> type) {
		waitFor(() -> find(page, type) != null && find(page, type).getView() != null);
		return (T) find(page, type);
	}

	private static Fragment find(com.priverix.sportlinked.util.fragments.RefreshFragment page, Class<?> type) {
		for (Fragment f : page.getSubFragments()) {
			if (type.isInstance(f)) {
				return f;
			}
		}
		return null;
	}

	/** The first shown TextView with exactly that text. */
	protected static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Each shown header of the ranking table stands over its column in the first ranking row, and
	 * the last one ends within the screen.
	 */
	protected static void assertHeadersOverColumns(View root) {
		waitFor(() -> true);
		android.widget.TableLayout table = root.findViewById(R.id.ranking_table);
		View header = table.getChildAt(1), row = table.getChildAt(3);
		for (int id : new int[] {R.id.nr_matches, R.id.nr_points, R.id.goal_difference}) {
			View caption = header.findViewById(id), column = row.findViewById(id);
			org.junit.Assert.assertEquals(column.getVisibility(), caption.getVisibility());
			if (caption.getVisibility() == View.VISIBLE) {
				org.junit.Assert.assertEquals(column.getLeft(), caption.getLeft());
				org.junit.Assert.assertEquals(column.getRight(), caption.getRight());
				org.junit.Assert.assertTrue(caption.getRight() <= table.getWidth());
			}
		}
	}

	/** Clicks the row (the nearest clickable view) that shows that text. */
	protected static void clickRow(View root, String text) {
		waitFor(() -> text(root, text) != null);
		View view = text(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		waitFor(() -> true);
	}

	protected static void click(View view) {
		view.performClick();
		waitFor(() -> true);
	}

	/** The last request the server got for that service. */
	protected static server.StubServer.Request request(String service) {
		waitFor(() -> last(service) != null);
		return last(service);
	}

	private static server.StubServer.Request last(String service) {
		server.StubServer.Request found = null;
		for (server.StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				found = r;
			}
		}
		return found;
	}

	protected static String value(server.StubServer.Request request, String path) {
		return request.document.getProperty(path).getValue();
	}

	/** The options menu of the action bar, as its overflow shows it. */
	protected static android.view.Menu optionsMenu(NavigationActivity activity) {
		android.support.v7.widget.ActionMenuView menuView = find(activity.getWindow().getDecorView(), android.support.v7.widget.ActionMenuView.class);
		return menuView == null ? null : menuView.getMenu();
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return (T) view;
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
