/*
 * Drives the match presence tab and the full presence list through Robolectric, with the signed-in
 * person P1 either a plain member (team 10 managed by P9) or the team manager (managed by P1).
 * Each test serves the canned answer before the click that triggers a request. It then checks the
 * shown totals and the elements of the last update request. presenceTab opens match 1's details
 * and returns the loaded tab, openList goes on from there to the full list, and clickStatus and
 * sentList are the steps the list tests share.
 */
package com.priverix.sportlinked.program;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.priverix.sportlinked.program.ProgramDocs.*;
import static com.priverix.sportlinked.program.ProgramFragmentTest.assertContainsInOrder;
import static org.junit.Assert.*;

/** My presence for a match, the team's presence list managed. */
public class PresenceTest extends ProgramTestBase {

	/**
	 * Every presence change goes to this service; tests read its requests through sent and count,
	 * and what is served for it is the list the app gets back.
	 */
	static final String UPDATE = "memberportal/external/presence/ProcessUpdatePresenceList";

	/** The presence tab of match 1, loaded. */
	private View presenceTab() throws Exception {
		startApp();
		// The 2 goes into the bundle's tab argument; the fragment is then looked up by class, not
		// by that number.
		MatchDetailsFragment details = openMatchDetails(MATCH, 2);
		View tab = tab(details, MatchDetailsPresenceFragment.class).getView();
		waitFor(() -> tab.findViewById(R.id.presence).isShown());
		return tab;
	}

	/**
	 * Present, reserve and absent counts joined by slashes, so the default list (Jan present, Kim
	 * reserve, Piet absent, Mia with no status) reads 1/1/1.
	 */
	static String totals(View view) {
		return ((TextView) view.findViewById(R.id.total_present)).getText() + "/"
				+ ((TextView) view.findViewById(R.id.total_reserve)).getText() + "/"
				+ ((TextView) view.findViewById(R.id.total_absent)).getText();
	}

	/** The elements a presence update sent, as "personId status locked" lines. */
	static String sentList(String service, String list) {
		// Only the last request to the service is read, so after two saves the lines describe the
		// second one.
		Navajo request = sent(service);
		assertNotNull(service + " not sent", request);
		StringBuilder b = new StringBuilder();
		for (Message m : request.getMessage(list).getElements()) {
			// A null value is appended as the text null, which is how Mia's empty status appears
			// in the expected lines.
			b.append(m.getProperty("PersonId").getValue()).append(' ').append(m.getProperty("PresenceStatus").getValue())
					.append(' ').append(m.getProperty("Locked").getValue()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void myPresenceIsSentAndTheTotalsFollow() throws Exception {
		// P9 manages the team, so Piet is a plain member.
		serveMatchDetails("P9");
		View tab = presenceTab();
		assertEquals("1/1/1", totals(tab));
		// Served before the click so the answer carries Piet as present: Jan and Piet present, Kim
		// reserve, nobody absent gives 2/1/0.
		serve(UPDATE, presence("PRESENT", false));
		tab.findViewById(R.id.present).performClick();
		waitFor(() -> totals(tab).equals("2/1/0"));
		// A member's update carries only their own element.
		assertEquals("P1 PRESENT false\n", sentList(UPDATE, "PresenceList"));
		assertEquals("1", sent(UPDATE).getProperty("Input/ActivityId").getValue());
		assertEquals("10", sent(UPDATE).getProperty("Input/TeamId").getValue());
		assertTrue(tab.findViewById(R.id.present).isEnabled());
	}

	@Test
	public void aLockedListRefusesAMemberButNotTheTeamManager() throws Exception {
		serveMatchDetails("P9");
		// Every element comes back locked, so the tab opens on a locked list.
		serve("memberportal/external/presence/ProcessQueryPresenceList", presence("ABSENT", true));
		View tab = presenceTab();
		assertTrue(tab.findViewById(R.id.locked).isShown());
		tab.findViewById(R.id.present).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.change_presence_not_allowed)));
		// The refusal happens before any request, and the totals keep their loaded values.
		assertEquals(0, count(UPDATE));
		assertEquals("1/1/1", totals(tab));
	}

	@Test
	public void theTeamManagerChangesALockedPresence() throws Exception {
		serveMatchDetails("P1");
		serve("memberportal/external/presence/ProcessQueryPresenceList", presence("ABSENT", true));
		View tab = presenceTab();
		// Piet moves from absent to reserve: Jan present, Kim and Piet reserve gives 1/2/0, and
		// the sent element keeps Locked true.
		serve(UPDATE, presence("RESERVE", true));
		tab.findViewById(R.id.reserve).performClick();
		waitFor(() -> totals(tab).equals("1/2/0"));
		assertEquals("P1 RESERVE true\n", sentList(UPDATE, "PresenceList"));
	}

