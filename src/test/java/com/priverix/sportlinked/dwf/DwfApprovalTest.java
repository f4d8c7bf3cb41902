/*
 * Drives the digital match form through approval of a team's line-up: a team person approves as
 * captain, and a club official locks it. Each goes through a confirm dialog and a request to the
 * stub server, and the test inspects the stored request document. The server's reply is either a
 * form document with the approval flags set, which brings back the form overview, or
 * ConditionErrors. When all the errors are warnings (ids here start with WARNING_), the user may
 * go on, and the same request is sent again with OverrideWarnings true. Form builds the served
 * form, openForm and openTeam navigate to the team setup screen, and waitFor holds each step until
 * requests and fragment changes end.
 */
package com.priverix.sportlinked.dwf;

import android.view.View;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The captain approves the line-up, the official approves (locks) it; the warning flow. */
public class DwfApprovalTest extends DwfTestBase {

	/**
	 * Served under the memberportal/external/ prefix but looked up by last and count under this
	 * short path.
	 */
	static final String CAPTAIN = "matchreport/ProcessUpdateCaptainApproval";
	static final String LOCK = "matchreport/ProcessUpdateTeamLocked";

	/**
	 * Takes id and description pairs, so ("A", "x", "B", "y") gives two array elements; an odd
	 * count throws ArrayIndexOutOfBoundsException at the last id.
	 */
	static String errors(String... idsAndTexts) {
		StringBuilder b = new StringBuilder("<message name=\"ConditionErrors\" type=\"array\">");
		for (int i = 0; i < idsAndTexts.length; i += 2) {
			b.append("<message name=\"ConditionErrors\" type=\"array_element\">").append(prop("Id", idsAndTexts[i]))
					.append(prop("Description", idsAndTexts[i + 1])).append("</message>");
		}
		return b.append("</message>").toString();
	}

