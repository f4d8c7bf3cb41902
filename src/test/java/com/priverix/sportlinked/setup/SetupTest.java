/*
 * Robolectric tests of the sign-in path, where PreLogin opens Login in login or register mode and
 * Login posts to a stub server whose canned responses, set with serve, decide which screen starts
 * next. preLoginClick, login and chooseLink drive the screens the way a user would. next polls for
 * the activity a screen starts, last and the request list read back what the server received, and
 * User.getUser and the GLOBAL preferences show what was stored. The server field and serve,
 * waitFor and texts come from the base class.
 */
package com.priverix.sportlinked.setup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.GuestUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** From PreLogin through Login, ChooseLink, Registration and Guest into the shell. */
@Config(shadows = {QuietSpinnerShadow.class, QuietSpinnerShadow.AppCompat.class})
public class SetupTest extends AppTestBase {

	// The service name that serve is keyed on and that recorded requests carry in request.service.
	static final String LOGIN = "memberportal/external/user/ProcessLogin";
	// Fills one Person array element. The first %s is PersonId and the second is FirstName; the
	// union KNVB, surname and gender are the same in every element.
	static final String PERSON = "<message name=\"Person\" type=\"array_element\"><property name=\"UnionId\" value=\"KNVB\"/>"
			+ "<property name=\"PersonId\" value=\"%s\"/><property name=\"PersonInternalId\" type=\"integer\"/>"
			+ "<property name=\"Initials\" value=\"J.\"/><property name=\"FirstName\" value=\"%s\"/><property name=\"Infix\" value=\"\"/>"
			+ "<property name=\"LastName\" value=\"Smit\"/><property name=\"Gender\" type=\"selection\"><option name=\"Man\" value=\"M\" selected=\"true\"/></property></message>";

	// Takes id and name in pairs, so persons("P1", "Jan", "P2", "Piet") yields an array of two
	// persons and persons() an empty array; the arguments must come in pairs or idAndNames[i + 1]
	// runs past the end.
	static String persons(String... idAndNames) {
		StringBuilder b = new StringBuilder("<message name=\"Person\" type=\"array\">");
		for (int i = 0; i < idAndNames.length; i += 2) {
			b.append(String.format(PERSON, idAndNames[i], idAndNames[i + 1]));
		}
		return b.append("</message>").toString();
	}

	/** PreLogin's button opens Login in the mode it stands for. */
	private static Intent preLoginClick(int button) {
		// A fresh PreLogin is built on every call, and the started intent is only taken off the
		// shadow's queue, not launched, so the caller decides when to build Login from it.
		PreLogin preLogin = Robolectric.buildActivity(PreLogin.class).setup().get();
		preLogin.findViewById(button).performClick();
		return shadowOf(preLogin).getNextStartedActivity();
	}

