/*
 * Robolectric tests that click the home feed's competition card and its notification rows and
 * check which screen opens and with which arguments. The tall screen qualifier keeps every row and
 * card page laid out, so lookups by child index can find them. list, pager, page and row find
 * views by walking children and matching their text. open clicks a view, waits for the screen,
 * reads its arguments, then goes back and waits for the home list to fill again, so each later
 * lookup sees rows that are present. Each test serves its canned backend replies before start().
 */
package com.priverix.sportlinked.dashboard;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The home feed's competition card and notifications open their screens with their data. */
@Config(qualifiers = "w400dp-h4000dp")
public class HomeCardsTest extends ShellTestBase {

	RecyclerView list() {
		return activity.findViewById(R.id.list);
	}

	/** The competition card's pager, once the card shows. */
	ViewPager pager() {
		// Scans the list's laid-out children for the one holding a pager and returns null until
		// the card is bound, which lets callers poll it through waitFor.
		for (int i = 0; i < list().getChildCount(); i++) {
			if (list().getChildAt(i).findViewById(R.id.pager) != null) {
				return list().getChildAt(i).findViewById(R.id.pager);
			}
		}
		return null;
	}

	/** The view of the card's page that shows the text. */
	View page(String text) {
		waitFor(() -> pager() != null);
		// Matching by contained text finds a page by any line it shows, such as an opposing team's
		// name.
		for (int i = 0; i < pager().getChildCount(); i++) {
			if (texts(pager().getChildAt(i)).contains(text)) {
				return pager().getChildAt(i);
			}
		}
		throw new AssertionError("no page with " + text);
	}

	/**
	 * Clicks a view of the card and goes back home once the screen it opens shows; returns the
	 * arguments the screen got (a wrapper such as PoolRankingFragment hands them to its child).
	 */
	android.os.Bundle open(View view, Class<?> screen) {
		view.performClick();
		waitFor(() -> screen.isInstance(main()));
		android.support.v4.app.Fragment opened = main();
		// PoolRankingFragment keeps the ranking in a child fragment at R.id.wrapper, so its
		// arguments are read from that child; every other screen carries its own.
		android.os.Bundle arguments = !(opened instanceof com.priverix.sportlinked.ranking.PoolRankingFragment) ? opened.getArguments()
				: opened.getChildFragmentManager().findFragmentById(R.id.wrapper).getArguments();
		activity.onBackPressed();
		// Waiting for rows as well as for HomeFragment matters because the next page() or row()
		// call walks the list's children, and an empty list would find nothing.
		waitFor(() -> main() instanceof HomeFragment && list().getChildCount() > 0);
		return arguments;
	}

	@Test
	public void competitionCardShowsNextMatchLastResultAndStandingsAndLinksOn() throws Exception {
		signIn();
		// The card's data is appended to the home content reply; serveMatchDetails lets the match
		// details screen opened below load.
		serve(HOME_CONTENT, homeContent("x") + data("card.xml"));
		serveMatchDetails();
		start();
		waitFor(() -> pager() != null);
		// The card has three pages and starts on the first, the next match; the third holds the
		// standings.
		assertEquals(3, pager().getAdapter().getCount());
		assertEquals(0, pager().getCurrentItem());
		// Each expected string lists the page's text views in order, one per line.
		assertEquals("zaterdag 4 mei\n14\nHeren 1\nGasten 1\nFull program\n", texts(page("Gasten 1")));
		assertEquals("zondag 28 apr.\nDerden 1\n0\n-\nHeren 1\n2\nAll results\n", texts(page("Derden 1")));

		open(page("Gasten 1").findViewById(R.id.full_program), com.priverix.sportlinked.program.ProgramFragment.class);
		// The match row hands the program match over in its arguments, read back here with
		// fromBundle.
		android.os.Bundle details = open(page("Gasten 1").findViewById(R.id.list_program_item), com.priverix.sportlinked.program.MatchDetailsFragment.class);
		assertEquals(4711, com.priverix.sportlinked.model.ProgramItemMatch.fromBundle(details).getMatchId());

		open(page("Derden 1").findViewById(R.id.all_results), com.priverix.sportlinked.results.MyResultsFragment.class);
		android.os.Bundle result = open(page("Derden 1").findViewById(R.id.last_result), com.priverix.sportlinked.results.ResultDetailsFragment.class);
		assertEquals(4700, com.priverix.sportlinked.model.Match.fromBundle(result).getMatchId());

		// Without smooth scrolling the standings page becomes current at once.
		pager().setCurrentItem(2, false);
		waitFor(() -> true);
		// Position, team, matches played and points of each row of the snippet.
		assertEquals("1\nHeren 1\n3\n9\n2\nDerden 1\n3\n4\n", texts(page("Full standings").findViewById(R.id.standings)));
		android.os.Bundle ranking = open(page("Full standings").findViewById(R.id.full_standings), com.priverix.sportlinked.ranking.PoolRankingFragment.class);
		assertEquals(501, com.priverix.sportlinked.model.Pool.fromBundle(ranking).getPoolId());
	}


