package com.priverix.sportlinked.dwf.events;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.dwf.DWFMatchEventFragment;
import com.priverix.sportlinked.dwf.DwfTestBase;
import com.priverix.sportlinked.dwf.DwfTestData;
import com.priverix.sportlinked.dwf.DwfTestData.Form;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.User;

import org.robolectric.fakes.RoboMenu;

import java.time.Duration;

import static com.priverix.sportlinked.dwf.DwfTestData.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The match form with both teams locked, as its referee (person 9001) or a club opens it from the
 * match's details, and helpers to click through the match events and status screens.
 */
public abstract class MatchFormTestBase extends DwfTestBase {

	static final String UPDATE_EVENTS = "memberportal/external/matchreport/ProcessUpdateMatchEvents";
	static final String FINALIZE = "memberportal/external/matchreport/ProcessFinalizeMatch";
	static final String PROGRAM = "memberportal/external/user/ProcessQueryProgram";
	static final String REFEREE = "9001";

	/**
	 * Home: 101 Bakker (7, base), 102 Claes (12, sub), 103 Dijk (staff); away: 201 Evers (9, base),
	 * 202 Fens (14, sub); referee 9001; the selections the status screens offer.
	 */
	static Form form() {
		Form f = new Form().form("HomeTeamLocked", true).form("AwayTeamLocked", true).form("HomeCaptainApproved", true).form("AwayCaptainApproved", true)
				.form("MandatoryRegistrations", "YELLOW_CARD").form("DisciplineOffsetTime", "").form("TeamProtest", false).form("OfficialTreatment", true)
				.form("Remarks", "").form("TempCancelled", false).form("TempCancelledRemarks", "").detail("AllowsBasePlayers", true).detail("DisciplineOffsetTime", "")
				.team(true, person("101", "Bakker", "PLAYER_DEFAULT", "", 7, true, false), person("102", "Claes", "PLAYER_DEFAULT", "", 12, false, false), staff("103", "Dijk", ""))
				.team(false, person("201", "Evers", "PLAYER_DEFAULT", "", 9, true, false), person("202", "Fens", "PLAYER_DEFAULT", "", 14, false, false))
				.official("SR", "Referee", REFEREE, "Whistle", true, 5);
		f.formXml.append(sel("Status", "-1:Unknown:true", "FINAL:Final", "CANCELED:Canceled", "SUSPENDED:Suspended"))
				.append(sel("DisciplineStatus", "-1:None:true", "ADO:Abandoned", "WEATHER:Weather", "NOSHOW:Team did not show"))
				.append(sel("DisciplinePeriod", "11:First half", "13:Second half")).append(sel("EndMatchAfter", "11:First half", "13:Second half"))
				.append(sel("OfficialAuthorized", "-1:No:true", "1:Yes"));
		f.detailsXml.append(sel("FinishReasonStartedMatch", "FINAL:Played to the end:true", "ADO:Abandoned", "WEATHER:Weather"))
				.append(sel("FinishReasonNotStartedMatch", "-1:Choose", "NOSHOW:Team did not show", "WEATHER:Field unplayable"));
		return f;
	}

	/** A MatchEvent element: type and period are codes (5 red, 4 yellow, 6 goal; 11 first half, 13 second half). */
	static String event(String id, String personId, int teamId, int type, int period, String offset, String chargeCode) {
		return "<message name=\"MatchEvent\" type=\"array_element\">" + prop("__id", id) + prop("PersonId", personId) + prop("TeamId", teamId)
				+ prop("OffsetTime", offset) + prop("Period", period) + prop("TimeOfEvent", "") + prop("TypeOfEvent", type) + prop("OtherPersonId", "")
				+ prop("EventDescription", "") + prop("ChargeCodeId", chargeCode) + prop("ChargeCode", chargeCode) + prop("ChargeCodeDesc", "Rough play") + "</message>";
	}

