/*
 * Opens the settings screen from the shell's drawer and checks which preferences it shows and what
 * each one does: flags stored in the GLOBAL preferences, requests to the stub server, dialogs, and
 * navigation to other fragments. The helpers read the preference rows through the adapter of the
 * fragment's root ListView, so shownSettings and click see category titles and preferences in
 * display order. signIn prepares a person with the base class's served answers. store writes a
 * club login or a club person straight into User, so a test can check how the list changes with
 * the kind of user. The class runs with a tall screen qualifier and registers the
 * QuietSpinnerShadow shadows.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.person.MyTransfersFragment;
import com.priverix.sportlinked.person.PersonalDataFragment;
import com.priverix.sportlinked.setup.QuietSpinnerShadow;
import com.priverix.sportlinked.setup.SplashScreen;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Every preference of the settings screen does what MainPreferencesFragment codes. */
@Config(qualifiers = "w400dp-h2000dp", shadows = {QuietSpinnerShadow.class, QuietSpinnerShadow.AppCompat.class})
public class SettingsTest extends ShellTestBase {

	// The same register service the shell uses at start; the preferred-device preference sends to
	// it as well.
	static final String REGISTER = "memberportal/external/push/ProcessRegisterDevice";
	// Service the primary-club picker asks for the user's clubs.
	static final String CLUBS = "memberportal/external/user/ProcessQueryClubs";

