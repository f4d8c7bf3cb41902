/*
 * Tests the car pool of a match against stubbed presence services: the cars tab of match details,
 * the full car list behind it, and car preferences. carsTab opens match details on tab 3 and waits
 * for the presence control, and openCarList goes on from there to the full list. Requests to
 * ProcessUpdateCarList are read back by sentCars, one line per car list element, and counted to
 * prove when nothing was sent. The tests serve match details for either P9 or P1; with P1 the list
 * can be edited and locked.
 */
package com.priverix.sportlinked.program;

import android.view.View;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;

import org.junit.Test;

import static com.priverix.sportlinked.program.ProgramDocs.*;
import static com.priverix.sportlinked.program.PresenceTest.totals;
import static org.junit.Assert.*;

/** Car pool for a match, the team's car list managed, car preferences. */
public class CarsTest extends ProgramTestBase {

	/**
	 * Each test serves this service with the answer the app should show next, then reads it back
	 * through sent and count.
	 */
	static final String UPDATE = "memberportal/external/presence/ProcessUpdateCarList";

	/**
	 * Index 3 is the cars tab, as the tab test in MatchDetailsTest shows. A visible presence
	 * control means the car list has loaded.
	 */
	private View carsTab() throws Exception {
		startApp();
		MatchDetailsFragment details = openMatchDetails(MATCH, 3);
		View tab = tab(details, MatchDetailsCarsFragment.class).getView();
		waitFor(() -> tab.findViewById(R.id.presence).isShown());
		return tab;
	}

	/** The elements a car list update sent, as "personId status seats" lines. */
	static String sentCars() {
		// The assertion turns a missing update into a clear failure instead of a null pointer in
		// the loop.
		Navajo request = sent(UPDATE);
		assertNotNull("no car list update", request);
		StringBuilder b = new StringBuilder();
		for (Message m : request.getMessage("CarList").getElements()) {
			// Each element adds person id, status, seats and the Locked value, space separated and
			// ending in a newline, so two elements read "P1 ABSENT 4 true\nP2 ABSENT 3 true\n".
			b.append(m.getProperty("PersonId").getValue()).append(' ').append(m.getProperty("PresenceStatus").getValue())
					.append(' ').append(m.getProperty("AvailableSeats").getValue()).append(' ').append(m.getProperty("Locked").getValue()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void iSayIDriveWithMySeatsAndTheCoverageFollows() throws Exception {
		serveMatchDetails("P9");
		View tab = carsTab();
		// drivers / seats / seats per present player
		assertEquals("1/3/75%", totals(tab));
		assertEquals("Full list\n", texts(tab.findViewById(R.id.full_list)));
		// The update answer, served before the click, has P1 driving with 4 seats, so the totals
		// go from 1 driver and 3 seats to 2 drivers and 3 + 4 = 7 seats.
		serve(UPDATE, cars("PRESENT", false, 4));
		tab.findViewById(R.id.present).performClick();
		waitFor(() -> totals(tab).equals("2/7/100%"));
		assertEquals("P1 PRESENT 4 false\n", sentCars());
		// The update is expected for activity 1, team 10 and person P1.
		assertEquals("1", sent(UPDATE).getProperty("Input/ActivityId").getValue());
		assertEquals("10", sent(UPDATE).getProperty("Input/TeamId").getValue());
		assertEquals("P1", sent(UPDATE).getProperty("Input/PersonId").getValue());
	}

	@Test
	public void aLockedCarListRefusesAMember() throws Exception {
		serveMatchDetails("P9");
		// The car list arrives locked, so the tab shows the lock marker. Tapping present only
		// shows a refusal, and a count of zero proves no update left.
		serve("memberportal/external/presence/ProcessQueryCarList", cars("ABSENT", true, 4));
		View tab = carsTab();
		assertTrue(tab.findViewById(R.id.locked).isShown());
		tab.findViewById(R.id.present).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.change_car_presence_not_allowed)));
		assertEquals(0, count(UPDATE));
	}

	/**
	 * Waits for "Jan", a name from the served car list, so the rows are there before the list is
	 * returned.
	 */
	private CarListFragment openCarList() throws Exception {
		View tab = carsTab();
		tab.findViewById(R.id.full_list).performClick();
		CarListFragment list = waitForScreen(CarListFragment.class);
		waitFor(() -> texts(list).contains("Jan"));
		return list;
	}

