/*
 * Robolectric tests of the volunteering screens: the points status, preferred tasks, weekly
 * availability, and the task details page with its places, sign-up, withdrawal, take-over and the
 * manager's actions. Canned answers come from helpers such as volunteerData, task, occurrence,
 * participant, array and refused, and each is registered with serve before the action that sends
 * the request. A test opens the status page with openVolunteering or a task's details through the
 * program with openTask. It then checks the text on screen and the last document sent to a
 * service, which sent returns. Tests that sign in P9 act as the task manager, while P1 is an
 * ordinary volunteer.
 */
package com.priverix.sportlinked.volunteer;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.priverix.navajo.document.Navajo;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Volunteering, from the drawer's volunteering entry. */
public class VolunteerTest extends VolunteeringTestBase {

	/**
	 * The status data is served before start so that the first query the status page sends
	 * receives it; only after that is the volunteering entry of the drawer opened.
	 */
	private NavigationActivity openVolunteering(String data) throws Exception {
		signInPerson("U1", "P1");
		serve(SERVICES + "ProcessQueryVolunteerDataForPerson", data);
		NavigationActivity activity = start();
		openDrawerEntry(activity, activity.getString(R.string.volunteer_settings));
		return activity;
	}

	@Test
	public void volunteerStatusShowsPointsSummary() throws Exception {
		// With 10 points required, 4 done and 3 planned, the status line must read "4 of 10 points
		// done, 3 planned".
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 2, true)));
		assertTrue(current(activity) instanceof VolunteerPreferencesFragment);
		waitFor(() -> "4 of 10 points done, 3 planned".equals(((TextView) activity.findViewById(R.id.progress_text)).getText().toString()));
		// The first status query must have gone to union U1.
		assertEquals("U1", server.getRequests().stream().filter(r -> r.service.endsWith("ProcessQueryVolunteerDataForPerson")).findFirst().get().union);
	}

	/** The document of the last request to this service. */
	static Navajo sent(String service) {
		// Runs through every request in order and keeps replacing the result, so it returns the
		// document of the latest request to that service, or null when none was sent; the tests
		// poll it inside waitFor.
		Navajo found = null;
		for (server.StubServer.Request r : server.getRequests()) {
			if (r.service.equals(service)) {
				found = r.document;
			}
		}
		return found;
	}

	@Test
	public void preferredTaskTickedIsSavedAndShown() throws Exception {
		// Two tasks are served: T1 starts ticked and T2 unticked.
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 2, true), task("T2", "Cleaning", false, 2, true)));
		waitFor(() -> ((TextView) activity.findViewById(R.id.progress_text)).length() > 0);
		tap(activity.findViewById(R.id.tasks));
		waitFor(() -> current(activity) instanceof VolunteerTaskListFragment);
		final RecyclerView list = (RecyclerView) current(activity).getView().findViewById(R.id.list);
		waitFor(() -> list.getAdapter().getItemCount() == 2);
		assertTrue(((CheckBox) row(list, "Bar").findViewById(R.id.active)).isChecked());
		assertFalse(((CheckBox) row(list, "Cleaning").findViewById(R.id.active)).isChecked());

		// The status answer is served again with T2 active before the tap, because after the
		// update the list is loaded again from this query.
		serve(SERVICES + "ProcessQueryVolunteerDataForPerson", volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 2, true), task("T2", "Cleaning", true, 2, true)));
		tap(row(list, "Cleaning").findViewById(R.id.active));
		waitFor(() -> sent(SERVICES + "ProcessUpdatePreferredTasks") != null);
		Navajo update = sent(SERVICES + "ProcessUpdatePreferredTasks");
		// The update names only the tapped task T2 with its new state, together with the relation
		// end value taken from the served data.
		assertEquals("T2", update.getProperty("Input/TaskId").getValue());
		assertEquals("true", update.getProperty("Input/Active").getValue());
		assertEquals("2024-12-31", update.getProperty("Input/RelationEnd").getValue());
		// The list is loaded again and shows the server's new state.
		waitFor(() -> server.getRequests().stream().filter(r -> r.service.endsWith("ProcessQueryVolunteerDataForPerson")).count() == 2);
		waitFor(() -> hasRow(list, "Cleaning") && ((CheckBox) row(list, "Cleaning").findViewById(R.id.active)).isChecked());
	}

	@Test
	public void weeklyAvailabilityDayTickedIsSaved() throws Exception {
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 2, true)));
		waitFor(() -> ((TextView) activity.findViewById(R.id.progress_text)).length() > 0);
		tap(activity.findViewById(R.id.availability));
		waitFor(() -> current(activity) instanceof VolunteerAvailabilityPositiveFragment);
		final RecyclerView list = (RecyclerView) current(activity).getView().findViewById(R.id.list);
		// Seven rows, one per weekday, labelled with Dutch day names; Monday starts unticked with
		// a 09:00 time, and Saturday starts ticked.
		waitFor(() -> list.getAdapter().getItemCount() == 7);
		View monday = row(list, "maandag");
		assertTrue(texts(monday).contains("09:00"));
		assertFalse(((CheckBox) monday.findViewById(R.id.active)).isChecked());
		assertTrue(((CheckBox) row(list, "zaterdag").findViewById(R.id.active)).isChecked());

		// The answer to the update is the same data with AvailableMon switched to true, so the
		// reloaded list keeps Monday ticked.
		serve(SERVICES + "ProcessUpdatePersonAvailability", volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 2, true)).replace("\"AvailableMon\" type=\"string\" value=\"false", "\"AvailableMon\" type=\"string\" value=\"true"));
		tap(monday);
		waitFor(() -> sent(SERVICES + "ProcessUpdatePersonAvailability") != null);
		Navajo update = sent(SERVICES + "ProcessUpdatePersonAvailability");
		// Tapping one day sends the whole week: Monday now true, Saturday still true and Tuesday
		// still false.
		assertEquals("true", update.getProperty("PersonAvailability/AvailableMon").getValue());
		assertEquals("true", update.getProperty("PersonAvailability/AvailableSat").getValue());
		assertEquals("false", update.getProperty("PersonAvailability/AvailableTue").getValue());
		waitFor(() -> hasRow(list, "maandag") && ((CheckBox) row(list, "maandag").findViewById(R.id.active)).isChecked());
	}

	/** Opens the program from the drawer and taps the task's row, as the user does. */
	static VolunteerTaskDetailsFragment openTaskFromProgram(final NavigationActivity activity, String occurrence, String participants) {
		// The user's program holds the one volunteering occurrence, and the participants query
		// answers with the given rows; both are served before the drawer click because the pages
		// request them as they open.
		serve("memberportal/external/user/ProcessQueryProgram", array("VolunteerActivity", occurrence));
		serve(SERVICES + "ProcessQueryVolunteerTaskParticipants", array("Participants", participants));
		openDrawerEntry(activity, activity.getString(R.string.program));
		waitFor(() -> current(activity) != null && current(activity).getView() != null);
		final RecyclerView program = (RecyclerView) current(activity).getView().findViewById(R.id.list);
		// waitForRow waits until a row shows that text and returns it for the click.
		waitForRow(program, "Bar").performClick();
		waitFor(() -> current(activity) instanceof VolunteerTaskDetailsFragment);
		return (VolunteerTaskDetailsFragment) current(activity);
	}

	static RecyclerView volunteers(VolunteerTaskDetailsFragment details) {
		return (RecyclerView) details.getView().findViewById(R.id.volunteers);
	}

	@Test
	public void taskDetailsShowManagerParticipantsAndOpenSlots() throws Exception {
		signInPerson("U1", "P1");
		NavigationActivity activity = start();
		VolunteerTaskDetailsFragment details = openTaskFromProgram(activity, occurrence("T1", "Bar", 4, true),
				participant("P2", "Piet", "Puk", "subscribed") + participant("P3", "Roos", "Rood", "withdraw"));
		final RecyclerView list = volunteers(details);
		// The text of the whole list is collected through layout, since the page shows the task
		// description, requirements, manager and participants in the same RecyclerView.
		waitFor(() -> texts(layout(list)).contains("Piet"));
		String shown = texts(layout(list));
		System.out.println("Task details show:\n" + shown);
		assertTrue(shown.contains("Bar at the club house"));
		assertTrue(shown.contains("16+, First aid"));
		assertTrue(shown.contains("Mia"));
		assertTrue(shown.contains("Signed up"));
		assertTrue(shown.contains("Withdrawn"));
		// Four places: two taken, two open.
		assertEquals(2, shown.split("Open place. Sign up!", -1).length - 1);
		// The participants query carries the event uid E-T1 and the task id T1.
		Navajo query = sent(SERVICES + "ProcessQueryVolunteerTaskParticipants");
		assertEquals("E-T1", query.getProperty("Input/EventUID").getValue());
		assertEquals("T1", query.getProperty("Input/TaskId").getValue());
	}

	/**
	 * Participant rows reused across tests; P1 is the signed-in user in openTask(String).
	 */
	private static final String PIET = participant("P2", "Piet", "Puk", "subscribed");
	private static final String ROOS = participant("P3", "Roos", "Rood", "withdraw");
	private static final String ME = participant("P1", "Ik", "Zelf", "subscribed");
	/**
	 * Every sign-up, withdrawal, take-over and assignment goes to this one status service.
	 */
	private static final String STATUS = SERVICES + "ProcessUpdateStatusForVolunteerTask";

	private VolunteerTaskDetailsFragment openTask(String participants) throws Exception {
		return openTask("P1", participants);
	}

	private VolunteerTaskDetailsFragment openTask(String personId, String participants) throws Exception {
		signInPerson("U1", personId);
		NavigationActivity activity = start();
		final VolunteerTaskDetailsFragment details = openTaskFromProgram(activity, occurrence("T1", "Bar", 4, true), participants);
		// Waits for the participant rows so that each test starts with the places already shown.
		waitFor(() -> texts(layout(volunteers(details))).contains("Piet"));
		return details;
	}

	@Test
	public void signUpWithServerWarningConfirmed() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET + ROOS);
		// The server checks first and warns; the app lists its warnings and signs up when confirmed.
		serve(STATUS, array("Participants", PIET, ROOS, ME) + array("ResultArray", element("ResultArray", prop("ErrorText", "Not Available On Saturday"))));
		tap(row(volunteers(details), activityString(details, R.string.volunteer_not_yet_subscribed)));
		// The first confirm answers the sign-up question; the request then goes out with
		// validation on and status subscribed.
		assertTrue(confirm().contains("Sign up for this task?"));
		waitFor(() -> question() != null);
		assertEquals("true", sent(STATUS).getProperty("Input/ExecuteValidation").getValue());
		assertEquals("subscribed", sent(STATUS).getProperty("VolunteerTask/Status").getValue());
		// The warning shows lower-cased as a bullet in a second question, so "Not Available On
		// Saturday" becomes "• not available on saturday"; confirming it sends the request again
		// with ExecuteValidation false.
		assertTrue(confirm().contains("\u2022 not available on saturday"));
		waitFor(() -> "false".equals(sent(STATUS).getProperty("Input/ExecuteValidation").getValue()));
		waitFor(() -> !progressShown());
		assertTrue(texts(row(volunteers(details), "Ik")).contains("Signed up"));
	}

	@Test
	public void withdrawFromMySlot() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET + ME);
		// The answer shows the user's own row as withdrawn, and the withdraw button on that row
		// must send status withdraw.
		serve(STATUS, array("Participants", PIET, participant("P1", "Ik", "Zelf", "withdraw")));
		tap(row(volunteers(details), "Ik").findViewById(R.id.withdraw));
		assertTrue(confirm().contains("Withdraw from this task?"));
		waitFor(() -> sent(STATUS) != null);
		assertEquals("withdraw", sent(STATUS).getProperty("VolunteerTask/Status").getValue());
		waitFor(() -> hasRow(volunteers(details), "Ik") && texts(row(volunteers(details), "Ik")).contains("Withdrawn"));
	}

	@Test
	public void takeOverWithdrawnSlot() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET + ROOS);
		// Tapping the withdraw button on another person's withdrawn row offers to take over that
		// place.
		serve(STATUS, array("Participants", PIET, participant("P3", "Roos", "Rood", "remove"), ME));
		tap(row(volunteers(details), "Roos").findViewById(R.id.withdraw));
		confirm();
		waitFor(() -> sent(STATUS) != null);
		Navajo takeOver = sent(STATUS);
		assertEquals("subscribed", takeOver.getProperty("VolunteerTask/Status").getValue());
		// The take-over signs the user up and carries the withdrawn person's activity AP3 with
		// status remove in its VolunteerActivity message.
		assertEquals("AP3", takeOver.getMessage("VolunteerActivity").getElements().get(0).getProperty("ActivityId").getValue());
		assertEquals("remove", takeOver.getMessage("VolunteerActivity").getElements().get(0).getProperty("Status").getValue());
		waitFor(() -> hasRow(volunteers(details), "Ik") && texts(row(volunteers(details), "Ik")).contains("Signed up"));
	}

	static String activityString(VolunteerTaskDetailsFragment f, int id) {
		return f.getString(id);
	}

	/** The task manager taps volunteers' rows; each turns over and the action bar offers what to do with them. */
	private android.support.v7.view.ActionMode select(VolunteerTaskDetailsFragment details, String... names) throws Exception {
		// Each tap selects one row, and finishAnimations ends its turning animation before the
		// next tap.
		for (String name : names) {
			View row = row(volunteers(details), name);
			tap(row);
			finishAnimations(row);
		}
		// The action mode is read by reflection from the actionMode field, which is declared on
		// AnalyticsAppCompatFragment; getDeclaredField must therefore be called on that class and
		// not on the details fragment's own class.
		java.lang.reflect.Field mode = com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment.class.getDeclaredField("actionMode");
		mode.setAccessible(true);
		return (android.support.v7.view.ActionMode) mode.get(details);
	}

	private static void choose(VolunteerTaskDetailsFragment details, android.support.v7.view.ActionMode mode, int item) {
		// Calls the callback as a tap on the action bar item would, then idles the main looper so
		// the queued work runs before the test goes on.
		details.actionModeCallback.onActionItemClicked(mode, mode.getMenu().findItem(item));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void taskManagerRemovesSelectedVolunteer() throws Exception {
		// P9 manages the task, so the delete item shows; the delete request lists only the
		// selected activity AP2 together with the event uid.
		VolunteerTaskDetailsFragment details = openTask("P9", PIET + ROOS);
		android.support.v7.view.ActionMode mode = select(details, "Piet");
		assertTrue(mode.getMenu().findItem(R.id.delete).isVisible());
		serve(SERVICES + "ProcessDeleteVolunteerTasks", array("Participants", ROOS));
		choose(details, mode, R.id.delete);
		waitFor(() -> !texts(layout(volunteers(details))).contains("Piet"));
		Navajo delete = sent(SERVICES + "ProcessDeleteVolunteerTasks");
		assertEquals(1, delete.getMessage("VolunteerActivity").getArraySize());
		assertEquals("AP2", delete.getMessage("VolunteerActivity").getElements().get(0).getProperty("ActivityId").getValue());
		assertEquals("E-T1", delete.getProperty("Input/EventUID").getValue());
	}

	@Test
	public void taskManagerFindsAndAssignsVolunteer() throws Exception {
		VolunteerTaskDetailsFragment details = openTask("P9", PIET);
		final NavigationActivity activity = (NavigationActivity) details.getActivity();
		serve(SERVICES + "ProcessSearchVolunteerTaskParticipants", array("Participants", participant("P4", "Kees", "Kok", "")));
		// The manager's tap on an open place opens the search page, which first lists the
		// available volunteers.
		tap(row(volunteers(details), "Open place."));
		waitFor(() -> current(activity) instanceof VolunteerSearchFragment);
		final VolunteerSearchFragment search = (VolunteerSearchFragment) current(activity);
		final RecyclerView found = (RecyclerView) search.getView().findViewById(R.id.list);
		// The available volunteers come first, then the manager searches by name.
		waitFor(() -> texts(layout(found)).contains("Kees"));
		// The search answer is changed before the name search so that its result can be told apart
		// from the first list.
		serve(SERVICES + "ProcessSearchVolunteerTaskParticipants", array("Participants", participant("P5", "Jan", "Jansen", "")));
		((android.widget.EditText) search.getView().findViewById(R.id.query)).setText("jan");
		tap(search.getView().findViewById(R.id.search));
		waitFor(() -> texts(layout(found)).contains("Jan"));
		assertEquals("jan", sent(SERVICES + "ProcessSearchVolunteerTaskParticipants").getProperty("Input/Query").getValue());

		serve(STATUS, array("Participants", PIET, participant("P5", "Jan", "Jansen", "assigned")));
		tap(row(found, "Jan"));
		waitFor(() -> current(activity) instanceof VolunteerTaskDetailsFragment);
		Navajo assign = sent(STATUS);
		// Assigning sends the chosen volunteer's object id I5 with status assigned and returns to
		// the details page, which then shows that person as assigned.
		assertEquals("I5", assign.getProperty("VolunteerTask/ObjectId").getValue());
		assertEquals("assigned", assign.getProperty("VolunteerTask/Status").getValue());
		final VolunteerTaskDetailsFragment back = (VolunteerTaskDetailsFragment) current(activity);
		waitFor(() -> texts(layout(volunteers(back))).contains("Jan"));
		assertTrue(texts(row(volunteers(back), "Jan")).contains("Assigned"));
	}

	@Test
	public void taskManagerMailsAndTextsSelectedVolunteers() throws Exception {
		VolunteerTaskDetailsFragment details = openTask("P9", PIET + ROOS);
		android.support.v7.view.ActionMode mode = select(details, "Piet", "Roos");
		choose(details, mode, R.id.mail);
		android.content.Intent chooser = org.robolectric.Shadows.shadowOf(details.getActivity()).getNextStartedActivity();
		android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		// Mailing two selected volunteers starts a chooser whose mail intent holds both addresses
		// in selection order, with the task name as subject.
		assertEquals(java.util.Arrays.asList("piet@example.com", "roos@example.com"), java.util.Arrays.asList(mail.getStringArrayExtra(android.content.Intent.EXTRA_EMAIL)));
		assertEquals("Bar", mail.getStringExtra(android.content.Intent.EXTRA_SUBJECT));

		// The test selects the rows again before the text message action.
		mode = select(details, "Piet", "Roos");
		choose(details, mode, R.id.sms);
		android.content.Intent sms = org.robolectric.Shadows.shadowOf(details.getActivity()).getNextStartedActivity();
		// The sms uri lists each number followed by a semicolon, the last one included.
		assertEquals("smsto:0612P2;0612P3;", sms.getDataString());
	}

	/** A screen tall enough for every place: the first layout after the participants arrive shows them all. */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w400dp-h3000dp")
	public void everyOpenPlaceShowsOnceTheParticipantsArrive() throws Exception {
		signInPerson("U1", "P1");
		NavigationActivity activity = start();
		// Eight places and one participant leave seven open rows; the test counts them only after
		// the participants query and once the refresh spinner has stopped.
		final VolunteerTaskDetailsFragment details = openTaskFromProgram(activity, occurrence("T1", "Bar", 8, true), PIET);
		final android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) details.getView().findViewById(R.id.swipeContainer);
		waitFor(() -> sent(SERVICES + "ProcessQueryVolunteerTaskParticipants") != null && !swipe.isRefreshing());
		String shown = texts(volunteers(details));
		assertTrue(shown.contains("Piet"));
		assertEquals(7, shown.split(activity.getString(R.string.volunteer_not_yet_subscribed), -1).length - 1);
	}

	// Rules, branches and error paths the volunteering screens rest on.

	@Test
	public void exemptPersonSeesTheReasonInsteadOfPoints() throws Exception {
		// These data carry an exemption reason, and the status line shows that reason in place of
		// the points figures.
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "2", "Exempt: board member"));
		waitFor(() -> "Exempt: board member".equals(((TextView) activity.findViewById(R.id.progress_text)).getText().toString()));
	}

	@Test
	public void refusedPreferenceFallsBackToTheSavedState() throws Exception {
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T2", "Cleaning", false, 2, true)));
		waitFor(() -> ((TextView) activity.findViewById(R.id.progress_text)).length() > 0);
		tap(activity.findViewById(R.id.tasks));
		waitFor(() -> current(activity) instanceof VolunteerTaskListFragment);
		final RecyclerView list = (RecyclerView) current(activity).getView().findViewById(R.id.list);
		// The update is refused with a message: the tap sent Active true, the message shows, and
		// the row falls back to unticked, as the data were saved.
		serve(SERVICES + "ProcessUpdatePreferredTasks", refused("Task is full"));
		tap(waitForRow(list, "Cleaning").findViewById(R.id.active));
		waitFor(() -> texts(activity).contains("Task is full"));
		assertEquals("true", sent(SERVICES + "ProcessUpdatePreferredTasks").getProperty("Input/Active").getValue());
		waitFor(() -> hasRow(list, "Cleaning") && !((CheckBox) row(list, "Cleaning").findViewById(R.id.active)).isChecked());
		waitFor(() -> !progressShown());
	}

	@Test
	public void pickedFromTimeIsSaved() throws Exception {
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-"));
		waitFor(() -> ((TextView) activity.findViewById(R.id.progress_text)).length() > 0);
		tap(activity.findViewById(R.id.availability));
		waitFor(() -> current(activity) instanceof VolunteerAvailabilityPositiveFragment);
		final RecyclerView list = (RecyclerView) current(activity).getView().findViewById(R.id.list);
		// The answer moves Monday's start to 18:30:00, so the reloaded row shows the new time.
		serve(SERVICES + "ProcessUpdatePersonAvailability", volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-").replace("MonFrom\" type=\"string\" value=\"09:00:00", "MonFrom\" type=\"string\" value=\"18:30:00"));
		tap(waitForRow(list, "maandag").findViewById(R.id.set_hours_from));
		android.app.TimePickerDialog picker = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// updateTime sets the picker and the positive button confirms; the update carries the
		// whole week, with Tuesday's start still 09:00:00.
		picker.updateTime(18, 30);
		picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> sent(SERVICES + "ProcessUpdatePersonAvailability") != null);
		assertEquals("18:30:00", sent(SERVICES + "ProcessUpdatePersonAvailability").getProperty("PersonAvailability/MonFrom").getValue());
		assertEquals("09:00:00", sent(SERVICES + "ProcessUpdatePersonAvailability").getProperty("PersonAvailability/TueFrom").getValue());
		waitFor(() -> hasRow(list, "maandag") && texts(row(list, "maandag")).contains("18:30"));
	}

	@Test
	public void signUpWithoutWarningsNeedsNoSecondRequest() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET);
		// An empty ResultArray means no warnings: one confirm signs the user up, no second
		// question appears, and exactly one status request is sent.
		serve(STATUS, array("Participants", PIET, ME) + array("ResultArray"));
		tap(row(volunteers(details), activityString(details, R.string.volunteer_not_yet_subscribed)));
		confirm();
		waitFor(() -> hasRow(volunteers(details), "Ik") && texts(row(volunteers(details), "Ik")).contains("Signed up"));
		assertEquals(null, question());
		assertEquals(1, server.getRequests().stream().filter(r -> r.service.equals(STATUS)).count());
	}

	@Test
	public void signedUpPersonCanNeitherTakeAnotherPlaceNorTakeOver() throws Exception {
		// With the user already signed up, tapping an open place or another person's withdraw
		// button shows a message instead of a question, and no status request goes out.
		VolunteerTaskDetailsFragment details = openTask(PIET + ROOS + ME);
		tap(row(volunteers(details), activityString(details, R.string.volunteer_not_yet_subscribed)));
		waitFor(() -> texts(details.getActivity()).contains(details.getString(R.string.volunteer_already_active)));
		assertEquals(null, question());
		tap(row(volunteers(details), "Roos").findViewById(R.id.withdraw));
		waitFor(() -> texts(details.getActivity()).contains(details.getString(R.string.cannot_overtake)));
		assertEquals(null, question());
		assertEquals(0, server.getRequests().stream().filter(r -> r.service.equals(STATUS)).count());
	}

	@Test
	public void refusedSignUpKeepsThePlaces() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET);
		serve(STATUS, refused("You are too young for this task"));
		tap(row(volunteers(details), activityString(details, R.string.volunteer_not_yet_subscribed)));
		confirm();
		waitFor(() -> texts(details.getActivity()).contains("You are too young for this task"));
		waitFor(() -> !progressShown());
		// Four places with one taken leave three open places, and after the refusal all three are
		// still shown.
		assertEquals(3, texts(layout(volunteers(details))).split(details.getString(R.string.volunteer_not_yet_subscribed), -1).length - 1);
	}

	@Test
	public void volunteerWhoIsNotManagerCanContactButNotRemove() throws Exception {
		VolunteerTaskDetailsFragment details = openTask(PIET + ROOS);
		// Signed in as P1, who is not the manager, the delete item is hidden while mail stays
		// visible.
		android.support.v7.view.ActionMode mode = select(details, "Piet");
		assertFalse(mode.getMenu().findItem(R.id.delete).isVisible());
		assertTrue(mode.getMenu().findItem(R.id.mail).isVisible());
		// Nor can the manager remove himself.
		VolunteerTaskDetailsFragment managed = openTask("P9", PIET);
		// Selecting the manager's own row along with another row hides delete for the whole
		// selection.
		mode = select(managed, "Mia", "Piet");
		assertFalse(mode.getMenu().findItem(R.id.delete).isVisible());
	}

	@Test
	public void taskFromTheListShowsImageAndParticipantsWithoutPlaces() throws Exception {
		// A task opened from the task list has no event, so the participants query carries no
		// EventUID and the page shows neither open places nor status texts.
		final NavigationActivity activity = openVolunteering(volunteerData(10, 4, 3, "___DUMMY_ELEMENT___", "-", task("T1", "Bar", true, 4, true)));
		serve(SERVICES + "ProcessQueryVolunteerTaskParticipants", array("Participants", PIET));
		// An image is served for the task; the test only checks that the shown drawable is a
		// bitmap that was not created from the slclub_bg resource.
		serve(SERVICES + "ProcessQueryVolunteerTaskImage", "<message name=\"Binary\"><property name=\"Binary\" type=\"binary\" value=\""
				+ "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==\"/></message>");
		waitFor(() -> ((TextView) activity.findViewById(R.id.progress_text)).length() > 0);
		tap(activity.findViewById(R.id.tasks));
		waitFor(() -> current(activity) instanceof VolunteerTaskListFragment);
		tap(waitForRow((RecyclerView) current(activity).getView().findViewById(R.id.list), "Bar"));
		waitFor(() -> current(activity) instanceof VolunteerTaskDetailsFragment);
		final VolunteerTaskDetailsFragment details = (VolunteerTaskDetailsFragment) current(activity);
		waitFor(() -> texts(layout(volunteers(details))).contains("Piet"));
		String shown = texts(layout(volunteers(details)));
		assertTrue(shown.contains("Bar at the club house"));
		assertFalse(shown.contains(activity.getString(R.string.volunteer_not_yet_subscribed)));
		assertFalse(shown.contains("Signed up"));
		// getProperty must return null here, meaning no EventUID was sent at all.
		assertEquals(null, sent(SERVICES + "ProcessQueryVolunteerTaskParticipants").getProperty("Input/EventUID"));
		assertEquals("T1", sent(SERVICES + "ProcessQueryVolunteerTaskImage").getProperty("Input/TaskId").getValue());
		final android.widget.ImageView image = (android.widget.ImageView) volunteers(details).findViewById(R.id.image);
		waitFor(() -> image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& org.robolectric.Shadows.shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.slclub_bg);
	}
}