	/** The team's presence list, opened from the presence tab's full-list link. */
	private PresenceListFragment openList() throws Exception {
		View tab = presenceTab();
		tab.findViewById(R.id.full_list).performClick();
		PresenceListFragment list = waitForScreen(PresenceListFragment.class);
		// Mia is the last element of the served list, so waiting for her waits for the whole list.
		waitFor(() -> texts(list).contains("Mia"));
		return list;
	}

	/** Clicks a status button (present, reserve, absent) in the person's row. */
	static void clickStatus(AbstractPresenceListFragment list, String firstName, int button) {
		RecyclerView rows = list.getView().findViewById(R.id.list);
		waitFor(() -> row(rows, firstName) != null);
		row(rows, firstName).findViewById(button).performClick();
		// The condition holds at once; the call only lets waitFor run its loop once after the
		// click, before the caller asserts.
		waitFor(() -> true);
	}

	@Test
	public void theTeamManagerEditsOthersLocksAndIsAskedToSaveOnBack() throws Exception {
		serveMatchDetails("P1");
		PresenceListFragment list = openList();
		String shown = texts(list);
		// Rows are grouped by status, with Mia's empty status under NOT KNOWN and her function
		// shown as team manager.
		assertContainsInOrder(shown, "PRESENT", "Jan", "RESERVE", "Kim", "ABSENT", "Piet", "NOT KNOWN", "Mia", "team manager");
		assertTrue(row(list.getView().findViewById(R.id.list), "Jan").findViewById(R.id.actionview).isShown());

		// edits stay local until the list is locked
		clickStatus(list, "Kim", R.id.present);
		// Kim moves from reserve to present: Jan and Kim present, Piet absent gives 2/0/1, yet
		// nothing is sent.
		assertEquals("2/0/1", totals(list.getView()));
		assertEquals(0, count(UPDATE));
		list.getView().findViewById(R.id.lock_button).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.confirm_presence_lock_message)));
		serve(UPDATE, presence("ABSENT", true));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(UPDATE) == 1);
		// Locking sends the whole list with Locked true for every element, including Kim's local
		// change to PRESENT.
		assertEquals("P1 ABSENT true\nP2 PRESENT true\nP3 PRESENT true\nP9 null true\n", sentList(UPDATE, "PresenceList"));

		// a later edit is not lost on back: the manager is asked, and OK saves and leaves
		waitForLocked(list, "Jan");
		clickStatus(list, "Jan", R.id.absent);
		activity.onBackPressed();
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		// Back raises a new dialog and stays on the list until it is answered.
		assertNotSame(confirm, save);
		assertTrue(current() instanceof PresenceListFragment);
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(MatchDetailsFragment.class);
		waitFor(() -> count(UPDATE) == 2);
		// Only Jan's line is checked, because the served answer still holds the other statuses.
		assertTrue(sentList(UPDATE, "PresenceList").contains("P2 ABSENT true\n"));
	}

	@Test
	public void aMemberWithoutAKnownRoleIsListedWithTheOthers() throws Exception {
		serveMatchDetails("P9");
		serve("memberportal/external/presence/ProcessQueryPresenceList", array("PresenceList",
				member("P1", "Piet", "PLAYER_DEFAULT", "PLAYER", "ABSENT", false),
				member("P2", "Jan", "PLAYER_DEFAULT", "PLAYER", "PRESENT", false),
				member("P4", "Rob", "-1", "-1", "PRESENT", false),
				member("P9", "Mia", "OTHER_STAFF", "TEAMMANAGER", "", false)));
		PresenceListFragment list = openList();
		String shown = texts(list);
		for (String name : new String[]{"Piet", "Jan", "Rob", "Mia"}) {
			assertTrue(name + " not listed in\n" + shown, shown.contains(name));
		}
	}

	@Test
	public void aMemberSeesTheListAndSavesOnlyTheirOwnPresenceAtOnce() throws Exception {
		serveMatchDetails("P9");
		PresenceListFragment list = openList();
		// A member gets no action view on other people's rows.
		assertFalse(row(list.getView().findViewById(R.id.list), "Jan").findViewById(R.id.actionview).isShown());
		list.getView().findViewById(R.id.lock_button).performClick();
		// For a member, the lock button only explains locking in a dialog and sends nothing.
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.presence_lock_info_message)));
		ShadowDialog.getLatestDialog().dismiss();

		serve(UPDATE, presence("RESERVE", false));
		list.getView().findViewById(R.id.reserve).performClick();
		waitFor(() -> totals(list.getView()).equals("1/2/0"));
		assertEquals("P1 RESERVE false\n", sentList(UPDATE, "PresenceList"));
		// Piet now sits under RESERVE, ahead of Kim.
		assertContainsInOrder(texts(list), "PRESENT", "Jan", "RESERVE", "Piet", "Kim", "NOT KNOWN", "Mia");
		// nothing is pending, so back just leaves
		activity.onBackPressed();
		waitForScreen(MatchDetailsFragment.class);
	}
}
