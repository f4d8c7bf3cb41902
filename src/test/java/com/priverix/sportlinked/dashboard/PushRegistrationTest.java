/*
 * Drives the navigation shell under Robolectric to check how it registers the device for push
 * messages with the server. Each test signs a person in, sets the stub server's answer for the
 * register service, starts the activity, and then counts or inspects the register requests. The
 * GLOBAL shared preferences keep the registration id and app version between starts, so tests read
 * them to see the result and edit them to force another registration. Dialogs are found through
 * ShadowDialog, and waitFor or settle holds each check until the background request threads have
 * finished.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The shell registers the device for push through the GCM stand-in and the server. */
public class PushRegistrationTest extends ShellTestBase {

	/**
	 * Service path that count and last filter the stub server's recorded requests by.
	 */
	static final String REGISTER = "memberportal/external/push/ProcessRegisterDevice";

	/**
	 * The preferences file where the app keeps gcmRegId and appVersion; it is opened on the
	 * Robolectric application, so edits here are what the next start reads.
	 */
	static SharedPreferences global() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
	}

	/**
	 * Blocks until the newest dialog exists and is showing, then returns it; the register answer
	 * must already have led the app to open it.
	 */
	static Dialog question() {
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theShellRegistersThisDeviceOncePerAppVersion() throws Exception {
		signIn();
		start();
		// Registration runs on a background thread, so the count is awaited rather than asserted
		// right after start.
		waitFor(() -> count(REGISTER) == 1);
		StubServer.Request register = last(REGISTER);
		String regId = global().getString("gcmRegId", "");
		assertFalse(regId.isEmpty());
		assertEquals(regId, register.document.getProperty("Input/RegistrationId").getValue());
		assertEquals("false", register.document.getProperty("Input/OverrideOtherDevice").getValue());
		assertEquals(UNION, register.union);

		// A second start with the stored version unchanged sends nothing, which keeps the count at
		// 1.
		activity.finish();
		start();
		assertEquals(1, count(REGISTER));

		// Another app version registers again.
		global().edit().putInt("appVersion", -5).commit();
		// The stored appVersion is now -5, which differs from the running version, so the next
		// start registers again.
		activity.finish();
		start();
		waitFor(() -> count(REGISTER) == 2);
	}

	@Test
	public void boundToAnotherDeviceAsksToTakeThePushesOver() throws Exception {
		signIn();
		// The server answers with a BOUND_TO_OTHER_DEVICE condition error; its Description is
		// inserted into the message of the question.
		serve(REGISTER, array("ConditionErrors", prop("Id", "BOUND_TO_OTHER_DEVICE") + prop("Description", "Pixel of Jan")));
		start();
		Dialog asked = question();
		assertTrue(texts(asked.getWindow().getDecorView()).contains(activity.getString(R.string.push_bound_to_other_device_message, "Pixel of Jan")));
		// button2 is the dialog's negative button; declining sends nothing more, so only the first
		// request exists.
		asked.findViewById(android.R.id.button2).performClick();
		settle();
		assertEquals(1, count(REGISTER));

		activity.finish();
		// Clearing the stored id makes the next start register again, and the same question comes
		// up.
		global().edit().putString("gcmRegId", "").commit();
		start();
		// Accepting with button1 sends the request again with OverrideOtherDevice true; with the
		// second start's request this makes three.
		question().findViewById(android.R.id.button1).performClick();
		waitFor(() -> count(REGISTER) == 3);
		assertEquals("true", last(REGISTER).document.getProperty("Input/OverrideOtherDevice").getValue());
	}

	@Test
	public void aFailedRegistrationIsTriedAgainAtTheNextStart() throws Exception {
		signIn();
		// A body that does not parse as a document makes the registration fail, and the stored id
		// is left as an empty string, not removed.
		server.put(REGISTER, "not a document");
		start();
		waitFor(() -> count(REGISTER) == 1);
		settle();
		assertEquals("", global().getString("gcmRegId", null));

		// An empty answer counts as success, so the retry at the next start stores an id.
		serve(REGISTER, "");
		activity.finish();
		start();
		waitFor(() -> count(REGISTER) == 2);
		settle();
		assertFalse(global().getString("gcmRegId", "").isEmpty());
	}
}