	static android.content.SharedPreferences global() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
	}

	// Casts main() to the preferences fragment; this throws ClassCastException if another fragment
	// is in the content frame.
	ListView settings() {
		return (ListView) ((MainPreferencesFragment) main()).getRoot();
	}

	/** The preferences shown (categories too), one title per line. */
	String shownSettings() {
		// Category rows are adapter items as well, so the expected strings in the tests interleave
		// category titles such as Account with their preferences.
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < settings().getAdapter().getCount(); i++) {
			b.append(((Preference) settings().getAdapter().getItem(i)).getTitle()).append('\n');
		}
		return b.toString();
	}

	void click(String key) {
		// Matches rows by preference key, not by title; the row view is built fresh with getView
		// and passed to performItemClick, so the list's click listener runs as it would on a tap.
		for (int i = 0; i < settings().getAdapter().getCount(); i++) {
			if (key.equals(((Preference) settings().getAdapter().getItem(i)).getKey())) {
				settings().performItemClick(settings().getAdapter().getView(i, null, settings()), i, i);
				// An always-true wait lets work that the click posted run before the caller goes
				// on.
				waitFor(() -> true);
				return;
			}
		}
		// On a miss, the error lists the visible titles, so a hidden preference is easy to see.
		throw new AssertionError("no preference " + key + " in\n" + shownSettings());
	}

	// Looks the preference up by key through the fragment, unlike click, which scans only the rows
	// the adapter shows.
	Preference preference(String key) {
		return ((MainPreferencesFragment) main()).findPreference(key);
	}

	void openSettings() {
		start();
		clickDrawer("Settings");
		// The rows appear only after the fragment is attached, so clicks wait for a non-empty
		// adapter.
		waitFor(() -> settings().getAdapter() != null && settings().getAdapter().getCount() > 0);
	}

	static Dialog dialog() {
		// Progress dialogs are skipped, so the caller gets the question or list dialog that
		// follows a request.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof com.priverix.sportlinked.util.ui.ProgressDialog));
		return ShadowDialog.getLatestDialog();
	}

	static void store(String name, String props, boolean club) throws Exception {
		// Wraps the properties in a one-message tml document and parses it, so User receives a
		// real Navajo message of the given name.
		Navajo doc = NavajoFactory.getInstance().createNavajo(new ByteArrayInputStream(("<tml><message name=\"" + name + "\">" + props + "</message></tml>").getBytes("UTF-8")));
		if (club) {
			User.setClubUser(RuntimeEnvironment.getApplication(), doc.getMessage(name));
		} else {
			User.setUser(RuntimeEnvironment.getApplication(), doc.getMessage(name));
		}
		// Sets LOGIN_FLOW_COMPLETED in GLOBAL next to the stored user.
		global().edit().putBoolean("LOGIN_FLOW_COMPLETED", true).commit();
	}

	@Test
	public void aPersonSetsPushDataAndPrimaryClub() throws Exception {
		signIn();
		// Answers for personal data and an empty transfer list are served so that my_data and
		// my_transfers can open their screens later in the test.
		serve("memberportal/external/member/ProcessQueryPerson", personalData());
		serve("memberportal/external/member/transfer/ProcessQueryTransfers", array("Transfer"));
		openSettings();
		assertEquals("Push messages\nReceive push messages\nUse this device for push messages\nMy data\nEdit my personal data\nMy transfers\n"
				+ "My club\nPrimary club\nAccount\nLog off\nDelete account\n", shownSettings());

		// Push on and off, mirrored for PushReceiver.
		assertTrue(((CheckBoxPreference) preference("enable_push_message")).isChecked());
		// Each click toggles the checkbox; pushEnabled in GLOBAL follows it and is read with the
		// opposite default, so a missing key would fail.
		click("enable_push_message");
		assertFalse(global().getBoolean("pushEnabled", true));
		click("enable_push_message");
		assertTrue(global().getBoolean("pushEnabled", false));

		// This device takes the pushes over from another one.
		String regId = global().getString("gcmRegId", null);
		// An empty answer is success, which shows the made_preferred_push_device text.
		serve(REGISTER, "");
		click("make_preferred_push_device");
		waitFor(() -> texts(activity).contains(activity.getString(R.string.made_preferred_push_device)));
		assertEquals(regId, last(REGISTER).document.getProperty("Input/RegistrationId").getValue());
		assertEquals("true", last(REGISTER).document.getProperty("Input/OverrideOtherDevice").getValue());
		// The preference stays enabled after a success, so it can be used again.
		assertTrue(preference("make_preferred_push_device").isEnabled());

		// The primary club is picked from the user's clubs and shown as the summary.
		serve(CLUBS, array("Club", prop("ClubId", "C1") + prop("ClubName", "Club Een") + prop("City", "Utrecht"),
				prop("ClubId", "C2") + prop("ClubName", "Club Twee") + prop("City", "Delft")));
		// Two Club elements are served; position 1 in the dialog is the second, C2.
		click("set_primary_club");
		Dialog clubs = dialog();
		android.widget.ListView list = ((android.support.v7.app.AlertDialog) clubs).getListView();
		assertTrue(texts(list).contains("Club Twee"));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		waitFor(() -> "C2".equals(global().getString("primaryClubId", null)));
		assertEquals("Club Twee", global().getString("primaryClubName", null));
		assertEquals("Club Twee", preference("set_primary_club").getSummary());
		// The club query carries the signed-in person's id, P1.
		assertEquals("P1", last(CLUBS).document.getProperty("Input/PersonId").getValue());

		click("my_data");
		waitFor(() -> main() instanceof PersonalDataFragment);
		// Back leaves the personal data screen and returns to the settings fragment.
		activity.onBackPressed();
		waitFor(() -> main() instanceof MainPreferencesFragment);
		click("my_transfers");
		waitFor(() -> main() instanceof MyTransfersFragment);
	}

	@Test
	public void preferredDeviceRefusedAndNoClubsToPick() throws Exception {
		signIn();
		openSettings();
		// A condition error that is not a warning makes the preferred-device request fail and
		// shows the failure text.
		serve(REGISTER, array("ConditionErrors", prop("Id", "NOT_ALLOWED") + prop("Description", "no")));
		click("make_preferred_push_device");
		waitFor(() -> texts(activity).contains(activity.getString(R.string.made_preferred_push_device_failed)));

		// An empty Club array gives the no_primary_club text, and primaryClubId stays unset.
		serve(CLUBS, array("Club"));
		click("set_primary_club");
		waitFor(() -> texts(activity).contains(activity.getString(R.string.no_primary_club)));
		assertNull(global().getString("primaryClubId", null));
	}

	@Test
	public void logOffClearsTheUserAndRestarts() throws Exception {
		signIn();
		openSettings();
		click("logoff");
		// Logging off starts the splash screen and finishes the shell.
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertNull(User.getUser(RuntimeEnvironment.getApplication()));
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void deleteAccountAsksThenDeletesKillsAndRestarts() throws Exception {
		signIn();
		// A token is stored first, so the delete request can be seen to carry it.
		RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", Context.MODE_PRIVATE).edit().putString("token", "t1").commit();
		openSettings();
		click("delete");
		// button2 cancels, so no delete request reaches the server.
		dialog().findViewById(android.R.id.button2).performClick();
		waitFor(() -> true);
		assertEquals(0, count("memberportal/external/user/ProcessDeleteAccount"));

		click("delete");
		dialog().findViewById(android.R.id.button1).performClick();
		// Confirming sends the delete request; the activity finishing marks the end of that flow.
		waitFor(activity::isFinishing);
		assertEquals("t1", last("memberportal/external/user/ProcessDeleteAccount").token);
		assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(User.getUser(RuntimeEnvironment.getApplication()));
		// The account is gone, and so is its sign-in.
		assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("TOKEN", Context.MODE_PRIVATE).getString("token", null));
	}

	@Test
	public void settingsFitTheUser() throws Exception {
		// A club login: the match form's clock, no personal data, club or account deletion.
		store("Club", prop("UnionId", UNION) + prop("ClubId", "C7"), true);
		// store skips signIn, so competition, favorites and home content answers are served here
		// before the shell starts.
		serve(COMPETITION, array("Teams"));
		serve(FAVORITES, favorites("", "", ""));
		serve(HOME_CONTENT, homeContent("x"));
		openSettings();
		// A club login sees only push, the match form's clock and log off, with no delete entry.
		assertEquals("Push messages\nReceive push messages\nUse this device for push messages\nMatch form\nClock counts down\nAccount\nLog off\n", shownSettings());
		assertTrue(((CheckBoxPreference) preference("clock_direction")).isChecked());
		// Unchecking the clock preference writes descendingClock false; the default of true makes
		// a missing key fail.
		click("clock_direction");
		assertFalse(global().getBoolean("descendingClock", true));
		// Finishing before storing the next user makes openSettings build a fresh activity for
		// that user.
		activity.finish();

		// A club person: personal data but no transfers, and the primary club cannot be chosen.
		store("Person", prop("UnionId", UNION) + prop("PersonId", "P2") + prop("ClubId", "C7") + prop("PersonInternalId", "I2"), false);
		openSettings();
		// The club person sees My data but no transfers, club or match form entries.
		assertEquals("Push messages\nReceive push messages\nUse this device for push messages\nMy data\nEdit my personal data\nAccount\nLog off\nDelete account\n", shownSettings());
	}
}
