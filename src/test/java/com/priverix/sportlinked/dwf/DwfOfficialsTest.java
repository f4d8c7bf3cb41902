/*
 * Drives the match form's officials list through a club or team-person sign-in, scripted server
 * replies and simulated taps, then checks both the requests the app sent and what the screen shows
 * afterwards. A test registers replies with serve, opens the form with openForm and taps an
 * official row, then works through the search screen or the cancel and replace dialogs. The search
 * helper waits for the results fragment before it types. Sent requests are read back through
 * last(...) as Navajo documents and compared property by property, using the service paths held in
 * the three constants.
 */
package com.priverix.sportlinked.dwf;

import android.widget.EditText;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Assigning, replacing, cancelling and deleting the match's officials. */
public class DwfOfficialsTest extends DwfTestBase {

	/**
	 * Service paths of the official search, insert and delete calls: serve registers them with the
	 * memberportal/external/ prefix, while last looks them up without it.
	 */
	private static final String SEARCH = "matchreport/ProcessSearchMatchOfficial";
	private static final String INSERT = "matchreport/ProcessInsertMatchOfficial";
	private static final String DELETE = "matchreport/ProcessDeleteMatchOfficial";

	/**
	 * Builds an Officials array reply from arguments taken three at a time: person id, last name
	 * and official id. Initials, first name, infix and sex are fixed, so results("O7", "Whistle",
	 * "7") gives one element with PersonId O7, LastName Whistle and OfficialId 7; an argument
	 * count that isn't a multiple of three throws ArrayIndexOutOfBoundsException.
	 */
	private static String results(String... idsAndNames) {
		StringBuilder b = new StringBuilder("<message name=\"Officials\" type=\"array\">");
		for (int i = 0; i < idsAndNames.length; i += 3) {
			b.append("<message name=\"Officials\" type=\"array_element\">").append(prop("PersonId", idsAndNames[i]))
					.append(prop("Initials", "B.")).append(prop("FirstName", "")).append(prop("Infix", "")).append(prop("LastName", idsAndNames[i + 1]))
					.append(prop("Sex", 1)).append(prop("OfficialId", idsAndNames[i + 2])).append("</message>");
		}
		// Closes the outer array opened by the builder's first append.
		return b.append("</message>").toString();
	}

	/**
	 * Tapping an official row opens the results fragment later, so this waits for that fragment
	 * and its query field before typing the query and pressing search.
	 */
	private void search(String query) {
		waitFor(() -> current(activity) instanceof DWFOfficialSetupSearchResultsFragment && activity.findViewById(R.id.query) != null);
		((EditText) activity.findViewById(R.id.query)).setText(query);
		activity.findViewById(R.id.search).performClick();
	}

	@Test
	public void officialAssignsRefereeToEmptyPosition() throws Exception {
		signInClub();
		// The insert reply is the form with the referee position filled by O7 and official id 7,
		// which is what the list shows once the insert returns.
		serve("memberportal/external/" + SEARCH, results("O7", "Whistle", "7"));
		serve("memberportal/external/" + INSERT, new Form().official("SC", "Referee", "O7", "Whistle", true, 7).toString());
		// The form starts with an empty referee position: no person, no name and official id -1.
		openForm(new Form().official("SC", "Referee", "", "", true, -1), matchItem("ClubMatch"));
		// The empty position is found by its "referee" text.
		clickRowWith(activity.findViewById(R.id.officials), "referee");
		search("whistle");
		waitFor(() -> shown().contains("Whistle"));
		// The search carries the type of the tapped position and the query exactly as typed, in
		// lower case.
		assertEquals("SC", last(SEARCH).document.getProperty("SearchCriteria/OfficialType").getValue());
		assertEquals("whistle", last(SEARCH).document.getProperty("SearchCriteria/SearchString").getValue());

		clickRowWith(activity.findViewById(R.id.list), "Whistle");
		// button1 is the dialog's positive button, which confirms the picked official.
		clickDialog(android.R.id.button1);
		waitFor(() -> current(activity) instanceof DWFFragment && activity.findViewById(R.id.officials) != null);
		Navajo insert = last(INSERT).document;
		// The insert names the match, the picked person, position 1 and the type SC of the tapped
		// position.
		assertEquals(String.valueOf(MATCH_ID), insert.getProperty("MatchForm/MatchId").getValue());
		assertEquals("O7", insert.getProperty("NewMatchOfficial/PersonId").getValue());
		assertEquals("1", insert.getProperty("NewMatchOfficial/OfficialPosition").getValue());
		assertEquals("SC", insert.getProperty("NewMatchOfficial/OfficialType").getValue());
		waitFor(() -> texts(activity.findViewById(R.id.officials)).contains("Whistle"));
		// After the insert reply, the notice about a missing referee is no longer shown.
		assertFalse(shown(), shown().contains(activity.getString(R.string.not_all_required_officials, "referee")));
	}

	/** A search result listed twice keeps the entry with a union official id (§3 search). */
	@Test
	public void searchDropsClubEntryOfPersonAlsoListedAsUnionOfficial() throws Exception {
		signInClub();
		// O7 is listed twice, once with official id -1 and once with 7, and O8 once with -1; the
		// expected two rows are O7's union entry and Flag.
		serve("memberportal/external/" + SEARCH, results("O7", "Whistle", "-1", "O7", "Whistle", "7", "O8", "Flag", "-1"));
		openForm(new Form().official("SC", "Referee", "", "", true, -1), matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "referee");
		search("w");
		waitFor(() -> shown().contains("Flag"));
		DWFOfficialSetupSearchResultsFragment fragment = (DWFOfficialSetupSearchResultsFragment) current(activity);
		// two results plus the row that searches further
		assertEquals(2, ((android.support.v7.widget.RecyclerView) activity.findViewById(R.id.list)).getAdapter().getItemCount() - (fragment.isMoreEnabled() ? 1 : 0));
	}

