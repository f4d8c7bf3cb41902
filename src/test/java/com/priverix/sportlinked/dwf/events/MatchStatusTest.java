/*
 * Follows the form from match events to the match status screen and on to final approval, checking
 * what each step sends and which screen ends up on top. Most tests start with toMatchStatus, which
 * opens match events as the referee, types a score, serves the form for the save and waits for a
 * resumed DWFPostMatchFragment. Other tests stop at match events or at the form itself. Requests
 * are read back with last and checked property by property, with selections read through
 * selected(). Refusals come from serving a ConditionErrors message built by conditionError in
 * place of a form.
 */
package com.priverix.sportlinked.dwf.events;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEventFragment;
import com.priverix.sportlinked.dwf.DWFPostMatchFragment;
import com.priverix.sportlinked.dwf.DwfTestData.Form;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Saving the events, match status and post-match details, final approval, leaving the form. */
public class MatchStatusTest extends MatchFormTestBase {

	/**
	 * JUnit builds a new instance for each test, so every test starts from the base form plus one
	 * red card for Evers (away, second half, 60', R1).
	 */
	private final Form form = form().events(event("e1", "201", AWAY_ID, 5, 13, "60", "R1"));

	/** Opens match events, types the score and goes on to the match status. */
	private Fragment toMatchStatus(String home, String away) throws Exception {
		Fragment events = toMatchEvents(openForm(REFEREE, form));
		((EditText) page(events, 0).getView().findViewById(R.id.home_score_edit)).setText(home);
		((EditText) page(events, 0).getView().findViewById(R.id.away_score_edit)).setText(away);
		// The form served for the save carries the typed score.
		serve(UPDATE_EVENTS, form.form("HomeScore", home).form("AwayScore", away).toString());
		click(events.getView().findViewById(R.id.to_match_status));
		// Opening the match status succeeds only once the post-match screen is on top and resumed.
		waitFor(() -> current() instanceof DWFPostMatchFragment && current().isResumed());
		idle();
		return current();
	}

	/**
	 * Returns the value of the option marked selected in a selection property, such as FINAL for
	 * Status.
	 */
	private static String selected(Message message, String property) {
		return message.getProperty(property).getSelected().getValue();
	}

	/**
	 * Builds a ConditionErrors array holding one element whose Id is the given code; served
	 * instead of a form, it makes the call fail with that code.
	 */
	private static String conditionError(String id) {
		return "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ prop("Id", id) + prop("Description", "Refused") + "</message></message>";
	}

	@Test
	public void saveEventsAndGoToMatchStatus() throws Exception {
		Fragment status = toMatchStatus("2", "1");
		Navajo sent = last(UPDATE_EVENTS).document;
		// The request names the match and carries the one served event unchanged: person 201, type
		// 5, charge R1.
		assertEquals("" + MATCH_ID, sent.getProperty("Input/MatchId").getValue());
		Message events = sent.getMessage("MatchEventsWrapper/MatchEvents/MatchEvent");
		assertEquals(1, events.getArraySize());
		assertEquals("201", events.getMessage(0).getProperty("PersonId").getValue());
		assertEquals("5", events.getMessage(0).getProperty("TypeOfEvent").getValue());
		assertEquals("R1", events.getMessage(0).getProperty("ChargeCodeId").getValue());
		assertEquals("2", sent.getProperty("MatchFormWrapper/MatchForm/HomeScore").getValue());
		assertEquals("1", sent.getProperty("MatchFormWrapper/MatchForm/AwayScore").getValue());
		// OfficialAuthorized goes out as 1, although the fixture had -1 (No) selected.
		assertEquals("1", selected(sent.getMessage("MatchFormWrapper/MatchForm"), "OfficialAuthorized"));
		assertTrue(DWFManager.isMatchStarted());
		String shown = texts(status.getView());
		// Played to the end is the option the fixture preselects for a started match.
		assertTrue(shown, shown.contains("Played to the end") && shown.contains("APPROVE FINALLY"));
		assertEquals("2 - 1", score(status));
	}

	@Test
	public void nilNilWithoutTimePenaltiesAsksBeforeSending() throws Exception {
		// With time penalties required and no score typed, the score is 0-0 and no penalties are
		// entered, so a confirmation comes first.
		Fragment events = toMatchEvents(openForm(REFEREE, form.form("MandatoryRegistrations", "TIME_PENALTY")));
		click(events.getView().findViewById(R.id.to_match_status));
		assertEquals("Score 0-0\nThe score is 0-0.\nThere are no time penalties.\n\nDo you want to continue?\nCancel\nOK\n", dialogText());
		// Cancel sends nothing and leaves match events on top.
		press(android.R.id.button2);
		assertNull(last(UPDATE_EVENTS));
		assertTrue(current() == events);
	}

