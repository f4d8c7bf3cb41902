/*
 * Drives the match form through to the match events screen and checks what that screen shows,
 * counts and sends. Each test takes the base fixture from form() and may override properties or
 * add MatchEvent elements built by event(). It opens the fixture with openForm, which signs in and
 * idles, and then moves on with toMatchEvents, which clicks the bottom button and waits for a
 * resumed DWFMatchEventFragment. Checks read rendered text through texts(), the summary header
 * through score() and text(), and the state held by DWFManager. A test that saves first calls
 * serve for the service path, then reads the request back through last.
 */
package com.priverix.sportlinked.dwf.events;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEventFragment;
import com.priverix.sportlinked.dwf.DwfTestData.Form;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** From the form to match events, and the events an official records there. */
public class MatchEventsTest extends MatchFormTestBase {

	@Test
	public void toMatchEventsOpensTheTabsOfAnOfficial() throws Exception {
		// Replacing the base YELLOW_CARD registration with TIME_PENALTY adds a time-penalty tab,
		// so four titles are expected below.
		Fragment events = toMatchEvents(openForm(REFEREE, form().form("MandatoryRegistrations", "TIME_PENALTY")));
		String shown = texts(events.getView());
		// texts() joins the visible texts with newlines, so this one substring checks both the tab
		// titles and their order.
		assertTrue(shown, shown.contains("FINAL SCORE\nCARDS\nTIME PENALTIES\nSUBSTITUTES\n"));
		// the tabs scroll rather than squeeze their titles, and the screen keeps its own title
		assertEquals(TabLayout.MODE_SCROLLABLE, ((TabLayout) events.getView().findViewById(R.id.indicator)).getTabMode());
		assertEquals("Match events", String.valueOf(activity.getSupportActionBar().getTitle()));
		// Home One is the fixture's home team name, and the button on to the match status sits on
		// the same screen.
		assertTrue(shown, shown.contains("Home One") && shown.contains("To match status"));
	}

	@Test
	public void theButtonStaysAwayWhileATeamIsNotLockedOrARequiredOfficialIsMissing() throws Exception {
		// Only AwayTeamLocked differs from the base form, and that alone keeps the button gone.
		DWFFragment dwf = openForm(REFEREE, form().form("AwayTeamLocked", false));
		assertEquals(View.GONE, dwf.getView().findViewById(R.id.to_match_events).getVisibility());

		Form noReferee = form();
		// Adds a second required post, an assistant with an empty person id and name; the form's
		// warning then names "referee, assistant" and the button stays gone.
		noReferee.official("AS", "Assistant", "", "", true, -1);
		DWFFragment again = openForm(REFEREE, noReferee);
		assertTrue(shown(), shown().contains(activity.getString(R.string.not_all_required_officials, "referee, assistant")));
		assertEquals(View.GONE, again.getView().findViewById(R.id.to_match_events).getVisibility());
	}

	/** Dijk, home staff and assistant, deletes himself; the button stays, and match events, with no tab for him, closes again. */
	@Test
	public void aUserNoLongerAnOfficialIsSentBackToTheForm() throws Exception {
		// The form served for the delete call has no official row for Dijk, and the wait below
		// depends on that.
		serve("memberportal/external/matchreport/ProcessDeleteMatchOfficial", form().detail("AllowsBasePlayers", false).toString());
		// Person 103 signs in; in this form Dijk is both home staff and an assistant official.
		DWFFragment dwf = openForm("103", form().detail("AllowsBasePlayers", false).official("AR", "Assistant", "103", "Dijk", false, -1));
		clickRowWith(dwf.getView().findViewById(R.id.officials), "Dijk");
		// button3 is the dialog's neutral button, which here starts the delete.
		clickDialog(android.R.id.button3);
		waitFor(() -> !texts(dwf.getView().findViewById(R.id.officials)).contains("Dijk"));
		// click() asserts that the button is still shown before pressing it.
		click(dwf.getView().findViewById(R.id.to_match_events));
		// Match events opens and closes again, so the wait ends only when the same form fragment
		// is back on top and resumed.
		waitFor(() -> current() == dwf && dwf.isResumed());
	}

	@Test
	public void finalScoreTypedByHand() throws Exception {
		Fragment events = toMatchEvents(openForm(REFEREE, form()));
		// Page 0 of the pager is the FINAL SCORE tab, where the score is typed.
		View scoreTab = page(events, 0).getView();
		((EditText) scoreTab.findViewById(R.id.home_score_edit)).setText("3");
		((EditText) scoreTab.findViewById(R.id.away_score_edit)).setText("1");
		// Idling the main looper for 500 ms lets queued work update the header before it is read.
		idle();
		assertEquals("3 - 1", score(events));
		// A plain 3 - 1 keeps the extra-time and penalties fields hidden.
		assertFalse(scoreTab.findViewById(R.id.home_score_extra_time_edit).isShown());
		assertFalse(scoreTab.findViewById(R.id.home_score_penalties_edit).isShown());
	}

