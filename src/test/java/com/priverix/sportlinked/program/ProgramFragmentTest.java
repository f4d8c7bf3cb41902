/*
 * Checks the program screen end to end: items of every kind listed by date, category filtering in
 * the spinner, each row opening its details screen, the calendar link request and the flag for
 * past matches without a final result. openProgram serves the program and every detail screen's
 * data before starting the app, so the tests only click and read texts. openRow keeps what the
 * opened screen showed in shownByRow before going back. assertContainsInOrder, which the presence
 * tests also use, checks that texts appear in sequence.
 */
package com.priverix.sportlinked.program;

import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.club.ClubEventDetailsFragment;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.officialportal.OfficialBlackOutEditFragment;
import com.priverix.sportlinked.training.TrainingDetailsFragment;
import com.priverix.sportlinked.volunteer.VolunteerTaskDetailsFragment;

import com.priverix.navajo.document.Navajo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.priverix.sportlinked.program.ProgramDocs.*;
import static org.junit.Assert.*;

/** The user's program, its calendar link. */
public class ProgramFragmentTest extends ProgramTestBase {

	/**
	 * One item of each kind, one per day from 4 to 10 May 2030, so the screen's time order equals
	 * this order. The OfficialFunction element ties the Umpire function to match 2 through its
	 * InternalMatchId.
	 */
	static final String PROGRAM = array("TeamMemberMatch", MATCH)
			+ array("OfficialMatch", match(2, "2030-05-05", "10:00:00", 30, "Blue 2", 40, "Red 3"))
			+ array("OfficialFunction", p("InternalMatchId", "2") + p("FunctionId", "F") + p("RoleDescription", "") + p("FunctionDescription", "Umpire"))
			+ array("SecretaryMatch", match(3, "2030-05-06", "11:00:00", 50, "Green 1", 60, "White 2"))
			+ array("Training", training("TR1", "2030-05-07 19:00:00.00", "2030-05-07 20:30:00.00", "Juniors", "Field 1"))
			+ array("ClubEvent", clubEvent("EV1", "2030-05-08 20:00:00.00", "2030-05-08 23:00:00.00", "Club party"))
			+ array("VolunteerActivity", volunteerTask("VA1", "2030-05-09 00:00:00.000", "09:00:00", "12:00:00", "Bar duty"))
			+ array("OfficialBlackOutDay", blackOutDay("2030-05-10 00:00:00.00", "2030-05-10 23:59:00.00", "Holiday"));

	private ProgramFragment openProgram() {
		serve("memberportal/external/user/ProcessQueryProgram", PROGRAM);
		serveMatchDetails("P9");
		// Served for the screens the rows open rather than for the program list: Tom appears as a
		// trainer in the training details, and Piet appears in the volunteer and club event lists.
		serve("memberportal/external/training/ProcessQueryPresenceList", array("PresenceList",
				trainee("P1", "Piet", "PRESENT", false, false), trainee("P5", "Tom", "", true, false)));
		serve("memberportal/external/volunteers/ProcessQueryVolunteerTaskParticipants", array("Participants", contact("P1", "Piet") + p("Status", "assigned")));
		serve("memberportal/external/club/ProcessQueryClubEventPresenceList", array("PresenceList",
				contact("P1", "Piet") + p("PresenceStatus", "ABSENT") + p("IsManager", "false") + p("Locked", "false")));
		startApp();
		clickDrawer(R.string.program);
		ProgramFragment program = waitForScreen(ProgramFragment.class);
		RecyclerView list = program.getView().findViewById(R.id.list);
		// Holiday is the last item, so once its row exists, every earlier row has been laid out.
		waitFor(() -> row(list, "Holiday") != null);
		return program;
	}

	@Test
	public void programShowsEveryKindOfItem() {
		String shown = texts(openProgram());
		// the date header, time and names of each item, in time order
		assertContainsInOrder(shown, "zaterdag 4 mei", "14:30", "Home 1", "Away 1",
				"zondag 5 mei", "10:00", "Blue 2", "Red 3", "UMPIRE",
				"maandag 6 mei", "11:00", "Green 1", "White 2", activity.getString(R.string.match_secretary),
				"dinsdag 7 mei", "19:00", "Juniors", "Field 1, Room 2",
				"woensdag 8 mei", "20:00", "Club party", "Clubhouse",
				"donderdag 9 mei", "09:00", "Bar duty", "Bar",
				"vrijdag 10 mei", "Holiday");
		// The program is requested for the signed-in person, P1.
		assertEquals("P1", sent("memberportal/external/user/ProcessQueryProgram").getProperty("Input/PersonId").getValue());
	}