	// Returns as soon as the button is tapped, before any server reply, so callers follow up with
	// next or waitFor.
	private static Login login(String email, String password) {
		Login login = Robolectric.buildActivity(Login.class, preLoginClick(R.id.login)).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.button).performClick();
		return login;
	}

	/** The last request the server got for the service. */
	static StubServer.Request last(String service) {
		// Walks the whole list and keeps overwriting, so the latest of several requests to the
		// same service wins; with none the test fails with the service named.
		StubServer.Request found = null;
		for (StubServer.Request request : server.getRequests()) {
			if (request.service.equals(service)) {
				found = request;
			}
		}
		assertNotNull("no request for " + service, found);
		return found;
	}

	static Intent next(final Activity activity) {
		// The lambda can only capture an effectively final local, so the result travels out
		// through a one-element array; each poll takes the next started intent and stops once
		// there is one.
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}

	private static Context app() {
		// The application context, which both the stored User and the GLOBAL preferences are read
		// through.
		return RuntimeEnvironment.getApplication();
	}

	static boolean termsShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The progress spinner shown while a request runs is itself a Dialog, so it is excluded;
		// otherwise the spinner would pass for the terms dialog.
		return dialog != null && dialog.isShowing() && !(dialog instanceof com.priverix.sportlinked.util.ui.ProgressDialog);
	}

	@Test
	public void preLoginOpensLoginForLogInOrRegister() {
		Intent login = preLoginClick(R.id.login);
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The mode travels as the int extra "id"; the default 0 makes a missing extra fail both
		// checks.
		assertEquals(Login.REQUEST_CODE_LOGIN, login.getIntExtra("id", 0));
		assertEquals(Login.REQUEST_CODE_REGISTER, preLoginClick(R.id.register).getIntExtra("id", 0));

		Login screen = Robolectric.buildActivity(Login.class, login).setup().get();
		// In login mode the main button is labelled with the login string.
		assertEquals(screen.getString(R.string.login), ((Button) screen.findViewById(R.id.button)).getText().toString());
	}

	@Test
	public void logInWithOnePersonStoresItAndOpensRegistration() throws Exception {
		server.addAccount("jan@example.com", "pw");
		// A single person in the login reply leads straight to Registration, with that person
		// stored as the user.
		serve(LOGIN, persons("P1", "Jan"));
		Login login = login("jan@example.com", "pw");
		Intent started = next(login);

		assertEquals(Registration.class.getName(), started.getComponent().getClassName());
		// Index 0 holds the login because it is the first request this test makes.
		StubServer.Request request = server.getRequests().get(0);
		assertEquals(LOGIN, request.service);
		assertEquals("jan@example.com", request.document.getProperty("Input/Email").getValue());
		assertEquals("pw", request.document.getProperty("Input/Password").getValue());
		User user = User.getUser(app());
		assertTrue(user instanceof Person);
		assertEquals("P1", ((Person) user).getPersonId());
		assertEquals("KNVB", user.getUnionId());
		// The email entered is kept in the GLOBAL preferences under "username".
		assertEquals("jan@example.com", app().getSharedPreferences("GLOBAL", 0).getString("username", null));
	}

	@Test
	public void routesBackendClubSeveralAndNoPersons() throws Exception {
		server.addAccount("a@example.com", "pw");
		// A Backend message ranks above the person list sent with it: the user becomes a
		// BackendUser and the shell opens.
		serve(LOGIN, "<message name=\"Backend\"><property name=\"UnionId\" value=\"KNVB\"/></message>" + persons("P1", "Jan"));
		assertEquals(NavigationActivity.class.getName(), next(login("a@example.com", "pw")).getComponent().getClassName());
		assertTrue(User.getUser(app()) instanceof BackendUser);

		// A Club message with an empty person list also goes to the shell, as a ClubUser.
		serve(LOGIN, "<message name=\"Club\"><property name=\"UnionId\" value=\"KNVB\"/><property name=\"ClubId\" value=\"C1\"/></message>" + persons());
		assertEquals(NavigationActivity.class.getName(), next(login("a@example.com", "pw")).getComponent().getClassName());
		assertTrue(User.getUser(app()) instanceof ClubUser);

		serve(LOGIN, persons("P1", "Jan", "P2", "Piet"));
		Intent choose = next(login("a@example.com", "pw"));
		assertEquals(ChooseLink.class.getName(), choose.getComponent().getClassName());
		// With two persons, ChooseLink gets the whole reply document as a serializable extra, and
		// its Person array has both elements.
		assertEquals(2, ((Navajo) choose.getSerializableExtra(ChooseLink.EXTRA_KEY_NAME)).getMessage("Person").getArraySize());

		serve(LOGIN, persons());
		// No persons at all sends the user to Guest, stored as a GuestUser.
		assertEquals(Guest.class.getName(), next(login("a@example.com", "pw")).getComponent().getClassName());
		assertTrue(User.getUser(app()) instanceof GuestUser);
	}

	@Test
	public void wrongPasswordAndEmptyFieldsShowWrongCredentials() {
		server.addAccount("jan@example.com", "pw");
		final Login wrong = login("jan@example.com", "nope");
		// A wrong password and empty fields both end on the wrong-credentials text, start no
		// screen and leave no user stored.
		waitFor(() -> texts(wrong).contains(wrong.getString(R.string.wrong_credentials)));
		assertNull(shadowOf(wrong).getNextStartedActivity());

		final Login empty = login("", "");
		waitFor(() -> texts(empty).contains(empty.getString(R.string.wrong_credentials)));
		assertNull(shadowOf(empty).getNextStartedActivity());
		assertNull(User.getUser(app()));
	}

	@Test
	public void termsConditionAcceptedAddsTheApplication() {
		server.addAccount("jan@example.com", "pw");
		// A ConditionErrors reply with the SINGLE_ACCOUNT_ACCEPT_TERMS id makes Login ask for the
		// terms instead of failing.
		serve(LOGIN, "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ "<property name=\"Id\" value=\"SINGLE_ACCOUNT_ACCEPT_TERMS\"/><property name=\"Description\" value=\"terms\"/></message></message>");
		serve("memberportal/external/user/ProcessAddApplication", persons("P1", "Jan"));
		Login login = login("jan@example.com", "pw");
		waitFor(() -> termsShown());
		Dialog terms = ShadowDialog.getLatestDialog();
		assertTrue(texts(terms.getWindow().getDecorView()).contains(login.getString(R.string.single_account_accept_terms_title)));

		// button1 is the dialog's positive button; accepting sends ProcessAddApplication, whose
		// one-person reply leads on to Registration.
		terms.findViewById(android.R.id.button1).performClick();
		assertEquals(Registration.class.getName(), next(login).getComponent().getClassName());
		// Index 1, because the login request came first.
		StubServer.Request add = server.getRequests().get(1);
		assertEquals("memberportal/external/user/ProcessAddApplication", add.service);
		assertEquals("jan@example.com", add.document.getProperty("Input/Email").getValue());
		assertEquals("P1", ((Person) User.getUser(app())).getPersonId());
	}

	@Test
	public void termsDeclinedStaysOnLogin() {
		server.addAccount("jan@example.com", "pw");
		serve(LOGIN, "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ "<property name=\"Id\" value=\"SINGLE_ACCOUNT_ACCEPT_TERMS\"/><property name=\"Description\" value=\"terms\"/></message></message>");
		Login login = login("jan@example.com", "pw");
		waitFor(() -> termsShown());
		// button2 is the negative button; declining sends nothing more (one request in total),
		// starts no screen and keeps Login open.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, server.getRequests().size());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registerOpensLoginWithTheNewAccount() {
		// In register mode the same button posts ProcessRegisterAccount instead of logging in.
		Login register = Robolectric.buildActivity(Login.class, preLoginClick(R.id.register)).setup().get();
		((EditText) register.findViewById(R.id.email)).setText("new@example.com");
		((EditText) register.findViewById(R.id.password)).setText("pw2");
		register.findViewById(R.id.button).performClick();
		Intent started = next(register);
		assertEquals("memberportal/external/user/ProcessRegisterAccount", server.getRequests().get(0).service);
		assertEquals("new@example.com", server.getRequests().get(0).document.getProperty("Input/Email").getValue());
		assertEquals("pw2", server.getRequests().get(0).document.getProperty("Input/Password").getValue());

		// The Login started after registering is in login mode, comes filled with the new email
		// and password, and shows the new-account message.
		Login login = Robolectric.buildActivity(Login.class, started).setup().get();
		assertEquals(login.getString(R.string.login), ((Button) login.findViewById(R.id.button)).getText().toString());
		assertEquals("new@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
		assertEquals("pw2", ((EditText) login.findViewById(R.id.password)).getText().toString());
		waitFor(() -> texts(login).contains(login.getString(R.string.new_account_requested)));
	}

	@Test
	public void registerConditionShowsItsDescription() {
		// For any condition id the register flow shows the server's Description text as it stands.
		serve("memberportal/external/user/ProcessRegisterAccount", "<message name=\"ConditionErrors\" type=\"array\">"
				+ "<message name=\"ConditionErrors\" type=\"array_element\"><property name=\"Id\" value=\"X\"/><property name=\"Description\" value=\"Password too short\"/></message></message>");
		Login register = Robolectric.buildActivity(Login.class, preLoginClick(R.id.register)).setup().get();
		// Tapping with empty fields still reaches the server, whose condition reply is then shown.
		register.findViewById(R.id.button).performClick();
		waitFor(() -> texts(register).contains("Password too short"));
		assertNull(shadowOf(register).getNextStartedActivity());
	}

	@Test
	public void forgotPasswordRequestsANewOneAndClearsThePassword() {
		Login login = Robolectric.buildActivity(Login.class, preLoginClick(R.id.login)).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("jan@example.com");
		((EditText) login.findViewById(R.id.password)).setText("old");
		login.findViewById(R.id.forgot_password).performClick();
		// Forgot-password opens a second Login for a result with request code 1234, handing over
		// the typed email.
		org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(1234, forResult.requestCode);
		assertEquals("jan@example.com", forResult.intent.getStringExtra("email"));

		Login forgot = Robolectric.buildActivity(Login.class, forResult.intent).setup().get();
		// That screen hides the password field, posts ProcessRequestNewPassword, remembers the
		// email as username and finishes with RESULT_OK.
		assertEquals(android.view.View.GONE, forgot.findViewById(R.id.password).getVisibility());
		assertEquals("jan@example.com", ((EditText) forgot.findViewById(R.id.email)).getText().toString());
		forgot.findViewById(R.id.button).performClick();
		waitFor(forgot::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
		assertEquals("memberportal/external/user/ProcessRequestNewPassword", server.getRequests().get(0).service);
		assertEquals("jan@example.com", server.getRequests().get(0).document.getProperty("Input/Email").getValue());
		assertEquals("jan@example.com", app().getSharedPreferences("GLOBAL", 0).getString("username", null));

		// The result is handed to the first Login by hand; it then clears the old password and
		// shows the new-password message.
		shadowOf(login).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		waitFor(() -> texts(login).contains(login.getString(R.string.new_password_requested)));
	}

	private static ChooseLink chooseLink() {
		server.addAccount("a@example.com", "pw");
		serve(LOGIN, persons("P1", "Jan", "P2", "Piet"));
		// Two persons in the login reply, so the started intent is for ChooseLink and carries the
		// person list it shows.
		return Robolectric.buildActivity(ChooseLink.class, next(login("a@example.com", "pw"))).setup().get();
	}

	private static void tapRow(Activity activity, String text) {
		// Only rows the RecyclerView has laid out are counted as children, so the row must be on
		// screen; the first row whose text contains the given text is tapped.
		android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in\n" + texts(list));
	}

	@Test
	public void chooseLinkLinksTheTappedPerson() {
		ChooseLink choose = chooseLink();
		String shown = texts(choose);
		assertTrue(shown, shown.contains("Jan") && shown.contains("Piet"));
		tapRow(choose, "Piet");
		assertEquals(Registration.class.getName(), next(choose).getComponent().getClassName());
		// The link request names the tapped person, P2 for Piet, and is sent with the union KNVB
		// from the login reply; afterwards P2 is the stored person and Registration opens.
		StubServer.Request link = last("memberportal/external/user/ProcessLinkPerson");
		assertEquals("P2", link.document.getProperty("Input/PersonId").getValue());
		assertEquals("KNVB", link.union);
		assertEquals("P2", ((Person) User.getUser(app())).getPersonId());
	}

	@Test
	public void chooseLinkConditionsShowTheirTexts() {
		ChooseLink choose = chooseLink();
		// Each pair is a condition id and the text it should show. ALREADY_LINKED shows the
		// server's Description, and an unknown id such as OTHER falls back to no_expected_result.
		String[][] cases = {{"ALREADY_LINKED", "Linked elsewhere"}, {"NO_MATCH_FOUND", choose.getString(R.string.no_person_found)},
				{"NOT_WHITE_LISTED", choose.getString(R.string.not_whitelisted)}, {"BLACK_LISTED", choose.getString(R.string.personid_blacklisted)},
				{"INVALID_EMAIL", choose.getString(R.string.link_invalid_email)}, {"OTHER", choose.getString(R.string.no_expected_result)}};
		for (String[] c : cases) {
			// The reply is set again before each tap, so every tap on Jan meets that case's
			// condition.
			serve("memberportal/external/user/ProcessLinkPerson", "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
					+ "<property name=\"Id\" value=\"" + c[0] + "\"/><property name=\"Description\" value=\"Linked elsewhere\"/></message></message>");
			tapRow(choose, "Jan");
			waitFor(() -> texts(choose).contains(c[1]));
		}
		// No case links anyone: no screen starts and no user is stored.
		assertNull(shadowOf(choose).getNextStartedActivity());
		assertNull(User.getUser(app()));
	}

	@Test
	public void registrationSavesThePersonalDataAndOpensTheShell() throws Exception {
		server.addAccount("jan@example.com", "pw");
		serve(LOGIN, persons("P1", "Jan"));
		// The person reply is read from a resource file, with its <tml> and </tml> tags stripped.
		serve("memberportal/external/member/ProcessQueryPerson", new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/setup/person.xml")), "UTF-8").replaceAll("</?tml>", ""));
		Registration registration = Robolectric.buildActivity(Registration.class, next(login("jan@example.com", "pw"))).setup().get();
		// The form is filled in once the street name from that reply appears.
		waitFor(() -> "Dorpsstraat".equals(((EditText) registration.findViewById(R.id.street_name)).getText().toString()));
		// The token handed out at sign-in goes with the requests that follow.
		assertNotNull(last("memberportal/external/member/ProcessQueryPerson").token);

		((EditText) registration.findViewById(R.id.street_name)).setText("Kerkstraat");
		registration.findViewById(R.id.save).performClick();
		// Saving sends ProcessUpdatePerson with the edited street, then opens the shell with
		// FLAG_ACTIVITY_CLEAR_TASK and finishes Registration.
		Intent started = next(registration);
		assertEquals(NavigationActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(registration.isFinishing());
		StubServer.Request update = last("memberportal/external/member/ProcessUpdatePerson");
		assertEquals("Kerkstraat", update.document.getProperty("Person/Address/StreetName").getValue());
	}

	@Test
	public void guestContinuesToTheShell() {
		Guest guest = Robolectric.buildActivity(Guest.class).setup().get();
		// Guest's next button opens the shell with no server call.
		guest.findViewById(R.id.next).performClick();
		assertEquals(NavigationActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
	}
}
