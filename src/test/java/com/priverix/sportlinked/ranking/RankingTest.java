/*
 * Tests the rankings screen reached from the drawer and a pool's ranking reached from the home
 * screen's standings card, against the team data served by serveMyTeam. Shown texts are compared
 * as one string of newline-joined views. After each layout change, assertHeadersOverColumns checks
 * that the column headers line up. standings finds the card among the home screen's child
 * fragments, which may not exist yet while it loads.
 */
package com.priverix.sportlinked.ranking;

import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.CurrentStandingsFragment;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.team.TeamResTestBase;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rankings of my teams' pools, and one pool's ranking from the home screen's card. */
public class RankingTest extends TeamResTestBase {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void rankingsOfAllMyTeamsPoolsEachListedOnce() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		drawer(activity, "Ranking");
		View root = shown(activity, MyRankingFragment.class).getView();
		// The first pool is shown with only the short columns, P and Pts.
		waitFor(() -> texts(root).contains("Reserve class-Reserve C\nDetails\nP\nPts\n1\nEagles 2\n1\n2\n"));
		AppCompatSpinner pools = root.findViewById(R.id.competitions);
		// Pool 501 is played by both of my teams.
		assertEquals(3, pools.getCount());

		pools.setSelection(1);
		waitFor(() -> texts(root).contains("Senior class-League A\nDetails\nP\nPts\n1\nHawks 1\n3\n6\n2\nEagles 1\n3\n4\n"));
		assertHeadersOverColumns(root);
		// The toggle switches to the full columns, from played and points to goal difference.
		click(root.findViewById(R.id.toggle));
		waitFor(() -> texts(root).contains("P\nW\nD\nL\nPts\nGF\nGA\nGD\n1\nHawks 1\n3\n3\n0\n0\n6\n30\n21\n+9\n"));
		assertHeadersOverColumns(root);
		// The full mode is stored as rankingMode 1 in the GLOBAL preferences.
		assertEquals(1, activity.getSharedPreferences("GLOBAL", 0).getInt("rankingMode", 0));

		// The cup pool is also shown in full columns, so the toggled mode carries over to the next
		// pool.
		pools.setSelection(2);
		waitFor(() -> texts(root).contains("Cup class-Cup B\n"));
		assertTrue(texts(root).contains("1\nEagles 1\n1\n1\n0\n0\n2\n10\n5\n+5\n"));
		// A ranking row opens that team's screen, here the team with id 101.
		clickRow(root, "Eagles 1");
		TeamFragment team = shown(activity, TeamFragment.class);
		assertEquals(101, Team.fromBundle(team.getArguments()).getTeamId());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void homeCardOpensTheFullRankingOfItsPool() throws Exception {
		serveMyTeam();
		// The pool data is renamed, so the texts below prove the screen shows this answer.
		serve(COMPETITION + "ProcessQueryCompetitionDataForPool", data("pool-502.xml").replace("Cup B", "Indoor D").replace("Cup class", "Indoor class"));
		NavigationActivity activity = start();
		HomeFragment home = shown(activity, HomeFragment.class);
		// The card is added, given a view and filled one after the other, so each step is checked
		// before its texts are read.
		waitFor(() -> standings(home) != null && standings(home).getView() != null && texts(standings(home).getView()).contains("Eagles 1"));
		// The card shows the team's own row: third place with 4 and 5 in its columns.
		assertTrue(texts(standings(home).getView()).contains("3\nEagles 1\n4\n5\n"));

		click(standings(home).getView().findViewById(R.id.full_standings));
		View root = shown(activity, PoolRankingFragment.class).getView();
		waitFor(() -> texts(root).contains("Indoor class-Indoor D\nDetails\nP\nPts\n1\nEagles 1\n1\n2\n"));
		assertHeadersOverColumns(root);
		// Opened from the card, the spinner holds only that one pool.
		assertEquals(1, ((AppCompatSpinner) root.findViewById(R.id.competitions)).getCount());
		// The pool query must name pool 504.
		assertEquals("504", value(request(COMPETITION + "ProcessQueryCompetitionDataForPool"), "Input/PoolId"));
	}

	/**
	 * Returns the first CurrentStandingsFragment child, or null while the home screen has not
	 * added one.
	 */
	private static CurrentStandingsFragment standings(HomeFragment home) {
		for (Fragment f : home.getChildFragmentManager().getFragments()) {
			if (f instanceof CurrentStandingsFragment) {
				return (CurrentStandingsFragment) f;
			}
		}
		return null;
	}
}