	/** The value of the (last) property of that name anywhere in the request, e.g. in the second Input. */
	static String sent(Navajo request, String name) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		request.write(out);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"" + name + "\" [^>]*value=\"([^\"]*)\"").matcher(out.toString("UTF-8"));
		String value = null;
		while (m.find()) {
			value = m.group(1);
		}
		return value;
	}

	DWFTeamSetupFragment openTeam(boolean home) {
		// Clicking the team container opens the setup fragment; waiting for isResumed keeps the
		// test from acting on a fragment still being added.
		activity.findViewById(home ? R.id.home_team_container : R.id.away_team_container).performClick();
		waitFor(() -> current(activity) instanceof DWFTeamSetupFragment && ((DWFTeamSetupFragment) current(activity)).isResumed());
		return (DWFTeamSetupFragment) current(activity);
	}

	/**
	 * Signs P1 in with the home team as own team, opens the form as a TeamMemberMatch item, then
	 * opens the home team.
	 */
	void teamPersonOpensOwnTeam(Form form) throws Exception {
		signInPerson(UNION, "P1");
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(HOME_ID));
		openForm(form, matchItem("TeamMemberMatch"));
		openTeam(true);
	}

	static Form lineUp() {
		// Home line-up of two persons, P1 and P2; the tests find P2's row by the name Bravo.
		return new Form().team(true, person("P1", "Alpha", "PLAYER_DEFAULT", "", 4, false, true), player("P2", "Bravo", 5));
	}

	@Test
	public void captainApprovesTheLineUp() throws Exception {
		// The server answers with the form flagged HomeCaptainApproved, which the client takes as
		// success.
		serve("memberportal/external/" + CAPTAIN, lineUp().form("HomeCaptainApproved", true).toString());
		teamPersonOpensOwnTeam(lineUp());
		waitFor(() -> activity.findViewById(R.id.captain_approve).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.official_approve).getVisibility());
		activity.findViewById(R.id.captain_approve).performClick();
		assertTrue(texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.captain_approve_are_you_sure_message)));
		// Confirms the are-you-sure dialog, which sends the approval.
		clickDialog(android.R.id.button1);
		waitFor(() -> current(activity) instanceof DWFFragment && ((DWFFragment) current(activity)).isResumed());
		Navajo sent = last(CAPTAIN).document;
		assertEquals(String.valueOf(HOME_ID), sent.getProperty("MatchForm/TeamId").getValue());
		assertEquals("HomeTeam-mongo", sent.getProperty("MatchForm/MongoId").getValue());
		assertEquals("true", sent.getProperty("CaptainApproval/MatchForm/HomeCaptainApproved").getValue());
		assertEquals(String.valueOf(HOME_ID), sent.getProperty("CaptainApproval/MatchDetails/SelectedTeamId").getValue());
		// A first attempt never overrides warnings.
		assertEquals("false", sent.getProperty("Input/OverrideWarnings").getValue());
		// Both persons of the line-up are sent with the approval.
		assertEquals(2, sent.getMessage("MatchPersons").getArraySize());
		waitFor(() -> shown().contains(activity.getString(R.string.team_captain_approved_and_not_locked, "Home One")));
	}

	/** Warnings only: the captain may go on, which sends the approval again overriding them. */
	@Test
	public void captainAcceptsWarningsAndApprovesAgain() throws Exception {
		// A warning-only answer leads to the dialog that offers to go on.
		serve("memberportal/external/" + CAPTAIN, errors("WARNING_NO_PASS", "Bravo has no pass"));
		teamPersonOpensOwnTeam(lineUp());
		waitFor(() -> activity.findViewById(R.id.captain_approve).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.captain_approve).performClick();
		clickDialog(android.R.id.button1);
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Bravo has no pass"));
		// the form was reloaded so the screen shows the server's state again
		assertEquals(2, count(FORM));
		// After the refused attempt the local captain flag stays unset.
		assertTrue(!DWFManager.isHomeCaptainApproved());

		serve("memberportal/external/" + CAPTAIN, lineUp().form("HomeCaptainApproved", true).toString());
		// button2 on the warnings dialog goes on anyway; the reply now served is a success.
		clickDialog(android.R.id.button2);
		waitFor(() -> count(CAPTAIN) == 2);
		assertEquals("true", last(CAPTAIN).document.getProperty("Input/OverrideWarnings").getValue());
		waitFor(() -> current(activity) instanceof DWFFragment);
	}

	/** An error that is not a warning can only be read; nothing is sent again. */
	@Test
	public void refusedApprovalOffersNoOverride() throws Exception {
		serve("memberportal/external/" + CAPTAIN, errors("WARNING_NO_PASS", "Bravo has no pass", "TOO_LATE", "Too late to approve"));
		teamPersonOpensOwnTeam(lineUp());
		waitFor(() -> activity.findViewById(R.id.captain_approve).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.captain_approve).performClick();
		clickDialog(android.R.id.button1);
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Too late to approve"));
		// A non-warning error among the errors hides the override button, and the user stays on
		// the team setup screen.
		assertEquals(View.GONE, dialog().findViewById(android.R.id.button2).getVisibility());
		assertTrue(current(activity) instanceof DWFTeamSetupFragment);
	}

	/** Once the captain approved, the team person's line-up is read-only; the official's is not. */
	@Test
	public void approvedLineUpIsReadOnlyForTeamPerson() throws Exception {
		teamPersonOpensOwnTeam(lineUp().form("HomeCaptainApproved", true));
		waitFor(() -> shown().contains(activity.getString(R.string.captain_approved)));
		// With the captain's approval, the menu actions for adding and removing persons are hidden
		// and shirt numbers can't be edited.
		assertTrue(!menuShows(R.id.add_person));
		assertTrue(!menuShows(R.id.remove_from_presence));
		assertTrue(!rowWith(activity.findViewById(R.id.list), "Bravo").findViewById(R.id.shirt_number_edit).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.captain_approve).getVisibility());
	}

	@Test
	public void officialLocksTheLineUp() throws Exception {
		// Signs in a club login, which approves as the official.
		signInClub();
		serve("memberportal/external/" + LOCK, lineUp().form("HomeCaptainApproved", true).form("HomeTeamLocked", true).toString());
		openForm(lineUp().form("HomeCaptainApproved", true), matchItem("ClubMatch"));
		// Captain-approved but not locked shows the not-yet-approved action on the overview.
		assertEquals(activity.getString(R.string.not_yet_approved_action), texts(activity.findViewById(R.id.home_player_setup_status)).trim());
		openTeam(true);
		waitFor(() -> activity.findViewById(R.id.official_approve).getVisibility() == View.VISIBLE);
		// The official gets only the lock button, never the captain's.
		assertEquals(View.GONE, activity.findViewById(R.id.captain_approve).getVisibility());
		activity.findViewById(R.id.official_approve).performClick();
		waitFor(() -> current(activity) instanceof DWFFragment && ((DWFFragment) current(activity)).isResumed());
		Navajo sent = last(LOCK).document;
		assertEquals(String.valueOf(MATCH_ID), sent.getProperty("MatchForm/MatchId").getValue());
		assertEquals(String.valueOf(HOME_ID), sent.getProperty("MatchForm/TeamId").getValue());
		assertEquals("HomeTeam-mongo", sent.getProperty("MatchForm/MongoId").getValue());
		assertEquals(String.valueOf(HOME_ID), sent.getProperty("MatchDetails/SelectedTeamId").getValue());
		// passes nobody checked count as present
		assertEquals("1", sent.getMessage("MatchPersons").getMessage(1).getProperty("HasPlayersPass").getValue());
		waitFor(() -> activity.getString(R.string.approved).equals(texts(activity.findViewById(R.id.home_player_setup_status)).trim()));
	}

	@Test
	public void officialAcceptsWarningsAndLocksAgain() throws Exception {
		signInClub();
		serve("memberportal/external/" + LOCK, errors("WARNING_AGE", "Bravo is too old"));
		openForm(lineUp(), matchItem("ClubMatch"));
		openTeam(true);
		waitFor(() -> activity.findViewById(R.id.official_approve).getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.official_approve).performClick();
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains("Bravo is too old"));
		// OverrideWarnings is read with sent, which finds it wherever it sits in the lock request.
		assertEquals("false", sent(last(LOCK).document, "OverrideWarnings"));
		serve("memberportal/external/" + LOCK, lineUp().form("HomeTeamLocked", true).toString());
		clickDialog(android.R.id.button2);
		waitFor(() -> count(LOCK) == 2);
		assertEquals("true", sent(last(LOCK).document, "OverrideWarnings"));
		waitFor(() -> current(activity) instanceof DWFFragment);
	}

	/** A locked line-up the official changes is approved again on leaving, not just saved. */
	@Test
	public void changedLockedLineUpIsLockedAgainOnLeaving() throws Exception {
		signInClub();
		// The served form is already locked, and the lock reply keeps it locked.
		serve("memberportal/external/" + LOCK, lineUp().form("HomeTeamLocked", true).toString());
		openForm(lineUp().form("HomeTeamLocked", true), matchItem("ClubMatch"));
		openTeam(true);
		android.widget.EditText shirt = rowWith(activity.findViewById(R.id.list), "Bravo").findViewById(R.id.shirt_number_edit);
		shirt.requestFocus();
		shirt.setText("12");
		// IME_ACTION_DONE commits the typed shirt number as the done key would.
		shirt.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		activity.onBackPressed();
		// Leaving the changed locked line-up asks first; confirming sends the lock request instead
		// of a plain save.
		clickDialog(android.R.id.button1);
		waitFor(() -> last(LOCK) != null);
		assertNull(last("matchreport/ProcessUpdateMatchPersons"));
		// The lock request carries the edited shirt number for the second person.
		assertEquals("12", last(LOCK).document.getMessage("MatchPersons").getMessage(1).getProperty("ShirtNumber").getValue());
	}
}
