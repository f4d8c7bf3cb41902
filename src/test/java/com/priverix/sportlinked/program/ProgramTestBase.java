package com.priverix.sportlinked.program;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.ProgramItemMatchTeamMember;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.Map;

import server.StubServer;

import static com.priverix.sportlinked.program.ProgramDocs.*;

/** The program area's tests: a signed-in person in the shell, a tall screen so lists lay out whole. */
@Config(qualifiers = "w400dp-h2000dp")
public abstract class ProgramTestBase extends AppTestBase {

	static final String UNION = "KNVB";
	/** Match 1: Home 1 (team 10, the user's own team) against Away 1, on 4 May 2030 at 14:30. */
	static final String MATCH = match(1, "2030-05-04", "14:30:00", 10, "Home 1", 20, "Away 1");

	protected NavigationActivity activity;

	@Before
	public void signIn() throws Exception {
		CarPreferencesManager.setCarPreferences(null);
		signInPerson(UNION, "P1");
	}

	@After
	public void settle() {
		// Requests still in flight would otherwise answer into the next test's screens.
		waitFor(() -> !requestRunning());
	}

	/** An app thread other than this one is at work (map geocoding aside, which only moves the map). */
	private static boolean requestRunning() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("com.priverix.sportlinked.") && !frame.getClassName().contains("BaseLocationFragment")) {
					return true;
				}
			}
		}
		return false;
	}

	/** What match details load: the user's teams (team 10, managed by the given persons), location, officials, presence and cars. */
	protected static void serveMatchDetails(String... managers) {
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", competition(10, "Home 1", managers));
		serve("memberportal/external/match/ProcessQueryMatchFacility", FACILITY);
		serve("memberportal/external/match/ProcessQueryOfficials", OFFICIALS);
		serve("memberportal/external/presence/ProcessQueryPresenceList", presence("ABSENT", false));
		serve("memberportal/external/presence/ProcessQueryCarList", cars("ABSENT", false, 4));
	}

	protected NavigationActivity startApp() {
		activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		return activity;
	}

	/** Clicks the drawer entry with that title. */
	protected void clickDrawer(int title) {
		ListView drawer = activity.findViewById(R.id.drawer_list);
		String wanted = activity.getString(title);
		waitFor(() -> {
			for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
				View row = drawer.getAdapter().getView(i, null, drawer);
				TextView name = row.findViewById(R.id.name);
				if (name != null && wanted.equals(name.getText().toString())) {
					drawer.performItemClick(row, i, i);
					return true;
				}
			}
			return false;
		});
	}

	protected Fragment current() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@SuppressWarnings("unchecked")
	protected <T extends Fragment> T waitForScreen(Class<T> type) {
		waitFor(() -> type.isInstance(current()) && current().isResumed());
		return (T) current();
	}

	protected static String texts(Fragment fragment) {
		return texts(fragment.getView());
	}

	/** The row of a list that shows the text, clicked. */
	protected void clickRow(RecyclerView list, String text) {
		waitFor(() -> row(list, text) != null);
		row(list, text).performClick();
	}

	protected static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Match details opened as the program's match row opens them. */
	protected MatchDetailsFragment openMatchDetails(String matchXml, Integer tab) throws Exception {
		activity.openFragment(details(matchXml, tab));
		return waitForScreen(MatchDetailsFragment.class);
	}

	protected static MatchDetailsFragment details(String matchXml, Integer tab) throws Exception {
		Navajo doc = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(("<tml>" + msg("M", matchXml) + "</tml>").getBytes("UTF-8")));
		Bundle bundle = new ProgramItemMatchTeamMember(UNION, doc.getMessage("M")).asBundle();
		bundle.putBoolean("highlightHome", true);
		bundle.putBoolean("highlightAway", false);
		if (tab != null) {
			bundle.putInt("tab", tab);
		}
		MatchDetailsFragment details = new MatchDetailsFragment();
		details.setArguments(bundle);
		return details;
	}

	/** The tab of match details of that class, once its view is there. */
	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T tab(MatchDetailsFragment details, Class<T> type) {
		waitFor(() -> find(details, type) != null);
		return (T) find(details, type);
	}

	private static Fragment find(MatchDetailsFragment details, Class<?> type) {
		for (Fragment f : details.getChildFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return f;
			}
		}
		return null;
	}

	/** Waits until the person's row shows the lock on its status, as it does once a locked list's save has come back. */
	protected static void waitForLocked(Fragment list, String firstName) {
		RecyclerView rows = list.getView().findViewById(R.id.list);
		waitFor(() -> {
			View row = row(rows, firstName);
			return row != null && (row.findViewById(R.id.present).findViewById(R.id.lock).isShown()
					|| row.findViewById(R.id.reserve).findViewById(R.id.lock).isShown() || row.findViewById(R.id.absent).findViewById(R.id.lock).isShown());
		});
	}

	/** The last request sent to a service. */
	protected static Navajo sent(String service) {
		Navajo found = null;
		for (StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				found = r.document;
			}
		}
		return found;
	}

	protected static int count(String service) {
		int n = 0;
		for (StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				n++;
			}
		}
		return n;
	}
}