	@Test
	public void backFromMatchEventsRevertsOrSaves() throws Exception {
		Fragment events = toMatchEvents(openForm(REFEREE, form));
		((EditText) page(events, 0).getView().findViewById(R.id.home_score_edit)).setText("5");
		// Going back after changing the score asks whether to save.
		activity.onBackPressed();
		idle();
		assertTrue(dialogText().contains("Save the changes to this match event?"));
		// Declining returns to the form without a request, and the goals fall back to the server's
		// 0, not the typed 5.
		press(android.R.id.button2);
		waitFor(() -> current() instanceof DWFFragment);
		assertNull(last(UPDATE_EVENTS));
		assertEquals("reverted to the server's form", 0, DWFManager.getGoals(true));

		events = toMatchEvents((DWFFragment) current());
		((EditText) page(events, 0).getView().findViewById(R.id.home_score_edit)).setText("4");
		serve(UPDATE_EVENTS, form.toString());
		activity.onBackPressed();
		idle();
		// Accepting saves before going back, so the typed 4 is in the request.
		press(android.R.id.button1);
		waitFor(() -> current() instanceof DWFFragment);
		assertEquals("4", last(UPDATE_EVENTS).document.getProperty("MatchFormWrapper/MatchForm/HomeScore").getValue());
	}

	@Test
	public void aClubSavesOnBackToo() throws Exception {
		// Signed in as a club rather than as the referee.
		Fragment events = toMatchEvents(openForm("club", form));
		((EditText) page(events, 0).getView().findViewById(R.id.away_score_edit)).setText("2");
		serve(UPDATE_EVENTS, form.toString());
		activity.onBackPressed();
		idle();
		press(android.R.id.button1);
		waitFor(() -> current() instanceof DWFFragment);
		assertEquals("2", last(UPDATE_EVENTS).document.getProperty("MatchFormWrapper/MatchForm/AwayScore").getValue());
	}

	@Test
	public void anOfficialWhoAlreadyApprovedIsToldSoAndTheScreenCloses() throws Exception {
		toMatchEvents(openForm(REFEREE, form));
		// The save is refused with OFFICIAL_ALREADY_APPROVED, even though nothing on the screen
		// was changed.
		serve(UPDATE_EVENTS, conditionError("OFFICIAL_ALREADY_APPROVED"));
		activity.onBackPressed();
		idle();
		press(android.R.id.button1);
		// The app returns to the form and shows the already-approved message.
		waitFor(() -> current() instanceof DWFFragment);
		assertTrue(shown().contains(activity.getString(R.string.official_already_approved)));
	}

	@Test
	public void cancelAMatchThatDidNotStart() throws Exception {
		openForm(REFEREE, form);
		// The program is loaded into the cache so the end of the test can check that the match
		// left it.
		loadProgram();
		// Cancelling from the form's menu goes straight to the match status with no score entered.
		clickMenu(R.id.cancel_action);
		waitFor(() -> current() instanceof DWFPostMatchFragment && current().isResumed());
		idle();
		Fragment status = current();
		String shown = texts(status.getView());
		// For a match that did not start, the reasons come from FinishReasonNotStartedMatch, and
		// its -1 Choose option is not shown.
		assertTrue(shown, shown.contains("Team did not show") && !shown.contains("Choose") && shown.contains("Match not played"));
		assertEquals("0 - 0", score(status));

		serve(FINALIZE, form.toString());
		click(status.getView().findViewById(R.id.final_approve));
		// The approval prompt says the match was not played.
		assertTrue(dialogText().contains("The match was not played."));
		press(android.R.id.button1);
		waitFor(() -> current() instanceof HomeFragment);
		Navajo sent = last(FINALIZE).document;
		// The request marks the match as not started and sends no home score; Team did not show
		// goes out as Status SUSPENDED with DisciplineStatus NOSHOW.
		assertEquals("false", sent.getProperty("MatchDetails/MatchStarted").getValue());
		assertNull("no score for a match not played", sent.getProperty("MatchForm/HomeScore").getValue());
		assertEquals("SUSPENDED", selected(sent.getMessage("MatchForm"), "Status"));
		assertEquals("NOSHOW", selected(sent.getMessage("MatchForm"), "DisciplineStatus"));
		// The finalized match is gone from the cached program.
		assertFalse(programHasMatch());
	}

