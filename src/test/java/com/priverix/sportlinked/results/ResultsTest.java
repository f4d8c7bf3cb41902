/*
 * Tests my results, a result's details, navigation from those details, and the complaint screen,
 * against data served by serveMyTeam and served match files. openMyResults opens the results from
 * the drawer and waits for them to load. openMatch911 reaches match 911's details through the
 * second pool. Shown texts are compared as newline-joined strings, so their order matters.
 * lastResult finds the home screen's last-result card among its child fragments, or null while it
 * is missing.
 */
package com.priverix.sportlinked.results;

import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.LastResultFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.person.PersonFragment;
import com.priverix.sportlinked.team.TeamResTestBase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My results, a result's details, its match form and a complaint. */
public class ResultsTest extends TeamResTestBase {

	private static MyResultsFragment openMyResults(NavigationActivity activity) {
		drawer(activity, activity.getString(R.string.results_title));
		MyResultsFragment results = shown(activity, MyResultsFragment.class);
		// Storks 3 only appears once the results have loaded.
		waitFor(() -> texts(results.getView()).contains("Storks 3"));
		return results;
	}

	/** Opens the details of match 911, Eagles 1 - Hawks 1, from my results. */
	private static ResultDetailsFragment openMatch911(NavigationActivity activity) {
		// Match 911 is served before opening, as the details request it when they open.
		serve("memberportal/external/match/ProcessGetMatch", data("match-911.xml"));
		View root = openMyResults(activity).getView();
		((AppCompatSpinner) root.findViewById(R.id.competitions)).setSelection(1);
		clickRow(root, "Hawks 1");
		ResultDetailsFragment details = shown(activity, ResultDetailsFragment.class);
		// The officials come last on the screen, so this waits until the whole match has loaded.
		waitFor(() -> texts(details.getView()).contains("Hawk\nOFFICIALS\nR.\n"));
		return details;
	}

	@Test
	public void myResultsShowEachPoolOfMyTeamsAndTheirOtherMatches() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		View root = openMyResults(activity).getView();
		// The first pool's results open first, with the latest round's match first.
		assertTrue(texts(root).startsWith("Competition\nReserve class-Reserve C\nAll results\nROUND 1\nEagles 2\n8\n-\nStorks 3\n5\n"));
		AppCompatSpinner pools = root.findViewById(R.id.competitions);
		// Besides the pools, the spinner has an entry for matches outside any pool, at index 3.
		assertEquals(4, pools.getCount());

		pools.setSelection(1);
		waitFor(() -> texts(root).contains("Senior class-League A\nAll results\nROUND 1\nEagles 1\n12\n-\nHawks 1\n14\n"));
		// By default only part of the rounds is shown, so Lions 1 is still absent.
		assertFalse(texts(root).contains("Lions 1"));
		click(root.findViewById(R.id.toggle));
		// After the toggle all rounds are listed, latest first, with round 2 above round 1.
		waitFor(() -> texts(root).contains("ROUND 2\nHawks 1\n20\n-\nLions 1\n11\nROUND 1\nEagles 1\n"));