	@Test
	public void anEmptyScoreCountsAsNilAndIsFilledInWhenLeft() throws Exception {
		// HomeScore 2 from the server fills the home field; the fixture sets no AwayScore, so the
		// away side reads 0.
		Fragment events = toMatchEvents(openForm(REFEREE, form().form("HomeScore", 2)));
		EditText home = (EditText) page(events, 0).getView().findViewById(R.id.home_score_edit);
		assertEquals("2", home.getText().toString());
		home.setText("");
		idle();
		assertEquals("0 - 0", score(events));
		// Calls the focus listener directly with hasFocus false, as leaving the field would, and
		// that writes 0 back into the emptied field.
		home.getOnFocusChangeListener().onFocusChange(home, false);
		assertEquals("0", home.getText().toString());
	}

	@Test
	public void goalAndOwnGoalCountForTheirSides() throws Exception {
		// With MandatoryGoalTakersCategory true the score field is hidden, so goals come from
		// events added through the wizard.
		Fragment events = toMatchEvents(openForm(REFEREE, form().detail("MandatoryGoalTakersCategory", true)));
		assertFalse(page(events, 0).getView().findViewById(R.id.home_score_edit).isShown());
		clickMenu(R.id.add_goal);
		// Home team first, then Bakker, which makes the score 1 - 0.
		addEvent(true, "Bakker");
		assertEquals("1 - 0", score(events));

		clickMenu(R.id.add_goal);
		// Ticking own goal before choosing home and Claes turns the event into a goal for the away
		// side.
		click(current().getView().findViewById(R.id.own_goal));
		addEvent(true, "Claes");
		// After the add, the wizard has closed and match events is on top again.
		assertTrue(current() instanceof DWFMatchEventFragment);
		assertEquals("own goal of a home player counts for away", "1 - 1", score(events));
		String list = texts(page(events, 0).getView());
		// Each goal row shows the scorer and the running score after it, and own goals are marked.
		assertTrue(list, list.contains("Bakker\n1 - 0\n") && list.contains("Claes\n1 - 1 (own goal)\n"));
	}

	@Test
	public void cardsShowTheirChargeCodeAndTheWizardAsksForOne() throws Exception {
		// One red card (type 5) for Evers, person 201 of the away team, in the second half (period
		// 13) at 60 with charge R1.
		Fragment events = toMatchEvents(openForm(REFEREE, form().events(event("e1", "201", AWAY_ID, 5, 13, "60", "R1"))));
		tab(events, "CARDS");
		String cards = texts(page(events, 1).getView());
		// Period 13 and offset 60 render as "Second half 60'", followed by the charge code.
		assertTrue(cards, cards.contains("Evers\nSecond half 60'\nR1\n"));
		assertEquals("1", text(events, R.id.red_away));

		clickMenu(R.id.add_card);
		Fragment create = current();
		// The card wizard has four steps, with the charge code between player and time.
		assertEquals("TEAM\nPLAYER\nCHARGE CODE\nTIME", texts(create.getView().findViewById(R.id.indicator)).trim());
		click(page(create, 0).getView().findViewById(R.id.select_players_home));
		// The team step picks home, then the player step picks Dijk.
		click(rowWith(page(create, 1).getView(), "Dijk"));
		// This build's union offers no card types, so the charge-code step lists none.
		assertEquals("", texts(page(create, 2).getView().findViewById(R.id.charge_codes)));
		// Adding with no charge code chosen shows please_select_charge_code and keeps the wizard
		// open; nothing is recorded, so the count stays at the one served card.
		click(create.getView().findViewById(R.id.add_event));
		assertTrue(shown(), shown().contains(activity.getString(R.string.please_select_charge_code)));
		assertTrue(current() == create);
		assertEquals(1, DWFManager.getMatchEvents(false).size());
	}

