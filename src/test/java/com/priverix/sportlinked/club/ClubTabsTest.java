/*
 * Opens club C1's page with every tab service answered and drives its program, statistics and
 * teams tabs. Each test gets the tab fragment by class, waits for its content to fill, narrows it
 * with the sport spinner and follows a row to the screen it opens. Expected texts are every view's
 * string with a newline after each, so row order, grouping and formatting are all checked exactly.
 */
package com.priverix.sportlinked.club;

import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.program.MatchDetailsFragment;
import com.priverix.sportlinked.team.TeamFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The club page's program, statistics and teams tabs. */
public class ClubTabsTest extends ClubTestBase {

	/** The list's row that shows this text. */
	static View row(RecyclerView list, String text) {
		// Only the children currently laid out are searched. A row outside the laid-out range
		// would not be found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists the whole list's text, so a missing or renamed row is easy to
		// see.
		throw new AssertionError(text + " not in " + texts(list));
	}

	@Test
	public void programTabFiltersBySportAndOpensAMatch() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubProgramFragment program = tab(openClub(activity), ClubProgramFragment.class);
		RecyclerView list = (RecyclerView) program.getView().findViewById(R.id.list);
		// Club dinner is the last entry of the program, so its presence means the list is
		// complete.
		waitFor(() -> texts(list).contains("Club dinner"));
		// Matches and events are grouped under Dutch day headings, each row showing its time and
		// then its two teams or its name and place.
		assertEquals(activity.getString(R.string.full_program) + "\nzaterdag 2 maart\n14:30\nVV Example 1\nFC Other 1\nzondag 3 maart\n14:30\nSV Guest Zaal 2\n"
				+ "VV Example Zaal 1\nmaandag 4 maart\n19:00\nClub dinner\nClubhouse\n", texts(list));

		AppCompatSpinner sports = (AppCompatSpinner) list.findViewById(R.id.sports);
		// Position 2 of the sports spinner is Zaalvoetbal, as the header in the next check shows;
		// after the filter only that sport's match is left.
		sports.setSelection(2);
		waitFor(() -> !texts(list).contains("Club dinner"));
		assertEquals("Zaalvoetbal\nzondag 3 maart\n14:30\nSV Guest Zaal 2\nVV Example Zaal 1\n", texts(list));

		// Served before the click so the match details screen has answers when it opens.
		serveMatchDetails();
		row(list, "SV Guest Zaal 2").performClick();
		MatchDetailsFragment details = waitForScreen(activity, MatchDetailsFragment.class);
		// The arguments carry match id 6, the Zaalvoetbal match of the served program.
		assertEquals(6, ((ProgramItemMatch) ProgramItemMatch.fromBundle(details.getArguments())).getMatchId());
		// The club plays away in this match.
		assertFalse(details.getArguments().getBoolean("highlightHome"));
		assertTrue(details.getArguments().getBoolean("highlightAway"));

