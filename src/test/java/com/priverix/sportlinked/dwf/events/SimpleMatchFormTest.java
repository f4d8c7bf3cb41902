/*
 * Covers matches whose form service answers with a SimpleMatchForm message. openSimpleForm serves
 * that message, opens a DWFFragment for the match and waits until a SimpleMatchFormFragment is on
 * top. The tests type a score, pick a discipline status and approve, then read the Input of the
 * request sent to FINALIZE_SIMPLE.
 */
package com.priverix.sportlinked.dwf.events;

import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.HomeFragment;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.SimpleMatchFormFragment;

import org.junit.Test;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A match whose form is the simple one: score, discipline status, finalize. */
public class SimpleMatchFormTest extends MatchFormTestBase {

	/**
	 * The service path for approving the simple form, separate from FINALIZE, which the full form
	 * uses.
	 */
	static final String FINALIZE_SIMPLE = "memberportal/external/matchreport/simpleform/ProcessFinalizeSimpleMatchForm";

	/** Opens the form of a match the server answers with the simple form for. */
	private Fragment openSimpleForm() throws Exception {
		signInPerson(UNION, REFEREE);
		// The served message holds only MatchId and a DisciplineStatus selection, with NONE
		// preselected.
		serve(FORM, "<message name=\"SimpleMatchForm\">" + prop("MatchId", MATCH_ID)
				+ sel("DisciplineStatus", "NONE:No discipline case:true", "REPORT:Report to the union") + "</message>");
		start();
		DWFManager.setMatch(matchItem("TeamMatch"));
		DWFFragment dwf = new DWFFragment();
		// The fragment's arguments come from the match just set in DWFManager, so both describe
		// the same match.
		dwf.setArguments(DWFManager.getMatch().asBundle());
		activity.openFragment(dwf);
		// The DWFFragment opened here does not stay on top, so the wait is for the simple form's
		// fragment.
		waitFor(() -> current() instanceof SimpleMatchFormFragment && current().isResumed());
		idle();
		return current();
	}

	@Test
	public void simpleFormSendsScoreAndDisciplineStatus() throws Exception {
		Fragment form = openSimpleForm();
		loadProgram();
		String shown = texts(form.getView());
		assertTrue(shown, shown.contains("Home One") && shown.contains("Away Two") && shown.contains("No discipline case"));
		((EditText) form.getView().findViewById(R.id.home_score_edit)).setText("2");
		((EditText) form.getView().findViewById(R.id.away_score_edit)).setText("1");
		((Spinner) form.getView().findViewById(R.id.status_reason)).setSelection(1);
		// Position 1 selected just above is REPORT; idling lets the change register before
		// approval.
		idle();
		// With a 2-1 score no prompt appears, and approval goes straight to the home screen.
		click(form.getView().findViewById(R.id.final_approve));
		waitFor(() -> current() instanceof HomeFragment);

		Message input = last(FINALIZE_SIMPLE).document.getMessage("Input");
		assertEquals("" + MATCH_ID, input.getProperty("MatchId").getValue());
		assertEquals("2", input.getProperty("HomeScore").getValue());
		assertEquals("1", input.getProperty("AwayScore").getValue());
		assertEquals("REPORT", input.getProperty("DisciplineStatus").getValue());
		assertFalse("the finalized match left the program", programHasMatch());
	}

	@Test
	public void anUntouchedScoreIsNilAndNilNilAsksFirst() throws Exception {
		Fragment form = openSimpleForm();
		// With nothing typed the score is 0-0, which asks before sending; OK then sends 0 for
		// home.
		click(form.getView().findViewById(R.id.final_approve));
		assertTrue(dialogText(), dialogText().contains("The score is 0-0."));
		press(android.R.id.button1);
		waitFor(() -> current() instanceof HomeFragment);
		assertEquals("0", last(FINALIZE_SIMPLE).document.getProperty("Input/HomeScore").getValue());
	}

	@Test
	public void finalizeWithTheProgramNotLoadedStillReturnsToTheTop() throws Exception {
		// Opened without visiting the program screen first (e.g. from the home screen), so no program is in memory.
		Fragment form = openSimpleForm();
		((EditText) form.getView().findViewById(R.id.home_score_edit)).setText("1");
		((EditText) form.getView().findViewById(R.id.away_score_edit)).setText("0");
		// No loadProgram here, so no program is cached, and approval still ends on the home
		// screen.
		click(form.getView().findViewById(R.id.final_approve));
		waitFor(() -> current() instanceof HomeFragment);
		assertEquals("1", last(FINALIZE_SIMPLE).document.getProperty("Input/HomeScore").getValue());
	}
}