	View row(String text) {
		for (int i = 0; i < list().getChildCount(); i++) {
			if (texts(list().getChildAt(i)).contains(text)) {
				return list().getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in\n" + texts(list()));
	}

	/** A program match's details as the notification opens them: the match, the tab, own teams marked. */
	void assertMatchDetails(android.os.Bundle details, int tab) {
		assertEquals(4711, com.priverix.sportlinked.model.ProgramItemMatch.fromBundle(details).getMatchId());
		assertEquals(tab, details.getInt("tab"));
		assertTrue(details.getBoolean("highlightHome"));
		assertTrue(!details.getBoolean("highlightAway"));
	}

	@Test
	public void notificationsOpenTheirScreens() throws Exception {
		signIn();
		// The notifications replace the empty MemberPortalNotifications array of the home content.
		serve(HOME_CONTENT, homeContent("x").replace(array("MemberPortalNotifications"), data("notifications.xml")));
		serve(PROGRAM, data("program.xml"));
		// The pool holds one played match with internal id 4700, which the result notification's
		// details must carry.
		serve("memberportal/external/competition/ProcessQueryCompetitionDataForPool", message("Pool", message("PoolStanding", prop("PoolId", 501), array("Team")),
				array("Match", prop("InternalMatchId", 4700) + prop("RoundNo", 1) + prop("SportDescription", "Football") + prop("MatchDate", "2024-04-28 14:30:00.000")
						+ message("HomeTeam", prop("TeamId", 11), prop("ClubId", "C1"), prop("TeamName", "Heren 1"), prop("Score", 3), prop("Sex", 1))
						+ message("AwayTeam", prop("TeamId", 22), prop("ClubId", "C2"), prop("TeamName", "Gasten 9"), prop("Score", 1), prop("Sex", 1)))));
		serveMatchDetails();
		// What the transfers and task screens (other areas') need to open.
		serve("memberportal/external/member/transfer/ProcessQueryTransfers", array("Transfer"));
		serve("memberportal/external/volunteers/ProcessQueryVolunteerTaskParticipants", array("Participants"));
		start();
		// One notification's text showing means the feed has loaded.
		waitFor(() -> texts(list()).contains("Clubhouse closed"));

		// The presence and car notifications open the details on tab 2; the reserve notification
		// opens tab 1.
		assertMatchDetails(open(row("Your presence: present"), com.priverix.sportlinked.program.MatchDetailsFragment.class), 2);
		assertMatchDetails(open(row("Klaas Vos is reserve"), com.priverix.sportlinked.program.MatchDetailsFragment.class), 1);
		assertMatchDetails(open(row("Your car status"), com.priverix.sportlinked.program.MatchDetailsFragment.class), 2);
		assertMatchDetails(open(row("Piet Smit is driving"), com.priverix.sportlinked.program.MatchDetailsFragment.class), 2);
		open(row("kick-off time"), com.priverix.sportlinked.program.ProgramFragment.class);
		open(row("You have been assigned to Heren 3"), com.priverix.sportlinked.program.ProgramFragment.class);
		open(row("Your transfer to Club Twee"), com.priverix.sportlinked.person.MyTransfersFragment.class);
		// The result row's match view holds the match as its first child, and clicking that child
		// opens the result.
		android.os.Bundle result = open(((android.view.ViewGroup) row("Gasten 9").findViewById(R.id.match)).getChildAt(0), com.priverix.sportlinked.results.ResultDetailsFragment.class);
		assertEquals(4700, com.priverix.sportlinked.model.Match.fromBundle(result).getMatchId());
		android.os.Bundle task = open(row("the task Bar"), com.priverix.sportlinked.volunteer.VolunteerTaskDetailsFragment.class);
		// The task notification's arguments hold a volunteer task, so the generic ProgramItem is
		// cast to read its event UID.
		assertEquals("E-T1", ((com.priverix.sportlinked.model.ProgramItemVolunteerTask) com.priverix.sportlinked.model.ProgramItem.fromBundle(task)).getEventUID());
	}
}
