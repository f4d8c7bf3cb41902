/*
 * Checks rules the form applies on its own: line-up problems listed in the team setup, who may
 * open which line-up, when officials may be changed, and that a reply for another match is
 * refused. Most tests build a Form with chosen details, form flags and members, open it signed in
 * as a club or a person, and read the text shown. problems() opens the home team setup and returns
 * the text of its problems list. assertShows formats a string resource with the expected arguments
 * and looks for the result in that text.
 */
package com.priverix.sportlinked.dwf;

import android.view.View;

import com.priverix.sportlinked.R;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The rules behind the form's opening, team setup and approval (DwfSetupTest, DwfTeamSetupTest,
 * DwfApprovalTest) this build reaches: the team composition checks of the line-up,
 * who may open a line-up, and the date window for changing officials.
 */
public class DwfRulesTest extends DwfTestBase {

	/**
	 * Signs in as a club, opens the form and taps the home team; the wait for a resumed setup
	 * fragment lets the problems list be filled before its text is read.
	 */
	private String problems(Form form) throws Exception {
		signInClub();
		openForm(form, matchItem("ClubMatch"));
		activity.findViewById(R.id.home_team_container).performClick();
		waitFor(() -> current(activity) instanceof DWFTeamSetupFragment && ((DWFTeamSetupFragment) current(activity)).isResumed());
		return texts(activity.findViewById(R.id.problems));
	}

	/**
	 * The arguments are passed straight to getString, so they must match the app's own format
	 * arguments in number and order; the failure message shows the expected text next to what was
	 * shown.
	 */
	private void assertShows(String shown, int id, Object... args) {
		String text = activity.getString(id, args);
		assertTrue(text + " not in " + shown, shown.contains(text));
	}

	@Test
	public void tooFewPlayersAndStartersMissingCaptainShirtNumbersDuplicatesAndStaffFunctions() throws Exception {
		// Worked numbers: four players against a minimum of 5; only P1 starts, so 1 starter
		// against 3, and none is captain. Shirt numbers 7, 7, 0 and 120 give one missing number
		// (the 0), 7 as a duplicate and 120 above 99. C1 listed as both COACH and ASSCOACH counts
		// as one member with several functions.
		String shown = problems(new Form().detail("AllowsBasePlayers", true).detail("MinPlayerCount", 5).detail("MinBasePlayerCount", 3)
				.detail("MandatoryShirtNumbers", true).team(true, person("P1", "Alpha", "PLAYER_DEFAULT", "", 7, true, false),
						player("P2", "Bravo", 7), player("P3", "Charlie", 0), player("P4", "Delta", 120),
						staff("C1", "Coach", "COACH"), staff("C1", "Coach", "ASSCOACH")));
		assertShows(shown, R.string.too_few_players, "4", "5");
		assertShows(shown, R.string.too_few_base_players, "1", "3");
		assertShows(shown, R.string.no_captain_in_base);
		assertShows(shown, R.string.missing_shirt_numbers, 1);
		assertShows(shown, R.string.double_shirt_numbers, "7");
		assertShows(shown, R.string.too_high_shirt_numbers, "99", "120");
		assertShows(shown, R.string.members_with_multiple_staff_functions, "1");
		waitFor(() -> true);
		// With problems listed, the approve button stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.official_approve).getVisibility());
	}

	@Test
	public void tooManyPlayersStartersAndSubstitutes() throws Exception {
		// Five players against a maximum of 3, and two starters (P1 and P2) against 1. The
		// expected substitute limit of 2 equals MaxPlayerCount 3 minus MaxBasePlayerCount 1, with
		// 3 non-starters against it.
		String shown = problems(new Form().detail("AllowsBasePlayers", true).detail("MaxPlayerCount", 3).detail("MaxBasePlayerCount", 1)
				.team(true, person("P1", "Alpha", "PLAYER_DEFAULT", "", 1, true, true), person("P2", "Bravo", "PLAYER_DEFAULT", "", 2, true, false),
						player("P3", "Charlie", 3), player("P4", "Delta", 4), player("P5", "Echo", 5)));
		assertShows(shown, R.string.too_many_players, "5", "3");
		assertShows(shown, R.string.too_many_base_players, "2", "1");
		assertShows(shown, R.string.too_many_subs, "3", "2");
		// P1 is both starter and captain here, so no missing-captain note.
		assertTrue(shown, !shown.contains(activity.getString(R.string.no_captain_in_base)));
	}