	@Test
	public void searchWithTwoWordsIsRefusedBeforeSending() throws Exception {
		signInClub();
		openForm(new Form().official("SC", "Referee", "", "", true, -1), matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "referee");
		// "van dijk" holds a space and so two search terms.
		search("van dijk");
		waitFor(() -> shown().contains(activity.getString(R.string.search_with_multiple_terms)));
		// The refusal happens before any request, so no search was recorded at all.
		assertNull(last(SEARCH));
	}

	@Test
	public void unionOfficialIsCancelledWithAReason() throws Exception {
		signInClub();
		// The delete reply is the form with the referee position emptied again.
		serve("memberportal/external/" + DELETE, new Form().official("SC", "Referee", "", "", true, -1).toString());
		// Official id 7 marks Whistle as a union official, which is offered cancelling with a
		// reason.
		openForm(new Form().official("SC", "Referee", "O7", "Whistle", true, 7), matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "Whistle");
		// neutral button: cancel without replacing, then the reason
		clickDialog(android.R.id.button3);
		android.widget.ListView reasons = ((android.support.v7.app.AlertDialog) dialog()).getListView();
		// The reason list's second entry (index 1) is the dropout reason, and picking it sends the
		// delete.
		assertEquals(activity.getString(R.string.official_dropout), texts(reasons.getChildAt(1)).trim());
		reasons.performItemClick(reasons.getChildAt(1), 1, 1);
		waitFor(() -> last(DELETE) != null);
		Navajo delete = last(DELETE).document;
		// The delete carries status DROPOUT together with the record id and match id of the
		// official being cancelled.
		assertEquals("DROPOUT", delete.getProperty("MatchOfficial/Status").getValue());
		assertEquals("oSC", delete.getProperty("MatchOfficial/__id").getValue());
		assertEquals(String.valueOf(MATCH_ID), delete.getProperty("MatchOfficial/MatchId").getValue());
		// The list is rebuilt from the delete reply, so Whistle disappears and the form stays
		// open.
		waitFor(() -> !texts(activity.findViewById(R.id.officials)).contains("Whistle"));
		assertTrue(current(activity) instanceof DWFFragment);
	}

	@Test
	public void clubOfficialIsDeletedAndReplaced() throws Exception {
		signInClub();
		serve("memberportal/external/" + DELETE, new Form().official("SC", "Referee", "", "", true, -1).toString());
		// Official id -1 marks Parent as a club official, for whom the dialog offers deleting and
		// replacing.
		openForm(new Form().official("SC", "Referee", "O9", "Parent", true, -1), matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "Parent");
		assertTrue(texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.delete_and_replace_official)));
		clickDialog(android.R.id.button1);
		waitFor(() -> current(activity) instanceof DWFOfficialSetupSearchResultsFragment);
		// Confirming sends the delete with status SCHEDULED and moves on to the search for a
		// replacement.
		assertEquals("SCHEDULED", last(DELETE).document.getProperty("MatchOfficial/Status").getValue());
	}

	@Test
	public void refusedCancelKeepsOfficialAndItsStatus() throws Exception {
		signInClub();
		// The delete reply is a ConditionErrors array holding OFFICIAL_LOCKED instead of a form.
		serve("memberportal/external/" + DELETE, "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ prop("Id", "OFFICIAL_LOCKED") + prop("Description", "Official is locked") + "</message></message>");
		openForm(new Form().official("SC", "Referee", "O7", "Whistle", true, 7), matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "Whistle");
		clickDialog(android.R.id.button3);
		android.widget.ListView reasons = ((android.support.v7.app.AlertDialog) dialog()).getListView();
		// Picks the first reason in the list.
		reasons.performItemClick(reasons.getChildAt(0), 0, 0);
		waitFor(() -> last(DELETE) != null);
		// After the refusal the manager's first official still has status SCHEDULED and stays in
		// the list.
		waitFor(() -> "SCHEDULED".equals(DWFManager.getOfficials().get(0).getStatus()));
		assertTrue(texts(activity.findViewById(R.id.officials)).contains("Whistle"));
	}

	/** A team person may only change the officials their own side is responsible for. */
	@Test
	public void teamPersonMayNotChangeOfficialOfTheOtherSide() throws Exception {
		signInPerson(UNION, "P1");
		// The competition data reply names the away team as the signed-in person's own team.
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(AWAY_ID));
		openForm(new Form().official("SC", "Referee", "O7", "Whistle", true, 7).team(false, player("P1", "Keeper", 1)), matchItem("TeamMemberMatch"));
		// Waits until the form's away team holds its one player, so the tap comes after the form
		// has loaded.
		waitFor(() -> DWFManager.getTeam(false).size() == 1);
		clickRowWith(activity.findViewById(R.id.officials), "Whistle");
		// The refusal message is the away side's variant.
		waitFor(() -> shown().contains(activity.getString(R.string.official_change_not_allowed_for_away)));
	}
}