	@Test
	public void morePlayerCardsThanAllowedAreListedAsProblems() throws Exception {
		// Bakker (101) gets three yellows, two in the first half and one in the second; Fens (202)
		// gets two reds; Evers (201) gets a single yellow.
		Fragment events = toMatchEvents(openForm(REFEREE, form().events(event("e1", "101", HOME_ID, 4, 11, "5", "Y1") + event("e2", "101", HOME_ID, 4, 11, "9", "Y1")
				+ event("e3", "101", HOME_ID, 4, 13, "40", "Y1") + event("e4", "202", AWAY_ID, 5, 11, "3", "R1") + event("e5", "202", AWAY_ID, 5, 13, "50", "R1")
				+ event("e6", "201", AWAY_ID, 4, 13, "55", "Y1"))));
		String problems = texts(events.getView().findViewById(R.id.problems));
		// Three yellows exceed the limit of two and two reds exceed the limit of one, while
		// Evers's single yellow raises nothing.
		assertTrue(problems, problems.contains("Bakker (Home One) has more than two yellow cards"));
		assertTrue(problems, problems.contains("Fens (Away Two) has more than one red card"));
		assertFalse(problems, problems.contains("Evers"));
	}

	@Test
	public void substitutionOfAnOfficial() throws Exception {
		Fragment events = toMatchEvents(openForm(REFEREE, form()));
		tab(events, "SUBSTITUTES");
		clickMenu(R.id.add_substitute);
		// The substitution wizard's steps are team, player out, player in and time.
		assertEquals("TEAM\nPLAYER OUT\nPLAYER IN\nTIME", texts(current().getView().findViewById(R.id.indicator)).trim());
		// Away team, then Evers out and Fens in.
		addEvent(false, "Evers", "Fens");
		assertEquals("1", text(events, R.id.subs_away));
		String subs = texts(page(events, 2).getView());
		// The row shows the fixture's shirt numbers, 9 for Evers and 14 for Fens; (?s) lets .*
		// match across lines.
		assertTrue(subs, subs.matches("(?s)Out: 9 .*Evers\nIn: 14 .*Fens\n.*"));
	}

	@Test
	public void timePenaltiesPerTeam() throws Exception {
		Fragment events = toMatchEvents(openForm(REFEREE, form().form("MandatoryRegistrations", "TIME_PENALTY")));
		tab(events, "TIME PENALTIES");
		// With time penalties registered, the time-penalty tab sits at index 2, ahead of
		// substitutes.
		View tab = page(events, 2).getView();
		((EditText) tab.findViewById(R.id.home_score_edit)).setText("4");
		((EditText) tab.findViewById(R.id.away_score_edit)).setText("x");
		// The home entry of 4 is counted, and the away entry "x" is not a number, so it counts as
		// 0.
		idle();
		// On this screen the header's yellow counters show the time penalties for each team.
		assertEquals("4", text(events, R.id.yellow_home));
		assertEquals("0", text(events, R.id.yellow_away));
		// The home total is also written into the match form as HomeTotalTimePenalty.
		assertEquals("4", DWFManager.getMatchForm().getProperty("HomeTotalTimePenalty").getValue());
	}

	@Test
	public void removeASelectedEvent() throws Exception {
		// Evers's red card, plus a yellow for Bakker whose offset 0:05 is given in minutes and
		// seconds rather than whole minutes.
		Form f = form().events(event("e1", "201", AWAY_ID, 5, 13, "60", "R1") + event("e2", "101", HOME_ID, 4, 11, "0:05", "Y1"));
		Fragment events = toMatchEvents(openForm(REFEREE, f));
		tab(events, "CARDS");
		click(rowWith(page(events, 1).getView(), "Evers"));
		// The remove action is searched for in the whole window, not only in the fragment's view.
		click(activity.getWindow().getDecorView().findViewById(R.id.remove_from_selection));
		String cards = texts(page(events, 1).getView());
		assertFalse(cards, cards.contains("Evers"));
		assertTrue(cards, cards.contains("Bakker"));
		// The counters follow the removal: no red card for away, while Bakker's yellow still
		// counts for home.
		assertEquals("0", text(events, R.id.red_away));
		assertEquals("1", text(events, R.id.yellow_home));

		serve(UPDATE_EVENTS, f.toString());
		click(events.getView().findViewById(R.id.to_match_status));
		// button1 confirms the dialog shown on the way to the match status, and that sends the
		// events.
		press(android.R.id.button1);
		waitFor(() -> last(UPDATE_EVENTS) != null);
		Message sent = last(UPDATE_EVENTS).document.getMessage("MatchEventsWrapper/MatchEvents/MatchEvent");
		// Only Bakker's event is left in the sent array.
		assertEquals(1, sent.getArraySize());
		assertEquals("101", sent.getMessage(0).getProperty("PersonId").getValue());
		// an offset in minutes:seconds goes back as it came
		assertEquals("0:05", sent.getMessage(0).getProperty("OffsetTime").getValue());
	}
}