	/** Without mandatory shirt numbers a missing one is no problem; unset numbers are never duplicates. */
	@Test
	public void completeLineUpShowsItsSizeNotesAndTheApproveButton() throws Exception {
		// Both players have shirt number -1 and shirt numbers aren't mandatory, so the list holds
		// no problems, only the size and the trainer-licence note.
		String shown = problems(new Form().form("HomeTrainerLicenseMandatory", true)
				.team(true, player("P1", "Alpha", -1), player("P2", "Bravo", -1), staff("C1", "Coach", "COACH")));
		assertShows(shown, R.string.correct_player_setup_players, "2");
		// The licence note appears in lower case within the list text.
		assertTrue(shown, shown.contains(activity.getString(R.string.trainer_license_mandatory).toLowerCase()));
		waitFor(() -> activity.findViewById(R.id.official_approve).getVisibility() == View.VISIBLE);
	}

	/** A person with no team in the match and no official role may not open its line-ups. */
	@Test
	public void outsiderMayNotOpenLineUps() throws Exception {
		// P9 is neither in the home team nor listed as an official.
		signInPerson(UNION, "P9");
		openForm(new Form().team(true, player("P1", "Alpha", 4)), matchItem("TeamMemberMatch"));
		waitFor(() -> true);
		activity.findViewById(R.id.home_team_container).performClick();
		waitFor(() -> shown().contains(activity.getString(R.string.view_not_allowed)));
		assertTrue(current(activity) instanceof DWFFragment);
		// The opponent note is absent, since this person has no rights over either line-up.
		assertTrue(shown(), !shown().contains(activity.getString(R.string.allowed_player_setup_opponent)));
	}

	/** A person listed as one of the match's officials counts as an official of the form. */
	@Test
	public void personListedAsOfficialOpensBothLineUps() throws Exception {
		signInPerson(UNION, "O7");
		// The away captain has approved, so the away status asks the official to act.
		openForm(new Form().official("SC", "Referee", "O7", "Whistle", true, 7).form("AwayCaptainApproved", true), matchItem("TeamMemberMatch"));
		waitFor(() -> true);
		assertTrue(shown(), shown().contains(activity.getString(R.string.allowed_player_setup_opponent)));
		assertEquals(activity.getString(R.string.not_yet_approved_action), texts(activity.findViewById(R.id.away_player_setup_status)).trim());
		activity.findViewById(R.id.away_team_container).performClick();
		waitFor(() -> current(activity) instanceof DWFTeamSetupFragment);
	}

	/** Officials can be changed from the match day on (server time), not before. */
	@Test
	public void officialsCannotBeChangedBeforeMatchDay() throws Exception {
		signInClub();
		// ServerTime lies three days back (3 × 24 × 3600 × 1000 = 259,200,000 ms), before the
		// match day, so tapping the empty referee position is refused and the form stays open.
		openForm(new Form().official("SC", "Referee", "", "", true, -1).form("ServerTime", System.currentTimeMillis() - 3L * 24 * 3600 * 1000),
				matchItem("ClubMatch"));
		clickRowWith(activity.findViewById(R.id.officials), "referee");
		waitFor(() -> shown().contains(activity.getString(R.string.official_change_not_allowed)));
		assertTrue(current(activity) instanceof DWFFragment);
	}

	/** A reply for another match is not taken as this match's form. */
	@Test
	public void formOfAnotherMatchIsRefused() throws Exception {
		signInClub();
		// The form reply carries MatchId 999, which differs from MATCH_ID.
		serve(FORM, new Form().form("MatchId", 999).toString());
		start();
		// The fragment is built by hand: the manager gets the match and the fragment gets the same
		// match's bundle as arguments, so it loads the reply served above.
		DWFManager.setMatch(matchItem("ClubMatch"));
		android.os.Bundle args = matchItem("ClubMatch").asBundle();
		DWFFragment form = new DWFFragment();
		form.setArguments(args);
		activity.openFragment(form);
		waitFor(() -> shown().contains(activity.getString(R.string.unknown_dwf_issue)));
		assertEquals(View.GONE, activity.findViewById(R.id.dwf).getVisibility());
		// Besides the message and the hidden form view, the manager marks the form as not correct.
		assertTrue(!DWFManager.isCorrect());
	}
}
