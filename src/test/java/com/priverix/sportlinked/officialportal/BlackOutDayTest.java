/*
 * Tests editing and deleting an official's black-out day, reached from its row in the program
 * list. openBlackOutDay serves the program with one day and the prevention values before opening
 * the program from the drawer, so both answers are ready when the list and the edit screen load.
 * sent reads back the last document posted to a service. Saving sends the old info as input and
 * the edited remark under Edit, while deleting sends the day's start time and info.
 */
package com.priverix.sportlinked.officialportal;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.volunteer.VolunteeringTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An official's black-out day, opened from its program row. */
public class BlackOutDayTest extends VolunteeringTestBase {

	private static final String PORTAL = "memberportal/external/officialportal/";

	private OfficialBlackOutEditFragment openBlackOutDay(final NavigationActivity activity) {
		// One black-out day whose remark On holiday is both the row text tapped below and the old
		// info the requests must carry.
		serve("memberportal/external/user/ProcessQueryProgram", array("OfficialBlackOutDay", element("OfficialBlackOutDay",
				prop("StartDateTime", "2030-05-04 00:00:00.00") + prop("EndDateTime", "2030-05-06 00:00:00.00") + prop("Info", "On holiday") + prop("UnionInfo", ""))));
		// Minimum days for adding and removing, 3 and 2, which the edit screen shows in its
		// notice.
		serve(PORTAL + "ProcessQueryConfiguredPreventionValues", "<message name=\"Prevention\">" + prop("MinimumDaysAdd", "3") + prop("MinimumDaysDelete", "2") + "</message>");
		openDrawerEntry(activity, activity.getString(R.string.program));
		// Waits for the program's view before searching its list.
		waitFor(() -> current(activity) != null && current(activity).getView() != null);
		waitForRow((RecyclerView) current(activity).getView().findViewById(R.id.list), "On holiday").performClick();
		waitFor(() -> current(activity) instanceof OfficialBlackOutEditFragment);
		return (OfficialBlackOutEditFragment) current(activity);
	}

	/**
	 * Scans all recorded requests and keeps the last one sent to exactly that service; null when
	 * there is none.
	 */
	private static Navajo sent(String service) {
		Navajo found = null;
		for (server.StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				found = r.document;
			}
		}
		return found;
	}

	@Test
	public void editBlackOutDayRemarkAndSave() throws Exception {
		signInPerson("U1", "P1");
		final NavigationActivity activity = start();
		final OfficialBlackOutEditFragment edit = openBlackOutDay(activity);
		waitFor(() -> texts(edit.getView()).contains("up to 3 days ahead and remove it up to 2 days ahead"));
		assertEquals("On holiday", ((TextView) edit.getView().findViewById(R.id.remarks_text)).getText().toString());

		// Tapping the remarks opens a question dialog with a text field; confirming copies its
		// text into the remarks view.
		tap(edit.getView().findViewById(R.id.remarks));
		((EditText) question().findViewById(R.id.text)).setText("Wedding");
		confirm();
		assertEquals("Wedding", ((TextView) edit.getView().findViewById(R.id.remarks_text)).getText().toString());

		tap(edit.getView().findViewById(R.id.save));
		waitFor(() -> !(current(activity) instanceof OfficialBlackOutEditFragment));
		Navajo update = sent(PORTAL + "ProcessUpdateBlackOutDay");
		assertEquals("P1", update.getProperty("Input/PersonId").getValue());
		// Input keeps the old remark so the day can be identified, Edit carries the new one, and
		// the end time is sent unchanged.
		assertEquals("On holiday", update.getProperty("Input/Info").getValue());
		assertEquals("Wedding", update.getProperty("Edit/Info").getValue());
		assertEquals("2030-05-06 00:00:00.00", update.getProperty("Edit/EndDateTime").getValue());
		waitFor(() -> texts(activity).contains(activity.getString(R.string.blackout_edit_success)));
	}

	@Test
	public void deleteBlackOutDay() throws Exception {
		signInPerson("U1", "P1");
		final NavigationActivity activity = start();
		openBlackOutDay(activity);
		// Delete is an activity menu item; idling the main looper runs the work that its click
		// posts.
		shadowOf(activity).clickMenuItem(R.id.delete);
		ShadowLooper.idleMainLooper();
		waitFor(() -> !(current(activity) instanceof OfficialBlackOutEditFragment));
		Navajo delete = sent(PORTAL + "ProcessDeleteBlackOutDay");
		// The start time and the old remark identify the deleted day.
		assertEquals("2030-05-04 00:00:00.00", delete.getProperty("Input/StartDateTime").getValue());
		assertEquals("On holiday", delete.getProperty("Input/Info").getValue());
		waitFor(() -> texts(activity).contains(activity.getString(R.string.blackout_remove_success)));
	}
}
