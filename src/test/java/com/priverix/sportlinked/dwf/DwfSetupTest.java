/*
 * Covers the path from the program list to the form and what the form then shows, the
 * preceding-match notice, the PDF download and the live console activity. Tests serve the replies
 * each step asks for, sign in as a team person, a club or a secretary, and assert on visible text,
 * status labels and requests read back with last(...). The live console tests build
 * DWFLiveActivity with Robolectric from the form fragment's arguments. The last test checks that
 * events the console saves to a per-match file in the app's files directory are offered again when
 * the console is opened anew.
 */
package com.priverix.sportlinked.dwf;

import android.content.Intent;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opening the form, its state, the preceding match, the form as PDF; the live console. */
public class DwfSetupTest extends DwfTestBase {

	@Test
	public void teamPersonOpensFormFromProgramAndSeesItsState() throws Exception {
		// Opening the form from the program takes five replies: program, competition data naming
		// the home team as own team, officials, charge codes and the form itself.
		signInPerson(UNION, "P1");
		serve("memberportal/external/user/ProcessQueryProgram", programMatch("TeamMemberMatch"));
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForUser", ownTeam(HOME_ID));
		serve("memberportal/external/match/ProcessQueryOfficials", "<message name=\"Officials\"><message name=\"OrderedOfficials\" type=\"array\"/></message>");
		serve(CHARGE_CODES, chargeCodes());
		// The form has an empty referee position, P1 in the home team and an approved away
		// captain, which gives the three notices asserted below.
		serve(FORM, new Form().official("SC", "Referee", "", "", true, -1).team(true, player("P1", "Keeper", 1)).form("AwayCaptainApproved", true).toString());
		start();
		clickDrawer(activity.getString(R.string.program));
		waitFor(() -> texts(activity).contains("Away Two"));
		clickRowWith(activity.findViewById(R.id.content_frame), "Away Two");
		waitFor(() -> activity.findViewById(R.id.dwf_button) != null && activity.findViewById(R.id.dwf_button).isShown());
		activity.findViewById(R.id.dwf_button).performClick();
		waitFor(() -> current(activity) instanceof DWFFragment && activity.findViewById(R.id.dwf).isShown());

		// The form request names the match tapped in the program.
		assertEquals(String.valueOf(MATCH_ID), last(FORM).document.getProperty("Input/MatchId").getValue());
		String shown = texts(activity);
		assertTrue(shown, shown.contains(activity.getString(R.string.not_all_required_officials, "referee")));
		assertTrue(shown, shown.contains(activity.getString(R.string.team_not_captain_approved_and_not_locked, "Home One")));
		assertTrue(shown, shown.contains(activity.getString(R.string.team_captain_approved_and_not_locked, "Away Two")));
		// the own (home) team asks to be entered; the away side waits for the official
		assertEquals(activity.getString(R.string.not_yet_entered_action), texts(activity.findViewById(R.id.home_player_setup_status)).trim());
		assertEquals(activity.getString(R.string.not_yet_approved), texts(activity.findViewById(R.id.away_player_setup_status)).trim());
		// with problems the way to the match events stays hidden
		assertEquals(View.GONE, activity.findViewById(R.id.to_match_events).getVisibility());
	}

	/** SearchMatchTest covers the back-office path itself; here an official (club login) sees what is left to do. */
	@Test
	public void officialSeesFormStateAndWhatIsLeftToDo() throws Exception {
		signInClub();
		openForm(new Form().official("SC", "Referee", "O1", "Whistle", true, 5).form("HomeTeamLocked", true).form("HomeCaptainApproved", true)
				.form("AwayCaptainApproved", true), matchItem("ClubMatch"));
		// Waits until charge codes were requested before reading the screen.
		waitFor(() -> last(CHARGE_CODES) != null);
		String shown = texts(activity);
		assertTrue(shown, shown.contains("Whistle"));
		assertTrue(shown, shown.contains(activity.getString(R.string.team_captain_approved_and_locked, "Home One")));
		assertEquals(activity.getString(R.string.approved), texts(activity.findViewById(R.id.home_player_setup_status)).trim());
		// the official still has to lock the away team
		assertEquals(activity.getString(R.string.not_yet_approved_action), texts(activity.findViewById(R.id.away_player_setup_status)).trim());
		assertTrue(shown, shown.contains(activity.getString(R.string.allowed_player_setup_opponent)));
	}

	@Test
	public void precedingMatchWarningLeadsToThatMatch() throws Exception {
		signInClub();
		// A PrecedingMatchId makes the form show a warning; the Info text appears on the preceding
		// match's own screen.
		openForm(new Form().form("PrecedingMatchId", 1234).form("Info", "Same pitch after the juniors"), matchItem("ClubMatch"));
		assertTrue(shown(), shown().contains(activity.getString(R.string.warning_preceding_match)));
		activity.findViewById(R.id.warning).performClick();
		waitFor(() -> current(activity) instanceof DWFPrecedingMatchFragment && activity.findViewById(R.id.info) != null);
		assertTrue(shown(), shown().contains("Same pitch after the juniors"));
		activity.findViewById(R.id.to_preceding_match).performClick();
		waitFor(() -> last("match/ProcessGetMatch") != null);
		// The match request for the preceding match carries its id 1234.
		assertEquals("1234", last("match/ProcessGetMatch").document.getProperty("Match/MatchId").getValue());
	}