		pools.setSelection(3);
		waitFor(() -> texts(root).contains("Other matches\nEagles 1\nAll results\nOther matches\nEagles 1\n7\n-\nFriendly Foes\n2\n"));
	}

	@Test
	public void resultDetailsShowScoreEventsLineUpsAndOfficials() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		ResultDetailsFragment details = openMatch911(activity);
		View root = details.getView();
		// The match request names match 911.
		assertEquals("911", value(request("memberportal/external/match/ProcessGetMatch"), "Match/MatchId"));
		// Only the first two events are listed, and the third is behind "Show 1 more".
		assertEquals("Match number 77911\nDonderdag 1 februari, 19:00 h\nEagles 1\n12\n-\n14\nHawks 1\nMatch events\n4 Anna\nArcher\n1 - 0\n7 Hank\nHawk\n1 - 1\nShow 1 more\n"
				+ "PLAYERS\nAnna\nArcher\nC\nBob\nBaker\nCarl\nCoach\nHank\nHawk\nOFFICIALS\nR.\n \nReferee\nreferee\n", texts(root));
		// The media card is hidden, as the served match has no media.
		assertEquals(View.GONE, root.findViewById(R.id.media_card).getVisibility());

		// Showing more adds the third event and hides the link itself.
		click(root.findViewById(R.id.show_more));
		assertTrue(texts(root).contains("1 - 1\n9 Bob\nBaker\n"));
		assertEquals(View.GONE, root.findViewById(R.id.show_more).getVisibility());

		// The referee's contact is served before the click, as the person screen asks for it when
		// it opens.
		serveContact("Rita", "Referee");
		clickRow(root.findViewById(R.id.officials), "Referee");
		// The official's row opens the person with id R1.
		assertEquals("R1", Person.fromBundle(shown(activity, PersonFragment.class).getArguments()).getPersonId());
	}

	@Test
	public void homeCardsLastResultOpensItsDetailsWhichOpenTeamsAndPlayers() throws Exception {
		serveMyTeam();
		// Served before start, so the details opened from the home card can load.
		serve("memberportal/external/match/ProcessGetMatch", data("match-911.xml"));
		NavigationActivity activity = start();
		HomeFragment home = shown(activity, HomeFragment.class);
		// The card is added, given a view and filled in turn, so each step is checked before its
		// texts are read.
		waitFor(() -> lastResult(home) != null && lastResult(home).getView() != null && texts(lastResult(home).getView()).contains("Hawks 1"));
		click(lastResult(home).getView().findViewById(R.id.last_result));
		ResultDetailsFragment details = shown(activity, ResultDetailsFragment.class);
		// The card hands match 911 on to the details.
		assertEquals(911, Match.fromBundle(details.getArguments()).getMatchId());
		waitFor(() -> texts(details.getView()).contains("Hawk\nOFFICIALS\nR.\n"));
		// The away logo opens the away team, Hawks 1 with id 201.
		click(details.getView().findViewById(R.id.away_logo_container));
		com.priverix.sportlinked.team.TeamFragment hawks = shown(activity, com.priverix.sportlinked.team.TeamFragment.class);
		assertEquals(201, com.priverix.sportlinked.model.Team.fromBundle(hawks.getArguments()).getTeamId());

		// Back returns to the match details, whose home players are clicked next.
		activity.onBackPressed();
		serveContact("Bob", "Baker");
		clickRow(shown(activity, ResultDetailsFragment.class).getView().findViewById(R.id.players_home), "Bob");
		PersonFragment bob = shown(activity, PersonFragment.class);
		assertEquals("P2", Person.fromBundle(bob.getArguments()).getPersonId());
		// The person screen also receives the player's team, 101.
		assertEquals(101, com.priverix.sportlinked.model.Team.fromBundle(bob.getArguments()).getTeamId());
	}

	@Test
	public void resultDetailsOfferNeitherFormNorComplaintOutsideAUnionBuild() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		ResultDetailsFragment details = openMatch911(activity);
		// Match 911 is authorised; only the union builds' brand checks let the menu offer both.
		android.view.Menu menu = optionsMenu(activity);
		// The options menu is either absent or offers neither the match form download nor the
		// complaint.
		assertTrue(menu == null || (menu.findItem(R.id.download_pwf) == null && menu.findItem(R.id.complaint) == null));
		// Nothing under the match report services may have been requested.
		assertTrue(server.getRequests().stream().noneMatch(r -> r.service.startsWith("memberportal/external/matchreport/")));
	}

	@Test
	public void complaintScreenSendsTheComplaintAboutTheMatch() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		ResultDetailsFragment details = openMatch911(activity);
		// Opened with the bundle the union builds' complaint menu item hands on.
		ComplaintEditFragment complaint = new ComplaintEditFragment();
		android.os.Bundle bundle = new android.os.Bundle();
		bundle.putAll(Match.fromBundle(details.getArguments()).asBundle());
		complaint.setArguments(bundle);
		activity.openFragment(complaint);
		View root = shown(activity, ComplaintEditFragment.class).getView();

		// An empty answer is served for the complaint before it is submitted.
		serve("memberportal/external/matchreport/ProcessSendMatchFormComplaint", "");
		((android.widget.EditText) root.findViewById(R.id.complaint)).setText("The second goal came after the final whistle.");
		click(root.findViewById(R.id.submit));
		// The complaint request carries the match id, the typed text and the UNION value.
		server.StubServer.Request sent = request("memberportal/external/matchreport/ProcessSendMatchFormComplaint");
		assertEquals("911", value(sent, "Input/MatchId"));
		assertEquals("The second goal came after the final whistle.", value(sent, "Input/Text"));
		assertEquals(UNION, sent.union);
		// After sending, the app returns to the match details.
		shown(activity, ResultDetailsFragment.class);
	}

	/**
	 * Returns the first LastResultFragment child, or null while the home screen has not added one.
	 */
	private static LastResultFragment lastResult(HomeFragment home) {
		for (android.support.v4.app.Fragment f : home.getChildFragmentManager().getFragments()) {
			if (f instanceof LastResultFragment) {
				return (LastResultFragment) f;
			}
		}
		return null;
	}
}
