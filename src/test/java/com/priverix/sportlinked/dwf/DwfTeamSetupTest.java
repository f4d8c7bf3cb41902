/*
 * Exercises the team setup screen: selecting members and applying actions, the players-pass check,
 * adding members through search and quick lists, switching between shirt numbers and play
 * authorization, reloading from the presence list, and saving. Edits show in the list at once;
 * pressing back asks whether to save, and the positive button sends a ProcessUpdateMatchPersons
 * request. The tests read that request back and inspect it member by member with person().
 * openTeam, select, openSearch and backToSetup each wait for the next screen or animation to
 * settle, so the following tap lands on the right fragment.
 */
package com.priverix.sportlinked.dwf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The team setup. */
public class DwfTeamSetupTest extends DwfTestBase {

	/**
	 * Path of the save call that sends the line-up's members.
	 */
	static final String SAVE = "matchreport/ProcessUpdateMatchPersons";

	/** Opens the home or away team's setup from the form. */
	DWFTeamSetupFragment openTeam(boolean home) {
		// Waits for the setup fragment to be resumed, not just current, so its list and menu exist
		// when the caller goes on.
		activity.findViewById(home ? R.id.home_team_container : R.id.away_team_container).performClick();
		waitFor(() -> current(activity) instanceof DWFTeamSetupFragment && ((DWFTeamSetupFragment) current(activity)).isResumed());
		return (DWFTeamSetupFragment) current(activity);
	}