	@Test
	public void theTeamManagerEditsTheCarListLocksItAndIsAskedToSaveOnBack() throws Exception {
		serveMatchDetails("P1");
		CarListFragment list = openCarList();
		// Drivers are listed under DRIVING and the others under NOT DRIVING.
		ProgramFragmentTest.assertContainsInOrder(texts(list), "DRIVING", "Jan", "NOT DRIVING", "Piet");
		assertEquals("1/3/75%", totals(list.getView()));

		// Jan is P2, the driver with 3 seats. Marking him absent changes the totals at once but
		// sends nothing; the list is saved only by locking or on back.
		PresenceTest.clickStatus(list, "Jan", R.id.absent);
		assertEquals("0/0/0%", totals(list.getView()));
		assertEquals(0, count(UPDATE));
		// Locking asks for confirmation first. The positive button sends every element with Locked
		// true, keeping each person's seats.
		list.getView().findViewById(R.id.lock_button).performClick();
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.confirm_presence_lock_message_car)));
		serve(UPDATE, cars("ABSENT", true, 4));
		confirm.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(UPDATE) == 1);
		assertEquals("P1 ABSENT 4 true\nP2 ABSENT 3 true\n", sentCars());

		// Once the list shows as locked, Jan is set present again without saving.
		waitForLocked(list, "Jan");
		PresenceTest.clickStatus(list, "Jan", R.id.present);
		activity.onBackPressed();
		// With a change not yet saved, back stays on the car list and shows a dialog. Its positive
		// button saves, so P2 goes out as PRESENT, and returns to match details.
		assertTrue(current() instanceof CarListFragment);
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(MatchDetailsFragment.class);
		assertEquals("P1 ABSENT 4 true\nP2 PRESENT 3 true\n", sentCars());
	}

	@Test
	public void carPreferencesShowAndSaveMySeats() throws Exception {
		serveMatchDetails("P9");
		CarListFragment list = openCarList();
		// The settings item is in the activity's options menu while the car list is shown;
		// onMenuItemSelected selects it as a tap would.
		android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
		assertNotNull(menu.findItem(R.id.settings));
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settings));
		CarPreferencesFragment preferences = waitForScreen(CarPreferencesFragment.class);
		android.widget.ListView rows = (android.widget.ListView) preferences.getView();
		waitFor(() -> texts(rows).contains(activity.getString(R.string.available_seats)));
		// the seats come from the preferences the car list loaded
		assertEquals(activity.getString(R.string.available_seats) + "\n4\n", texts(rows));

		// Tapping the row opens an edit dialog with an android.R.id.edit field. Saving sends 2,
		// and after the answer both the row and CarPreferencesManager hold 2.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		android.support.v7.app.AlertDialog edit = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((android.widget.EditText) edit.findViewById(android.R.id.edit)).setText("2");
		serve("memberportal/external/presence/ProcessUpdateCarPreferences", msg("CarPreferences", p("AvailableSeats", "2")));
		edit.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(rows).equals(activity.getString(R.string.available_seats) + "\n2\n"));
		assertEquals("2", sent("memberportal/external/presence/ProcessUpdateCarPreferences").getProperty("CarPreferences/AvailableSeats").getValue());
		assertEquals("2", CarPreferencesManager.getCarPreferences().getProperty("AvailableSeats").getValue());

		// a dialog still open when the screen turns goes with the old screen
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		android.app.Dialog open = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// recreate replaces the activity, and the dialog opened just before must stop showing
		// rather than outlive it.
		activity.recreate();
		waitFor(() -> !open.isShowing());
	}

	@Test
	public void preferencesNotYetHeldAreLoaded() throws Exception {
		serveMatchDetails("P9");
		String carsWithoutPreferences = cars("ABSENT", false, 4);
		// The car list answer is cut just before its CarPreferences message, so the preferences
		// must come from ProcessQueryCarPreferences, queried once and showing 5.
		serve("memberportal/external/presence/ProcessQueryCarList", carsWithoutPreferences.substring(0, carsWithoutPreferences.indexOf("<message name=\"CarPreferences\"")));
		serve("memberportal/external/presence/ProcessQueryCarPreferences", msg("CarPreferences", p("AvailableSeats", "5")));
		openCarList();
		android.view.Menu menu = org.robolectric.Shadows.shadowOf(activity).getOptionsMenu();
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.settings));
		CarPreferencesFragment preferences = waitForScreen(CarPreferencesFragment.class);
		waitFor(() -> texts(preferences.getView()).equals(activity.getString(R.string.available_seats) + "\n5\n"));
		assertEquals(1, count("memberportal/external/presence/ProcessQueryCarPreferences"));
	}
}