	/** Clicks the category's entry in the filter spinner's dropdown, as a tap on it does. */
	private void toggleFilter(ProgramFragment program, int label) {
		Spinner filters = program.getView().findViewById(R.id.filters);
		SpinnerAdapter adapter = filters.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A fresh dropdown view is built for each position and matched by its label, so the
			// click reaches the entry as a tap on the open dropdown would.
			View entry = adapter.getDropDownView(i, null, filters);
			if (((TextView) entry.findViewById(R.id.text)).getText().toString().equals(activity.getString(label))) {
				entry.performClick();
				waitFor(() -> true);
				return;
			}
		}
		// Reached only when no entry carries the label.
		fail("no filter " + activity.getString(label));
	}

	@Test
	public void categoryFilterHidesItsItemsUntilFullProgramIsChosen() {
		ProgramFragment program = openProgram();
		// Two toggles hide the training (Juniors) and the official match (Blue 2), so the closed
		// spinner reports 2 hidden items.
		toggleFilter(program, R.string.training);
		toggleFilter(program, R.string.show_official);
		String shown = texts(program);
		assertFalse(shown.contains("Juniors"));
		assertFalse(shown.contains("Blue 2"));
		assertTrue(shown.contains("Home 1"));
		assertTrue(shown.contains("Club party"));
		// the closed spinner tells how many items the filters hide
		assertTrue(shown, shown.contains(activity.getString(R.string.filters_on)));
		assertTrue(shown, shown.contains(activity.getString(R.string.program_items_filtered, "2")));
		Spinner filters = program.getView().findViewById(R.id.filters);
		// Position 6 of the dropdown is the training entry; its counter shows the one training
		// item, and its box is unchecked because the category is hidden.
		View training = filters.getAdapter().getDropDownView(6, null, filters);
		assertEquals(activity.getString(R.string.training), ((TextView) training.findViewById(R.id.text)).getText().toString());
		assertEquals("(1)", ((TextView) training.findViewById(R.id.counter)).getText().toString());
		assertFalse(((android.widget.CheckBox) training.findViewById(R.id.checkbox)).isChecked());

		// Choosing the full program brings back both hidden items and switches the summary to
		// filters off.
		toggleFilter(program, R.string.full_program);
		shown = texts(program);
		assertTrue(shown.contains("Juniors"));
		assertTrue(shown.contains("Blue 2"));
		assertTrue(shown.contains(activity.getString(R.string.filters_off)));
	}

	/**
	 * Set by openRow and read afterwards, because the opened fragment's view may be gone once the
	 * program is back.
	 */
	private String shownByRow;

	/** Clicks the program row showing the text; returns the screen it opens once it shows the expected text, then goes back. */
	private Fragment openRow(ProgramFragment program, String row, String shows) {
		clickRow(program.getView().findViewById(R.id.list), row);
		// The wait checks the expected text as well, since a new screen can be resumed before its
		// data has loaded.
		waitFor(() -> current() != program && current().isResumed() && current().getView() != null && texts(current()).contains(shows));
		Fragment opened = current();
		shownByRow = texts(opened);
		activity.onBackPressed();
		// Each call ends back on a resumed program, so calls can follow one another.
		waitFor(() -> current() == program && program.isResumed());
		return opened;
	}

	@Test
	public void eachRowOpensItsScreenWithItsItem() {
		// Minimum day values for the black-out edit screen, which the Holiday row opens.
		serve("memberportal/external/officialportal/ProcessQueryConfiguredPreventionValues",
				msg("Prevention", p("MinimumDaysAdd", "2"), p("MinimumDaysDelete", "3")));
		ProgramFragment program = openProgram();
		// matches as player, official and secretary open the match details of that match
		int[] ids = {1, 2, 3};
		String[] homes = {"Home 1", "Blue 2", "Green 1"};
		for (int i = 0; i < ids.length; i++) {
			// Each screen shows its match's external number, the internal id plus 1000, so match 2
			// shows match number 1002.
			Fragment details = openRow(program, homes[i], "match number " + (1000 + ids[i]));
			assertTrue(details instanceof MatchDetailsFragment);
			assertEquals(ids[i], ProgramItemMatch.fromBundle(details.getArguments()).getMatchId());
		}
		Fragment training = openRow(program, "Juniors", "19:00 - 20:30");
		assertTrue(training instanceof TrainingDetailsFragment);
		// The training screen lists its date, field, dressing room, remarks and the trainer Tom in
		// that order.
		assertContainsInOrder(shownByRow, "dinsdag 7 mei", "Field 1", "Room 2", "Bring water", "Tom");
		// the other areas' screens: club event, volunteer task, official black-out day
		Fragment clubEvent = openRow(program, "Club party", "20:00 - 23:00");
		assertTrue(clubEvent instanceof ClubEventDetailsFragment);
		assertEquals("Club party", ProgramItemClubEvent.fromBundle(clubEvent.getArguments()).getName());
		Fragment task = openRow(program, "Bar duty", "Serve drinks");
		assertTrue(task instanceof VolunteerTaskDetailsFragment);
		assertContainsInOrder(shownByRow, "donderdag 9 mei", "09:00 - 12:00");
		Fragment blackOut = openRow(program, "Holiday", "23:59");
		assertTrue(blackOut instanceof OfficialBlackOutEditFragment);
		// Start and end appear on the same day, at 00:00 and 23:59.
		assertContainsInOrder(shownByRow, "vrijdag 10 mei", "00:00", "vrijdag 10 mei", "23:59");
	}

	@Test
	public void calendarLinkIsRequestedAndConfirmed() {
		ProgramFragment program = openProgram();
		program.getView().findViewById(R.id.sync_calendar).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// Nothing is requested until the dialog's positive button is pressed.
		assertTrue(texts(ask.getWindow().getDecorView()).contains(activity.getString(R.string.sync_calendar_message)));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.calendar_link_sent)));
		Navajo request = sent("memberportal/external/user/ProcessSendIcalLink");
		assertEquals("P1", request.getProperty("Input/PersonId").getValue());
		// The link is requested per person, without a team.
		assertNull(request.getProperty("Input/TeamId"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pastMatchesWithoutFinalResultAreFlagged() {
		// Matches 7 and 8 lie in 2020, before the 2030 match, so the flag counts 2.
		serve("memberportal/external/user/ProcessQueryProgram", array("TeamMemberMatch",
				match(7, "2020-03-01", "10:00:00", 10, "Home 1", 20, "Away 1"), match(8, "2020-03-08", "10:00:00", 20, "Away 1", 10, "Home 1"), MATCH));
		serveMatchDetails("P9");
		startApp();
		clickDrawer(R.string.program);
		ProgramFragment program = waitForScreen(ProgramFragment.class);
		String flag = activity.getString(R.string.non_finalized_matches, "2");
		waitFor(() -> texts(activity).contains(flag));
		program.getView().findViewById(R.id.problems).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(activity.getString(R.string.non_finalized_matches_message, UNION)));
	}

	@Test
	public void theFlagOfPastMatchesShowsTheNewCountAfterARefresh() throws Exception {
		String past7 = match(7, "2020-03-01", "10:00:00", 10, "Home 1", 20, "Away 1");
		String past8 = match(8, "2020-03-08", "10:00:00", 20, "Away 1", 10, "Home 1");
		serve("memberportal/external/user/ProcessQueryProgram", array("TeamMemberMatch", past7, past8, MATCH));
		serveMatchDetails("P9");
		startApp();
		clickDrawer(R.string.program);
		ProgramFragment program = waitForScreen(ProgramFragment.class);
		android.support.v4.widget.SwipeRefreshLayout swipe = program.getView().findViewById(R.id.swipeContainer);
		View problems = program.getView().findViewById(R.id.problems);
		// The wait ends only once the refresh indicator is off, so the swipe below starts a new
		// load rather than joining one already running.
		waitFor(() -> texts(problems).contains(activity.getString(R.string.non_finalized_matches, "2")) && !swipe.isRefreshing());

		// match 7 got its final result; a swipe down loads the program again
		serve("memberportal/external/user/ProcessQueryProgram", array("TeamMemberMatch", past8, MATCH));
		// Taken before the swipe so the wait can tell that a new program request was sent.
		int loads = count("memberportal/external/user/ProcessQueryProgram");
		com.priverix.sportlinked.dashboard.HomeFeedTest.swipeToRefresh(swipe);
		waitFor(() -> count("memberportal/external/user/ProcessQueryProgram") > loads && !swipe.isRefreshing());
		// The text equals exactly the one-line flag for the single past match left, so no trace of
		// the old count remains.
		assertEquals(activity.getString(R.string.non_finalized_matches, "1") + "\n", texts(problems));
	}

	/**
	 * Each part is searched from just past the previous match, so parts must occur in order
	 * without overlapping; e.g. in "ab cd ab" with parts "cd" and "ab", cd is found at 3, the
	 * search resumes at 5, and ab is found at 6.
	 */
	static void assertContainsInOrder(String text, String... parts) {
		int at = 0;
		for (String part : parts) {
			int found = text.indexOf(part, at);
			// The message prints the whole text, so a failure shows what was displayed.
			assertTrue("missing in order: " + part + " in\n" + text, found >= 0);
			at = found + part.length();
		}
	}
}