	/** Options as value:name[:selected]. */
	static String sel(String name, String... options) {
		StringBuilder out = new StringBuilder("<property name=\"" + name + "\" type=\"selection\">");
		for (String option : options) {
			String[] o = option.split(":");
			out.append("<option name=\"").append(o[1]).append("\" value=\"").append(o[0]).append("\" selected=\"").append(o.length > 2).append("\"/>");
		}
		return out.append("</property>").toString();
	}

	/** Signs in the person ("club" for a club's login) and opens the form as match details' form button does. */
	protected DWFFragment openForm(String user, Form form) throws Exception {
		if ("club".equals(user)) {
			signInClub();
		} else {
			signInPerson(UNION, user);
		}
		DWFFragment dwf = openForm(form, matchItem("TeamMatch"));
		idle();
		return dwf;
	}

	/** Opens match events from the form's bottom button. */
	protected Fragment toMatchEvents(DWFFragment form) {
		click(form.getView().findViewById(R.id.to_match_events));
		waitFor(() -> current() instanceof DWFMatchEventFragment && current().isResumed());
		idle();
		return current();
	}

	/** Loads the user's program, listing this match, into the app's cache as the program screen does. */
	protected void loadProgram() {
		serve(PROGRAM, programMatch("TeamMatch"));
		final boolean[] done = {false};
		User.getUser(activity).getOrLoadProgram(activity, true, false, new com.priverix.sportlinked.asyncs.Async.BaseCacheListener() {
			@Override
			public void done(Object result) {
				done[0] = true;
			}
		});
		waitFor(() -> done[0]);
		assertTrue(programHasMatch());
	}

	protected boolean programHasMatch() {
		for (ProgramItem item : (Program) Cache.fromCache(Cache.CacheType.Program, User.getUser(activity))) {
			if (item instanceof ProgramItemMatch && ((ProgramItemMatch) item).getMatchId() == MATCH_ID) {
				return true;
			}
		}
		return false;
	}

	/** The page (tab or wizard step) at this position of a screen's pager. */
	protected static Fragment page(Fragment screen, int position) {
		return ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) screen.getView().findViewById(R.id.pager)).getAdapter()).getItem(position);
	}

	/** The score the summary header shows, as "home - away". */
	protected static String score(Fragment screen) {
		return ((TextView) screen.getView().findViewById(R.id.home_score)).getText() + " - " + ((TextView) screen.getView().findViewById(R.id.away_score)).getText();
	}

	protected static String text(Fragment screen, int id) {
		return ((TextView) screen.getView().findViewById(id)).getText().toString();
	}

	/** Fills in a wizard opened from a tab's add item: the team (when asked), players by last name, then adds the event. */
	protected void addEvent(boolean home, String... lastNames) {
		Fragment create = current();
		int step = 0;
		if (create.getView().findViewById(R.id.select_players_home) != null) {
			click(page(create, step++).getView().findViewById(home ? R.id.select_players_home : R.id.select_players_away));
		}
		for (String lastName : lastNames) {
			click(rowWith(page(create, step++).getView(), lastName));
		}
		click(create.getView().findViewById(R.id.add_event));
	}

	protected Fragment current() {
		return DwfTestData.current(activity);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	protected void click(View view) {
		assertTrue("not shown: " + view, view.isShown());
		view.performClick();
		idle();
	}

	/** Builds the options menu as the action bar does and selects the item, which must be shown. */
	@Override
	protected void clickMenu(int id) {
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + activity.getResources().getResourceEntryName(id), item);
		assertTrue("menu item hidden: " + activity.getResources().getResourceEntryName(id), item.isVisible());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/** Selects a tab of a screen by its title. */
	protected void tab(Fragment screen, String title) {
		View view = find(screen.getView().findViewById(R.id.indicator), TextView.class, title);
		assertNotNull("no tab " + title, view);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		click(view);
	}

	/** The text of the dialog on top. */
	protected String dialogText() {
		return texts(dialog().getWindow().getDecorView());
	}

	/** Presses a button (android.R.id.button1 positive, button2 negative) of the dialog on top. */
	protected void press(int button) {
		clickDialog(button);
		idle();
	}
}
