/*
 * Signs in a back-office user of union U1, opens the match search from the navigation drawer and
 * checks what a search does. A numeric id opens the match form screen with a match built from that
 * id and union, and the form query is sent with the id as text and U1 as union. An empty field
 * keeps the search screen and sends nothing. Both tests begin with openSearchAsBackendUser, which
 * must run before any search view is looked up.
 */
package com.priverix.sportlinked.backend;

import android.content.Context;
import android.widget.EditText;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.volunteer.VolunteeringTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A back-office user opens a match's form by its id. */
public class SearchMatchTest extends VolunteeringTestBase {

	/** Signs in a back-office user of U1 and opens the match search from the drawer. */
	private static NavigationActivity openSearchAsBackendUser() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The back-office login carries only a UnionId; that union later shows up both on the
		// opened match and on the form request.
		Navajo login = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(("<tml><message name=\"Backend\">" + prop("UnionId", "U1") + "</message></tml>").getBytes("UTF-8")));
		User.setBackendUser(context, login.getMessage("Backend"));
		// Marks the login flow as done, in the same way signInPerson in the base class does for a
		// person.
		context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("LOGIN_FLOW_COMPLETED", true).commit();
		final NavigationActivity activity = start();
		openDrawerEntry(activity, activity.getString(R.string.backend_search));
		waitFor(() -> current(activity) instanceof SearchMatchFragment);
		return activity;
	}

	@Test
	public void backOfficeOpensMatchFormById() throws Exception {
		final NavigationActivity activity = openSearchAsBackendUser();

		((EditText) activity.findViewById(R.id.matchid)).setText("4711");
		tap(activity.findViewById(R.id.search));
		waitFor(() -> current(activity) instanceof DWFFragment);
		ProgramItemMatch match = (ProgramItemMatch) ProgramItemMatch.fromBundle(current(activity).getArguments());
		assertEquals(4711, match.getMatchId());
		assertEquals("U1", match.getUnionId());
		// The form query is sent from a worker thread, so the test waits until the server has
		// recorded it before reading it.
		waitFor(() -> server.getRequests().stream().anyMatch(r -> r.service.endsWith("matchreport/ProcessQueryMatchForm")));
		server.StubServer.Request form = server.getRequests().stream().filter(r -> r.service.endsWith("matchreport/ProcessQueryMatchForm")).findFirst().get();
		assertEquals("4711", form.document.getProperty("Input/MatchId").getValue());
		assertEquals("U1", form.union);
	}

	@Test
	public void emptyMatchIdOpensNoForm() throws Exception {
		final NavigationActivity activity = openSearchAsBackendUser();

		tap(activity.findViewById(R.id.search));
		// Gives any request a moment to start, then idles the main looper once, so a query sent by
		// mistake would be seen by the check below.
		Thread.sleep(500);
		waitFor(() -> true);
		assertTrue(current(activity) instanceof SearchMatchFragment);
		assertFalse(server.getRequests().stream().anyMatch(r -> r.service.endsWith("matchreport/ProcessQueryMatchForm")));
	}
}