		// Back on the club page, its tabs show again.
		activity.onBackPressed();
		ClubFragment page = waitForScreen(activity, ClubFragment.class);
		RecyclerView again = (RecyclerView) tab(page, ClubProgramFragment.class).getView().findViewById(R.id.list);
		// The tab's list is rebuilt after coming back, so its rows are awaited again.
		waitFor(() -> texts(again).contains("SV Guest Zaal 2"));
		assertEquals("VV Example", ((TextView) page.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void statisticsTabPerSportSinceADateAndOpponentPages() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubWinStatisticsFragment statistics = tab(openClub(activity), ClubWinStatisticsFragment.class);
		View view = statistics.getView();
		waitFor(() -> texts(view).contains("HFC Hard"));
		// Over 40 played matches the shares are 50, 25 and 25 percent, for example 20 wins out of
		// 40. The cities under the opponents are shown in capitals.
		assertEquals(activity.getString(R.string.all_sports) + "\n" + activity.getString(R.string.statistics_since, "30 aug. 2015") + "\nP\n40\nW\n50.0%\nD\n25.0%\nL\n25.0%\n"
				+ activity.getString(R.string.hard_opponents_allcaps) + "\nHFC Hard\nHAARLEM\n" + activity.getString(R.string.easy_opponents_allcaps) + "\nSV Easy\nZEIST\n", texts(view));

		((AppCompatSpinner) view.findViewById(R.id.sports)).setSelection(2);
		// Selecting Zaalvoetbal at spinner position 2 swaps in that sport's figures and opponents,
		// so the wait is for ZVV Strong.
		waitFor(() -> texts(view).contains("ZVV Strong"));
		assertTrue(texts(view).startsWith("Zaalvoetbal\n"));
		// Zaalvoetbal's 10 matches split into 20, 30 and 50 percent.
		assertTrue(texts(view).contains("\nP\n10\nW\n20.0%\nD\n30.0%\nL\n50.0%\n"));
		assertFalse(texts(view).contains("SV Easy"));

		// Counted since another date: the help, then the date picker.
		view.findViewById(R.id.statistics_since).performClick();
		// The first tap on the since label shows a help dialog, and its positive button leads on
		// to the date picker.
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The picker is a new dialog, so the wait is for the latest dialog to change.
		waitFor(() -> ShadowDialog.getLatestDialog() != help);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(2018, 0, 15);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !picker.isShowing());
		// The first statistics request came from opening the tab and the second from the new date.
		waitFor(() -> requests("memberportal/external/club/ProcessQueryWinStatistics").size() == 2);
		// The Since input starts with the chosen date and then a time part.
		assertTrue(value(request("memberportal/external/club/ProcessQueryWinStatistics"), "Input/Since").startsWith("2018-01-15 "));

		RecyclerView hard = (RecyclerView) view.findViewById(R.id.hard_opponents);
		waitFor(() -> texts(hard).contains("ZVV Strong"));
		hard.getChildAt(0).performClick();
		// The screen is already a ClubFragment before the tap, so the wait also checks that the
		// shown club is C6.
		waitFor(() -> screen(activity) instanceof ClubFragment && ((ClubFragment) screen(activity)).getView() != null
				&& ((ClubFragment) screen(activity)).getFavoritable().equals(new Club("Generic", "C6", null, null)));
		ClubFragment opponent = (ClubFragment) screen(activity);
		assertEquals("ZVV Strong", ((TextView) opponent.findViewById(R.id.title)).getText().toString());
		assertEquals("Delft", ((TextView) opponent.findViewById(R.id.details)).getText().toString());
		// The opponent's page opens on its statistics tab.
		waitFor(() -> ((ViewPager) opponent.findViewById(R.id.pager)).getCurrentItem() == 3);
	}

	@Test
	public void teamsTabFiltersBySportAndOpensATeam() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubTeamsFragment teams = tab(openClub(activity), ClubTeamsFragment.class);
		RecyclerView list = (RecyclerView) teams.getView().findViewById(R.id.list);
		waitFor(() -> texts(list).contains("VV Example Zaal 1"));
		// The list starts with the spinner's All sports heading, then each team with its sport and
		// gender.
		assertEquals("All sports\nVV Example 1\nVoetbal - Men\nVV Example Zaal 1\nZaalvoetbal - Men\n", texts(list));
		assertEquals("C1", value(request("memberportal/external/club/ProcessQueryTeams"), "Input/ClubId"));

		((AppCompatSpinner) list.findViewById(R.id.sports)).setSelection(1);
		waitFor(() -> !texts(list).contains("VV Example Zaal 1"));
		assertEquals("Voetbal\nVV Example 1\nVoetbal - Men\n", texts(list));

		// Served before the click so the team page has answers when it opens.
		serveTeamPage();
		row(list, "VV Example 1").performClick();
		TeamFragment team = waitForScreen(activity, TeamFragment.class);
		// The team row passes team 11 and the club it belongs to into the team page's arguments.
		assertEquals(11, Team.fromBundle(team.getArguments()).getTeamId());
		assertEquals("C1", Team.fromBundle(team.getArguments()).getClubId());
	}
}