	/** Taps a member's row, which flips its card and selects it. */
	void select(String name) {
		// Runs the main looper for one second so the card flip has finished before the next
		// action.
		rowWith(activity.findViewById(R.id.list), name).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Scans the request's MatchPersons array for the member with this PersonId and returns null
	 * when none matches.
	 */
	static Message person(Navajo request, String personId) {
		for (Message m : request.getMessage("MatchPersons").getElements()) {
			if (personId.equals(m.getProperty("PersonId").getValue())) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void officialSetsCaptainBaseShirtNumberAndSaves() throws Exception {
		signInClub();
		// Alpha has shirt number 4 and Bravo none (-1); the save reply is the same form.
		Form form = new Form().detail("AllowsBasePlayers", true).team(true, player("P1", "Alpha", 4), player("P2", "Bravo", -1), staff("C1", "Coach", "COACH"));
		serve("memberportal/external/" + SAVE, form.toString());
		openForm(form, matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(true);
		// Alpha is selected anew before each of the captain, starter and keeper actions.
		select("Alpha");
		clickAction(setup, R.id.captain);
		select("Alpha");
		clickAction(setup, R.id.substitute);
		select("Alpha");
		clickAction(setup, R.string.function_keeper);
		EditText bravoShirt = rowWith(activity.findViewById(R.id.list), "Bravo").findViewById(R.id.shirt_number_edit);
		bravoShirt.requestFocus();
		bravoShirt.setText("9");
		// The done action on the keyboard commits the typed shirt number 9 to Bravo.
		bravoShirt.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> true);
		select("Bravo");
		clickAction(setup, R.id.has_not_played);
		String problems = texts(activity.findViewById(R.id.problems));
		// Alpha, now a starter, makes one starter in the size note.
		assertTrue(problems, problems.contains(activity.getString(R.string.correct_player_setup_baseplayers, "1")));

		activity.onBackPressed();
		// Back with unsaved changes asks to save, naming the home team.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.save_changes_team_setup_message, "Home One")));
		clickDialog(android.R.id.button1);
		waitFor(() -> last(SAVE) != null);
		Navajo save = last(SAVE).document;
		assertEquals(String.valueOf(HOME_ID), save.getProperty("MatchForm/TeamId").getValue());
		assertEquals("HomeTeam-mongo", save.getProperty("MatchForm/MongoId").getValue());
		// A club official's save doesn't ask to block an approved line-up; the team person's
		// presence reload sends true.
		assertEquals("false", save.getProperty("Input/BlockWhenApproved").getValue());
		Message alpha = person(save, "P1"), bravo = person(save, "P2");
		assertEquals("true", alpha.getProperty("IsCaptain").getValue());
		assertEquals("true", alpha.getProperty("IsBasePlayer").getValue());
		assertEquals("KEEPER", alpha.getProperty("FunctionId").getValue());
		// The existing member's record id is sent back unchanged, with Modify set since it was
		// edited.
		assertEquals("rP1", alpha.getProperty("__id").getValue());
		assertEquals("true", alpha.getProperty("Modify").getValue());
		assertEquals("9", bravo.getProperty("ShirtNumber").getValue());
		assertEquals("false", bravo.getProperty("HasPlayed").getValue());
		// Only Bravo was marked as not played, so Alpha keeps HasPlayed true.
		assertEquals("true", alpha.getProperty("HasPlayed").getValue());
		assertEquals("false", bravo.getProperty("IsCaptain").getValue());
		// The success message follows the save reply.
		waitFor(() -> shown().contains(activity.getString(R.string.published_success)));
	}

	@Test
	public void officialChecksPlayersPassesInsideTheForm() throws Exception {
		signInClub();
		// Two players give the pass check two pages, one for each.
		Form form = new Form().team(true, player("P1", "Alpha", 4), player("P2", "Bravo", 5));
		serve("memberportal/external/" + SAVE, form.toString());
		openForm(form, matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(true);
		activity.findViewById(R.id.playerspass_check).performClick();
		waitFor(() -> setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment") != null);
		View pass = ((android.support.v4.app.DialogFragment) setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment")).getView();
		assertEquals(View.VISIBLE, pass.findViewById(R.id.controls).getVisibility());
		// the buttons lie within the default screen
		int[] at = new int[2];
		pass.findViewById(R.id.playerspass_ok).getLocationOnScreen(at);
		assertTrue(at[1] + pass.findViewById(R.id.playerspass_ok).getHeight() <= activity.getWindow().getDecorView().getHeight());
		// Alpha shows a players pass, Bravo only an identification, which the question asks for
		pass.findViewById(R.id.playerspass_ok).performClick();
		waitFor(() -> true);
		pass.findViewById(R.id.playerspass_not_ok).performClick();
		// Marking Bravo's pass as not shown raises the question about identification; accepting
		// counts him as identified.
		assertTrue(texts(dialog().getWindow().getDecorView()).contains("show identification?"));
		clickDialog(android.R.id.button1);
		// The counters show one pass (Alpha) and one identification (Bravo).
		assertEquals(activity.getString(R.string.nr_playerspass, "1"), texts(pass.findViewById(R.id.approved)).trim());
		assertEquals(activity.getString(R.string.nr_identification, "1"), texts(pass.findViewById(R.id.identification)).trim());
		// on the last page OK closes the check
		pass.findViewById(R.id.playerspass_ok).performClick();
		waitFor(() -> setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment") == null);

		activity.onBackPressed();
		clickDialog(android.R.id.button1);
		waitFor(() -> last(SAVE) != null);
		Navajo save = last(SAVE).document;
		// The pass result is sent as 1 or 0, and identification as a separate flag.
		assertEquals("1", person(save, "P1").getProperty("HasPlayersPass").getValue());
		assertEquals("0", person(save, "P2").getProperty("HasPlayersPass").getValue());
		assertEquals("true", person(save, "P2").getProperty("HasIdentification").getValue());
	}

	@Test
	public void emptyTeamGetsNoPassCheck() throws Exception {
		signInClub();
		// An empty form leaves the away team without members, so the check shows a notice instead
		// of the dialog.
		openForm(new Form(), matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(false);
		activity.findViewById(R.id.playerspass_check).performClick();
		waitFor(() -> shown().contains(activity.getString(R.string.empty_team_playerpass)));
		assertEquals(null, setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment"));
	}

	static final String PERSON_SEARCH = "matchreport/ProcessSearchMatchPerson";

	/**
	 * Opens the person search from the menu and waits for its player view before returning the
	 * fragment.
	 */
	DWFTeamSetupSearchResultsFragment openSearch() {
		clickMenu(R.id.add_person);
		waitFor(() -> current(activity) instanceof DWFTeamSetupSearchResultsFragment && activity.findViewById(R.id.player) != null);
		return (DWFTeamSetupSearchResultsFragment) current(activity);
	}

	/**
	 * Waits until a tap in the search has led back to a resumed setup.
	 */
	void backToSetup() {
		waitFor(() -> current(activity) instanceof DWFTeamSetupFragment && ((DWFTeamSetupFragment) current(activity)).isResumed());
	}

	@Test
	public void officialAddsSearchedPlayer() throws Exception {
		signInClub();
		Form form = new Form().team(true, player("P1", "Alpha", 4));
		serve("memberportal/external/" + SAVE, form.toString());
		// The search reply lists P1 Alpha, already in the team, and P2 Bravo.
		serve("memberportal/external/" + PERSON_SEARCH, "<message name=\"FoundPersons\" type=\"array\">"
				+ quick("FoundPersons", "P1", "Alpha") + quick("FoundPersons", "P2", "Bravo") + "</message>");
		openForm(form, matchItem("ClubMatch"));
		openTeam(true);
		openSearch();
		((EditText) activity.findViewById(R.id.query)).setText("a");
		activity.findViewById(R.id.search).performClick();
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Bravo"));
		Navajo search = last(PERSON_SEARCH).document;
		// A club searching for its home team sends the HOMECLUB role and the default player type
		// with the query.
		assertEquals("HOMECLUB", search.getProperty("MatchForm/MatchRole").getValue());
		assertEquals("PLAYER_DEFAULT", search.getProperty("MatchForm/TeamPersonSearchType").getValue());
		assertEquals("a", search.getProperty("SearchCriteria/SearchString").getValue());
		// a player already in the team is not offered again
		assertTrue(!texts(activity.findViewById(R.id.list)).contains("Alpha"));

		// Tapping a result adds the person and returns to the setup.
		clickRowWith(activity.findViewById(R.id.list), "Bravo");
		backToSetup();
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Bravo"));
		activity.onBackPressed();
		clickDialog(android.R.id.button1);
		waitFor(() -> last(SAVE) != null);
		Message bravo = person(last(SAVE).document, "P2");
		// A new member is sent with Insert set, no record id property at all and the default
		// player role.
		assertEquals("true", bravo.getProperty("Insert").getValue());
		assertEquals(null, bravo.getProperty("__id"));
		assertEquals("PLAYER_DEFAULT", bravo.getProperty("RoleId").getValue());
	}

	@Test
	public void quickListRefusesPlayerAlreadyInTeam() throws Exception {
		signInClub();
		// The form's quick list for the home team already holds Alpha next to Charlie; the search
		// shows it on opening.
		openForm(new Form().team(true, player("P1", "Alpha", 4)).quick(true, quick("QuickSearchPlayer", "P1", "Alpha"),
				quick("QuickSearchPlayer", "P3", "Charlie")), matchItem("ClubMatch"));
		openTeam(true);
		openSearch();
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Charlie"));
		clickRowWith(activity.findViewById(R.id.list), "Alpha");
		waitFor(() -> shown().contains(activity.getString(R.string.already_added)));
		// Picking Alpha is refused and the search stays open; picking Charlie adds him and
		// returns.
		assertTrue(current(activity) instanceof DWFTeamSetupSearchResultsFragment);
		clickRowWith(activity.findViewById(R.id.list), "Charlie");
		backToSetup();
		// The team then holds Alpha and Charlie.
		assertEquals(2, DWFManager.getTeam(true).size());
	}

	/** The search's reload of the quick lists replaces the form's teams; picks go to the new ones. */
	@Test
	public void pickAfterReloadingQuickListLandsInTheTeam() throws Exception {
		signInClub();
		Form form = new Form().form("HomePlayAuthorizationEnabled", true).team(true, player("P1", "Alpha", 4));
		// The refresh reply is a whole form whose home quick list offers P4 Fresh.
		serve("memberportal/external/matchreport/ProcessRefreshQuickSearch", new Form().form("HomePlayAuthorizationEnabled", true)
				.team(true, player("P1", "Alpha", 4)).quick(true, quick("QuickSearchPlayer", "P4", "Fresh")).toString());
		openForm(form, matchItem("ClubMatch"));
		openTeam(true);
		openSearch();
		clickMenu(R.id.play_authorization);
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Fresh"));
		// The refresh request names the home team.
		assertEquals(String.valueOf(HOME_ID), last("ProcessRefreshQuickSearch").document.getProperty("Input/TeamId").getValue());
		clickRowWith(activity.findViewById(R.id.list), "Fresh");
		backToSetup();
		// Fresh shows in the setup, so the pick was added to the team from the refresh reply.
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Fresh"));
	}

	@Test
	public void switchesBetweenShirtNumbersAndPlayAuthorization() throws Exception {
		signInClub();
		// One player and one staff member, with play authorization enabled for the home team.
		openForm(new Form().form("HomePlayAuthorizationEnabled", true).team(true, player("P1", "Alpha", 4), staff("C1", "Coach", "COACH")), matchItem("ClubMatch"));
		openTeam(true);
		assertTrue(texts(activity.findViewById(R.id.problems)).contains(activity.getString(R.string.play_authorization_applies).toLowerCase()));
		// The menu offers only the mode not in use; shirt numbers are on screen at first, so their
		// item is hidden.
		assertTrue(!menuShows(R.id.shirt_number));
		clickMenu(R.id.play_authorization);
		View alpha = rowWith(activity.findViewById(R.id.list), "Alpha");
		assertEquals(View.VISIBLE, alpha.findViewById(R.id.play_authorization_container).getVisibility());
		// In play authorization mode the row shows its authorization and has no shirt number
		// field.
		assertEquals(null, alpha.findViewById(R.id.shirt_number_edit));
		waitFor(() -> last("member/ProcessQueryPlayAuthorization") != null);
		assertEquals("P1", last("member/ProcessQueryPlayAuthorization").document.getProperty("Input/PersonId").getValue());
		// Only the player P1 is queried, once; the staff member gets no query.
		assertEquals(1, count("member/ProcessQueryPlayAuthorization"));

		clickMenu(R.id.shirt_number);
		// Switching back shows Alpha's shirt number 4 again, and the menu offers play
		// authorization.
		assertEquals("4", ((EditText) rowWith(activity.findViewById(R.id.list), "Alpha").findViewById(R.id.shirt_number_edit)).getText().toString());
		assertTrue(menuShows(R.id.play_authorization));
	}

	/**
	 * Path of the call that rebuilds a team from the presence list.
	 */
	static final String RESYNC = "presence/ProcessChangeMatchReportFromPresenceList";

	@Test
	public void teamPersonReloadsTeamFromPresenceList() throws Exception {
		signInPerson(UNION, "P1");
		// The competition data reply makes the home team the person's own team, which offers the
		// presence reload in the menu.
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(HOME_ID));
		// The reload reply adds P5 Present to Alpha.
		serve("memberportal/external/" + RESYNC, new Form().team(true, player("P1", "Alpha", 4), player("P5", "Present", 8)).toString());
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("TeamMemberMatch"));
		openTeam(true);
		clickMenu(R.id.remove_from_presence);
		clickDialog(android.R.id.button1);
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Present"));
		Navajo resync = last(RESYNC).document;
		assertEquals(String.valueOf(MATCH_ID), resync.getProperty("Input/ActivityId").getValue());
		assertEquals(String.valueOf(HOME_ID), resync.getProperty("Input/TeamId").getValue());
		// The reload names the match as ActivityId and the home team, and asks to block an
		// approved line-up.
		assertEquals("true", resync.getProperty("Input/BlockWhenApproved").getValue());
		// The progress dialog shown during the reload is closed again.
		assertTrue(com.priverix.sportlinked.util.ui.ProgressDialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
				&& !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** A team nobody entered yet is filled from the presence list too, and its progress goes away. */
	@Test
	public void emptyTeamIsFilledFromPresenceList() throws Exception {
		signInPerson(UNION, "P1");
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(HOME_ID));
		// The form opens with no home members; the reload reply brings P5.
		serve("memberportal/external/" + RESYNC, new Form().team(true, player("P5", "Present", 8)).toString());
		openForm(new Form(), matchItem("TeamMemberMatch"));
		openTeam(true);
		clickMenu(R.id.remove_from_presence);
		clickDialog(android.R.id.button1);
		waitFor(() -> texts(activity.findViewById(R.id.list)).contains("Present"));
		waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	/** A reply that is no form leaves the screen usable and says so. */
	@Test
	public void unusableReplyIsReported() throws Exception {
		signInPerson(UNION, "P1");
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(HOME_ID));
		// No reply is registered for the reload here, so the app gets something other than a form.
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("TeamMemberMatch"));
		openTeam(true);
		clickMenu(R.id.remove_from_presence);
		clickDialog(android.R.id.button1);
		waitFor(() -> shown().contains(activity.getString(R.string.unknown_dwf_issue)));
		waitFor(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void officialsGetNoResync() throws Exception {
		signInClub();
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("ClubMatch"));
		openTeam(true);
		// A club official has no presence reload in the menu but can add persons.
		assertTrue(!menuShows(R.id.remove_from_presence));
		assertTrue(menuShows(R.id.add_person));
	}

	/** The pass check works on the team as the last reply left it (here: after saving). */
	@Test
	public void passCheckCoversTeamAsSaved() throws Exception {
		signInClub();
		// The save reply holds P6 Late, who wasn't in the opened team.
		serve("memberportal/external/" + SAVE, new Form().team(true, player("P1", "Alpha", 4), player("P6", "Late", 6)).toString());
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(true);
		select("Alpha");
		clickAction(setup, R.id.captain);
		activity.onBackPressed();
		clickDialog(android.R.id.button1);
		waitFor(() -> shown().contains(activity.getString(R.string.published_success)));
		activity.findViewById(R.id.playerspass_check).performClick();
		waitFor(() -> setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment") != null);
		// Late shows in the pass check, so it works on the team from the save reply.
		waitFor(() -> texts(((android.support.v4.app.DialogFragment) setup.getFragmentManager().findFragmentByTag("PlayersPassDialogFragment")).getView()).contains("Late"));
	}

	/**
	 * Line-up actions (§3): a captain is one selected player; staff cannot be substituted; a member
	 * with match events stays, the others are removed and sent as deletes.
	 */
	@Test
	public void actionsOfferedPerSelectionAndMembersWithEventsStay() throws Exception {
		signInClub();
		// The match event belongs to Alpha, so Alpha can't be removed.
		Form form = new Form().detail("AllowsBasePlayers", true).team(true, player("P1", "Alpha", 4), player("P2", "Bravo", 5), staff("C1", "Coach", "COACH"))
				.events(event("e1", "P1", HOME_ID, 6, 1, 10));
		serve("memberportal/external/" + SAVE, form.toString());
		openForm(form, matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(true);
		select("Coach");
		android.view.Menu actions = actionMode(setup).getMenu();
		// With only the staff member selected, captain and substitute are hidden; tapping Coach
		// again deselects him and ends the action mode.
		assertTrue(!actions.findItem(R.id.captain).isVisible());
		assertTrue(!actions.findItem(R.id.substitute).isVisible());
		select("Coach");
		waitFor(() -> actionMode(setup) == null);

		select("Alpha");
		select("Bravo");
		// With two players selected, captain is hidden.
		assertTrue(!actionMode(setup).getMenu().findItem(R.id.captain).isVisible());
		clickAction(setup, R.id.delete);
		// Deleting both keeps Alpha, reported as one failed delete, and removes Bravo from the
		// list.
		waitFor(() -> shown().contains(activity.getString(R.string.failed_to_delete, "1")));
		assertTrue(texts(activity.findViewById(R.id.list)).contains("Alpha"));
		assertTrue(!texts(activity.findViewById(R.id.list)).contains("Bravo"));

		activity.onBackPressed();
		clickDialog(android.R.id.button1);
		waitFor(() -> last(SAVE) != null);
		Message bravo = person(last(SAVE).document, "P2");
		// The removed member is sent with Delete set and his record id.
		assertEquals("true", bravo.getProperty("Delete").getValue());
		assertEquals("rP2", bravo.getProperty("__id").getValue());
	}

	/** A line-up approved meanwhile by someone else is not saved over: the edits are dropped. */
	@Test
	public void saveOfLineUpApprovedMeanwhileRevertsTheEdits() throws Exception {
		signInClub();
		// The save reply is a ConditionErrors array holding TEAM_ALREADY_APPROVED.
		serve("memberportal/external/" + SAVE, "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ prop("Id", "TEAM_ALREADY_APPROVED") + prop("Description", "Approved") + "</message></message>");
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("ClubMatch"));
		DWFTeamSetupFragment setup = openTeam(true);
		select("Alpha");
		clickAction(setup, R.id.captain);
		activity.onBackPressed();
		clickDialog(android.R.id.button1);
		waitFor(() -> shown().contains(activity.getString(R.string.already_approved)));
		// The form is requested a second time, and the reloaded home team has no captain, so the
		// local captain choice is gone.
		waitFor(() -> count(FORM) == 2 && DWFManager.getMatchForm() != null && DWFManager.getTeam(true).getCaptain() == null);
	}
}