	@Test
	public void secretaryDownloadsFormAsPdf() throws Exception {
		signInPerson(UNION, "S1");
		// The report reply holds the bytes of "%PDF-1.4" encoded as base64 in a binary property.
		serve("memberportal/external/matchreport/ProcessGetMatchFormFullReport", "<message name=\"Result\"><property name=\"Data\" type=\"binary\" value=\""
				+ java.util.Base64.getEncoder().encodeToString("%PDF-1.4".getBytes()) + "\"/></message>");
		// Marks external storage as mounted before the download, whose file is read back below.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		openForm(new Form(), matchItem("SecretaryMatch"));
		// For a secretary's match the download item is in the options menu.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.download_pwf).isVisible());
		clickMenu(R.id.download_pwf);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		android.content.Intent pdf = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", pdf.getType());
		// The started intent has type application/pdf, and its data path points to a file holding
		// the decoded reply bytes.
		assertEquals("%PDF-1.4", new String(java.nio.file.Files.readAllBytes(new java.io.File(pdf.getData().getPath()).toPath())));
		assertEquals(String.valueOf(MATCH_ID), last("ProcessGetMatchFormFullReport").document.getProperty("MatchForm/MatchId").getValue());
	}

	/** The live console is union-only: it is started directly, as DWFFragment.startLiveMatch starts it. */
	@Test
	@Config(qualifiers = "w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void liveConsoleShowsEveryControlOnAPhone() throws Exception {
		signInClub();
		// The long home team name tests that the console's controls still fit on a 360 by 640 dp
		// screen.
		DWFFragment form = openForm(new Form().form("HomeTeamName", "Vitesse Rovers A1"), matchItem("ClubMatch"));
		Intent intent = new Intent(activity, DWFLiveActivity.class).putExtra("arguments", form.getArguments());
		DWFLiveActivity live = Robolectric.buildActivity(DWFLiveActivity.class, intent).setup().get();
		waitFor(() -> true);
		int[] at = new int[2];
		live.findViewById(R.id.home).getLocationOnScreen(at);
		// The home view's left edge lies on screen, and the home timeout button's label takes one
		// line.
		assertTrue(at[0] >= 0);
		assertEquals(1, lines(live.getWindow().getDecorView(), R.id.timeout_home));
		// the clock keyboard waits for a tap on the clock, leaving the event buttons free
		assertFalse(live.findViewById(R.id.keyboard).isShown());
		live.findViewById(R.id.action_9).getLocationOnScreen(at);
		// The bottom edge of the action_9 button lies within the window height.
		assertTrue(at[1] + live.findViewById(R.id.action_9).getHeight() <= live.getWindow().getDecorView().getHeight());
		live.findViewById(R.id.clock_minutes).performClick();
		// Tapping the clock minutes shows the keyboard.
		assertTrue(live.findViewById(R.id.keyboard).isShown());
	}

	/** The console keeps its events on the device and offers them when it is opened again. */
	@Test
	public void eventsSavedOnTheLiveConsoleAreOfferedAgainOnReopening() throws Exception {
		signInClub();
		// a yellow card the server stored for Bakker without a team and without a charge code
		DWFFragment form = openForm(new Form().team(true, player("101", "Bakker", 7)).events(event("e1", "101", -1, 4, 11, 10)), matchItem("ClubMatch"));
		Intent intent = new Intent(activity, DWFLiveActivity.class).putExtra("arguments", form.getArguments());
		DWFLiveActivity live = Robolectric.buildActivity(DWFLiveActivity.class, intent).setup().get();
		// Waits until the console allows saving before adding the timeout, which is saved to the
		// file checked next.
		waitFor(live::isSaveEnabled);
		live.findViewById(R.id.timeout_home).performClick();
		// The console saves to a file named after the match id in the app's files directory.
		java.io.File saved = new java.io.File(live.getFilesDir(), MATCH_ID + "-events.save");
		waitFor(() -> saved.length() > 0);

		// A second activity built from the same intent finds the file and asks whether to load it;
		// button1 accepts.
		DWFLiveActivity again = Robolectric.buildActivity(DWFLiveActivity.class, intent).setup().get();
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains(again.getString(R.string.load_dwf_from_local_message)));
		clickDialog(android.R.id.button1);
		waitFor(again::isSaveEnabled);
		// the yellow card and the timeout are listed again
		assertEquals(2, ((android.support.v7.widget.RecyclerView) again.findViewById(R.id.match_events_list)).getAdapter().getItemCount());

		// a save file cut short leaves the events as they were
		String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()));
		// Dropping the last 20 characters leaves JSON that can't be parsed, so the third console
		// must fall back to the events it already had.
		java.nio.file.Files.write(saved.toPath(), json.substring(0, json.length() - 20).getBytes());
		DWFLiveActivity third = Robolectric.buildActivity(DWFLiveActivity.class, intent).setup().get();
		waitFor(() -> texts(dialog().getWindow().getDecorView()).contains(third.getString(R.string.load_dwf_from_local_message)));
		clickDialog(android.R.id.button1);
		waitFor(third::isSaveEnabled);
		assertEquals(2, ((android.support.v7.widget.RecyclerView) third.findViewById(R.id.match_events_list)).getAdapter().getItemCount());
	}
}