	@Test
	public void matchStatusAndPostMatchDetailsAreSavedOnBack() throws Exception {
		Fragment status = toMatchStatus("2", "1");
		((Spinner) status.getView().findViewById(R.id.status_reason)).setSelection(2);
		// Reason position 2 (Weather) brings up the discipline time field.
		idle();
		assertTrue(status.getView().findViewById(R.id.discipline_time_container).isShown());
		((EditText) status.getView().findViewById(R.id.discipline_time)).setText("52");
		((EditText) status.getView().findViewById(R.id.remarks)).setText("Storm");
		// Going back from the match status asks to save; on yes it sends, then returns to match
		// events.
		activity.onBackPressed();
		idle();
		assertTrue(dialogText().contains("Save the changes to the match status?"));
		press(android.R.id.button1);
		waitFor(() -> current() instanceof DWFMatchEventFragment);
		// The update now carries Status SUSPENDED and DisciplineStatus WEATHER from position 2,
		// the typed time and remarks, and the earlier home score of 2. OfficialAuthorized is -1,
		// not the 1 sent when this screen was opened.
		Message sent = last(UPDATE_EVENTS).document.getMessage("MatchFormWrapper/MatchForm");
		assertEquals("SUSPENDED", selected(sent, "Status"));
		assertEquals("WEATHER", selected(sent, "DisciplineStatus"));
		assertEquals("52", sent.getProperty("DisciplineOffsetTime").getValue());
		assertEquals("Storm", sent.getProperty("Remarks").getValue());
		assertEquals("2", sent.getProperty("HomeScore").getValue());
		assertEquals("-1", selected(sent, "OfficialAuthorized"));
	}

	@Test
	public void statusReasonsMapToTheMatchStatus() throws Exception {
		Fragment status = toMatchStatus("1", "0");
		Spinner reason = (Spinner) status.getView().findViewById(R.id.status_reason);
		// Position 0 (Played to the end) maps to FINAL, and position 1 (Abandoned) maps to
		// CANCELED with DisciplineStatus ADO and no discipline time; going back to 0 gives FINAL
		// again.
		assertEquals("FINAL", DWFManager.getMatchStatus());
		reason.setSelection(1);
		idle();
		assertEquals("CANCELED", DWFManager.getMatchStatus());
		assertEquals("ADO", DWFManager.getDisciplineStatus());
		assertFalse(status.getView().findViewById(R.id.discipline_time_container).isShown());
		reason.setSelection(0);
		idle();
		assertEquals("FINAL", DWFManager.getMatchStatus());
	}

	@Test
	public void finalApproval() throws Exception {
		Fragment status = toMatchStatus("3", "0");
		// The program is loaded so the last check can see the match removed from it.
		loadProgram();
		serve(FINALIZE, form.toString());
		click(status.getView().findViewById(R.id.final_approve));
		// A warning comes before the final send.
		assertTrue(dialogText().contains("After final approval the match form can no longer be changed."));
		press(android.R.id.button1);
		waitFor(() -> current() instanceof HomeFragment);
		Navajo sent = last(FINALIZE).document;
		// FinalizedBy joins the role OFFICIAL and the referee's person id, giving OFFICIAL;9001.
		assertEquals("OFFICIAL;" + REFEREE, sent.getProperty("MatchAttribute/FinalizedBy").getValue());
		assertEquals("1", selected(sent.getMessage("MatchForm"), "OfficialAuthorized"));
		// The finalize request goes out with UpdateAsynchronously false, Status FINAL and the
		// typed home score of 3.
		assertEquals("false", sent.getProperty("MatchForm/UpdateAsynchronously").getValue());
		assertEquals("FINAL", selected(sent.getMessage("MatchForm"), "Status"));
		assertEquals("3", sent.getProperty("MatchForm/HomeScore").getValue());
		assertEquals("true", sent.getProperty("MatchDetails/MatchStarted").getValue());
		// DWFManager records the form as finalized, and the match is gone from the cached program.
		assertTrue(DWFManager.isFinalized());
		assertFalse(programHasMatch());
	}

	@Test
	public void refusedApprovalKeepsTheScreen() throws Exception {
		Fragment status = toMatchStatus("3", "0");
		// Serving INCOMPLETE makes the server refuse the final approval.
		serve(FINALIZE, conditionError("INCOMPLETE"));
		click(status.getView().findViewById(R.id.final_approve));
		press(android.R.id.button1);
		// Waits for the request, then idles so the refusal is handled before the checks.
		waitFor(() -> last(FINALIZE) != null);
		idle();
		// The status screen stays on top and the form is not marked finalized.
		assertTrue(current() == status);
		assertFalse(DWFManager.isFinalized());
	}

	@Test
	public void leavingTheFormAsksFirst() throws Exception {
		DWFFragment dwf = openForm(REFEREE, form);
		activity.onBackPressed();
		idle();
		// Pressing back on the form itself asks before leaving: No keeps the same fragment on top,
		// and Yes goes to the home screen.
		assertTrue(dialogText(), dialogText().contains("Leave the match form?"));
		press(android.R.id.button2);
		assertTrue(current() == dwf);
		activity.onBackPressed();
		idle();
		press(android.R.id.button1);
		assertTrue(current() instanceof HomeFragment);
	}
}
