/*
 * Tests the my-transfers screen opened from the settings list. One transfer is served, its row
 * text is compared line by line, and tapping the leaving club's part shows a dialog with that
 * party's status and remark. transfer builds one Transfer array element holding the status of the
 * leaving club, the receiving club and the union, an optional remark from the leaving club and a
 * sticky flag.
 */
package com.priverix.sportlinked.person;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.MainPreferencesFragment;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

/** My transfers, from the settings. */
public class MyTransfersTest extends PersonTestBase {

	/**
	 * When fromRemarks is null the property is left out altogether, rather than sent empty.
	 */
	static String transfer(String from, String to, String union, String fromRemarks, String sticky) {
		return "<message name=\"Transfer\" type=\"array_element\"><property name=\"unionstatusid\" value=\"" + union + "\"/><property name=\"fromstatusid\" value=\"" + from
				+ "\"/><property name=\"tostatusid\" value=\"" + to + "\"/><property name=\"createdate\" value=\"2024-06-01 10:00:00.000\"/>"
				+ "<property name=\"startdate\" value=\"2024-07-01 00:00:00.000\"/>" + (fromRemarks == null ? "" : "<property name=\"fromremarks\" value=\"" + fromRemarks + "\"/>")
				+ "<property name=\"SportDescription\" value=\"Korfball\"/><property name=\"sticky\" value=\"" + sticky + "\"/>"
				+ "<message name=\"From\"><property name=\"ClubId\" value=\"CL1\"/><property name=\"ClubName\" value=\"KV Eagles\"/><property name=\"City\" value=\"Utrecht\"/></message>"
				+ "<message name=\"To\"><property name=\"ClubId\" value=\"CL2\"/><property name=\"ClubName\" value=\"KV Hawks\"/><property name=\"City\" value=\"Zeist\"/></message></message>";
	}

	@Test
	public void myTransfersFromTheSettingsShowEachPartysStatus() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		servePersonPage("");
		serve(MEMBER + "transfer/ProcessQueryTransfers", "<message name=\"Transfer\" type=\"array\">" + transfer("CONFIRM", "APPROVED", "CONFIRM", "Fee unpaid", "0") + "</message>");
		NavigationActivity activity = startAsP1();
		drawer(activity, activity.getString(R.string.settings));
		MainPreferencesFragment settings = waitForScreen(activity, MainPreferencesFragment.class);
		ListView preferences = (ListView) settings.getView();
		waitFor(() -> preferences.getAdapter() != null);
		// The settings entry is found by the start of its row text, since the row holds more text;
		// every matching entry is clicked.
		for (int i = 0; i < preferences.getAdapter().getCount(); i++) {
			if (texts(preferences.getAdapter().getView(i, null, preferences)).startsWith(activity.getString(R.string.my_transfers))) {
				// Clicks with a null view, and with both position and id set to i.
				preferences.performItemClick(null, i, i);
			}
		}
		MyTransfersFragment transfers = waitForScreen(activity, MyTransfersFragment.class);
		RecyclerView list = (RecyclerView) transfers.getView().findViewById(R.id.list);
		waitFor(() -> texts(list).contains("KV Hawks"));
		// The club I leave added a remark, which shows in place of its city.
		assertEquals("Korfball\n1 juli 2024\nKV Eagles\nFee unpaid\nKV Hawks\nZeist\nU1\n" + activity.getString(R.string.ui_transfer_create_date) + "\n1 juni 2024\n"
				+ activity.getString(R.string.ui_transfer_sticky) + "\n" + activity.getString(R.string.no) + "\n", texts(list));
		// The transfer query must go to the signed-in union.
		assertEquals("U1", request(MEMBER + "transfer/ProcessQueryTransfers").union);

		list.getChildAt(0).findViewById(R.id.from_container).performClick();
		AlertDialog from = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog text is the detail format filled with the confirm status label, matching
		// fromstatusid CONFIRM, and the leaving club's remark.
		assertEquals(activity.getString(R.string.transfer_detail_format, activity.getString(R.string.transfer_confirm), "Fee unpaid"),
				((TextView) from.findViewById(android.R.id.message)).getText().toString());
	}
}
