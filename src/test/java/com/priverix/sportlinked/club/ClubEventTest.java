/*
 * Drives a club event through the app screen by screen. Each test serves the favorites and club
 * answers, starts the app as one person, opens the event from the club's program tab and acts on
 * its presence list. openEvent and openList hold the navigation steps and wait for the list rows,
 * because every answer arrives from a worker thread. The tests cover an attendee saving only their
 * own answer at once, and a contact person collecting changes to others and saving them, locked,
 * through the lock button or the back button. They also cover hidden staff still being saved and a
 * locked answer refusing any change.
 */
package com.priverix.sportlinked.club;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import server.StubServer;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A club event with its presence list. */
public class ClubEventTest extends ClubTestBase {

	/** Opens the club event from its row on the club's program tab. */
	static ClubEventDetailsFragment openEvent(NavigationActivity activity) {
		// The program tab is a fragment of the club screen, and its list fills only after the
		// program answer arrives, hence the wait below.
		ClubProgramFragment program = tab(openClub(activity), ClubProgramFragment.class);
		RecyclerView list = (RecyclerView) program.getView().findViewById(R.id.list);
		waitFor(() -> texts(list).contains("Club dinner"));
		ClubTabsTest.row(list, "Club dinner").performClick();
		// Returns once the details fragment is the one shown, so callers may read its view
		// directly.
		return waitForScreen(activity, ClubEventDetailsFragment.class);
	}

	@Test
	public void eventShowsDetailsAndSetsMyPresence() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubEventDetailsFragment event = openEvent(activity);
		View view = event.getView();
		// The presence list comes in after the event details, so the test waits for the contact
		// row of M1 before comparing texts.
		waitFor(() -> texts(view).contains("Karin"));
		// The counters follow PRESENCE: M1 and P2 are present, nobody is reserve and P3 is absent.
		// The " " line sits between the contact's first and last name.
		assertEquals("maandag 4 maart\n19:00 - 22:30 " + activity.getString(R.string.hour) + "\nClubhouse\nwww.vvexample.example/dinner\nBring a dish\n"
				+ "2\n" + activity.getString(R.string.presence_present_allcaps) + "\n0\n" + activity.getString(R.string.presence_reserve_allcaps) + "\n1\n"
				+ activity.getString(R.string.presence_absent_allcaps) + "\n" + activity.getString(R.string.presence_list) + "\n" + activity.getString(R.string.contact_allcaps)
				+ "\nKarin\n \nBos\n" + activity.getString(R.string.contact_person) + "\n", texts(view));
		System.out.println("EVENT:\n" + texts(view));

		// Everybody is invited, so I may answer though I am not on the list yet.
		serve("memberportal/external/club/ProcessUpdateClubEventPresenceList", ClubData.presenceList(ClubData.attendee("M1", 21, "Karin", "Bos", "PRESENT", true, false),
				ClubData.attendee("P2", 22, "Piet", "Jansen", "PRESENT", false, false), ClubData.attendee("P3", 23, "Anna", "Smit", "ABSENT", false, false),
				ClubData.attendee("P1", 24, "Jan", "Vries", "PRESENT", false, false)));
		view.findViewById(R.id.present).performClick();
		waitFor(() -> "3".contentEquals(((TextView) view.findViewById(R.id.total_present)).getText()));
		StubServer.Request update = request("memberportal/external/club/ProcessUpdateClubEventPresenceList");
		// Event requests go out with the union Generic rather than the user's own union, and they
		// echo the event's keys from EVENT.
		assertEquals("Generic", update.union);
		assertEquals("C1", value(update, "Input/ClubId"));
		assertEquals("ev-1", value(update, "Input/EventUID"));
		assertEquals("3", value(update, "Input/CalendarId"));
		assertEquals("2030-03-04 19:00:00.00", value(update, "Input/StartDateTime"));
		Message sent = update.document.getMessage("PresenceList");
		// Only the signed-in person's own row is sent, keyed by PersonExternalId.
		assertEquals(1, sent.getArraySize());
		assertEquals("P1", sent.getMessage(0).getProperty("PersonExternalId").getValue());
		assertEquals("PRESENT", sent.getMessage(0).getProperty("PresenceStatus").getValue());
		assertEquals(R.drawable.check_large_light, shadowOf(((ImageView) view.findViewById(R.id.present)).getDrawable()).getCreatedFromResId());
		// The button stays usable after saving, so the answer can still be changed afterwards.
		assertTrue(view.findViewById(R.id.present).isEnabled());
	}

	@Test
	public void mailAndSmsTheEventsContactPersons() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P1");
		ClubEventDetailsFragment event = openEvent(activity);
		RecyclerView list = (RecyclerView) event.getView().findViewById(R.id.list);
		waitFor(() -> texts(list).contains("Karin"));

		ClubTabsTest.row(list, "Karin").performClick();
		// Two seconds of looper time let delayed work from the row tap run before the mail button
		// is looked up in the activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.findViewById(R.id.mail).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started intent is a chooser; the mail intent it wraps carries the attendee's email
		// address and uses the event name as its subject.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"karin@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Club dinner", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// Repeats the row tap and the wait, so the SMS check starts from the same state as the
		// mail check did.
		waitFor(() -> texts(list).contains("Karin"));
		ClubTabsTest.row(list, "Karin").performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		activity.findViewById(R.id.sms).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sms = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The number is M1's Mobile value, built from internal id 21, followed by a trailing
		// semicolon.
		assertEquals("smsto:06-21;", sms.getData().toString());
	}

	/** Opens the event's whole presence list from the event screen, as its contact person Karin (M1). */
	static ClubEventPresenceListFragment openList(NavigationActivity activity) {
		ClubEventDetailsFragment event = openEvent(activity);
		waitFor(() -> texts(event.getView()).contains("Karin"));
		event.getView().findViewById(R.id.full_list).performClick();
		ClubEventPresenceListFragment list = waitForScreen(activity, ClubEventPresenceListFragment.class);
		// P3 is shown in the last status group, so once that row appears the whole list has been
		// drawn.
		waitFor(() -> texts(list.getView()).contains("Anna"));
		return list;
	}

	@Test
	public void contactPersonEditsOthersThenLocksTheList() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("M1");
		ClubEventPresenceListFragment list = openList(activity);
		View view = list.getView();
		// As manager, M1 sees four counters including the no-status one, plus the lock title and
		// the rows grouped by status.
		assertEquals("2\n" + activity.getString(R.string.presence_present_allcaps) + "\n0\n" + activity.getString(R.string.presence_reserve_allcaps) + "\n1\n"
				+ activity.getString(R.string.presence_absent_allcaps) + "\n0\n" + activity.getString(R.string.presence_no_status_allcaps) + "\n"
				+ activity.getString(R.string.confirm_presence_lock_title) + "\n" + activity.getString(R.string.presence_present_allcaps) + "\nKarin\n \nBos\nPiet\n \nJansen\n"
				+ activity.getString(R.string.presence_absent_allcaps) + "\nAnna\n \nSmit\n", texts(view));

		// Changes to others are collected, not sent one by one.
		RecyclerView rows = (RecyclerView) view.findViewById(R.id.list);
		// Marking P3 present shifts the counters at once (present 3, absent 0), but no update
		// request is sent yet.
		ClubTabsTest.row(rows, "Anna").findViewById(R.id.present).performClick();
		waitFor(() -> "3".contentEquals(((TextView) view.findViewById(R.id.total_present)).getText()));
		assertEquals("0", ((TextView) view.findViewById(R.id.total_absent)).getText().toString());
		assertEquals(null, request("memberportal/external/club/ProcessUpdateClubEventPresenceList"));

		serve("memberportal/external/club/ProcessUpdateClubEventPresenceList", ClubData.presenceList(ClubData.attendee("M1", 21, "Karin", "Bos", "PRESENT", true, true),
				ClubData.attendee("P2", 22, "Piet", "Jansen", "PRESENT", false, true), ClubData.attendee("P3", 23, "Anna", "Smit", "PRESENT", false, true)));
		// Locking asks for confirmation, and its positive button sends every row, changed or not,
		// with Locked true.
		view.findViewById(R.id.lock_button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The locked mark appears only after the update answer arrives, and every row in that
		// answer is locked.
		waitFor(() -> view.findViewById(R.id.locked).getVisibility() == View.VISIBLE);
		StubServer.Request update = request("memberportal/external/club/ProcessUpdateClubEventPresenceList");
		assertEquals("ev-1", value(update, "Input/EventUID"));
		Message sent = update.document.getMessage("PresenceList");
		assertEquals(3, sent.getArraySize());
		for (int i = 0; i < 3; i++) {
			assertEquals("PRESENT", sent.getMessage(i).getProperty("PresenceStatus").getValue());
			assertEquals("true", sent.getMessage(i).getProperty("Locked").getValue());
		}
		// The sent rows keep the list's order, so P3 is third.
		assertEquals("P3", sent.getMessage(2).getProperty("PersonExternalId").getValue());
		// Nothing is left to save: back leaves at once.
		activity.onBackPressed();
		waitForScreen(activity, ClubEventDetailsFragment.class);
	}

	@Test
	public void staffHiddenAndChangesSavedAndLockedOnBack() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("M1");
		ClubEventPresenceListFragment list = openList(activity);
		View view = list.getView();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Staff are shown by default. Toggling the option hides M1, stores presenceShowStaff as
		// false in the GLOBAL preferences and drops M1 from the present counter, which leaves 1.
		assertTrue(menu.findItem(R.id.show_staff).isChecked());
		menu.performIdentifierAction(R.id.show_staff, 0);
		waitFor(() -> !texts(view).contains("Karin"));
		assertFalse(menu.findItem(R.id.show_staff).isChecked());
		assertFalse(activity.getSharedPreferences("GLOBAL", 0).getBoolean("presenceShowStaff", true));
		assertEquals("1", ((TextView) view.findViewById(R.id.total_present)).getText().toString());

		ClubTabsTest.row((RecyclerView) view.findViewById(R.id.list), "Piet").findViewById(R.id.absent).performClick();
		// P3 was already absent, so marking P2 absent brings the absent counter to 2.
		waitFor(() -> "2".contentEquals(((TextView) view.findViewById(R.id.total_absent)).getText()));
		serve("memberportal/external/club/ProcessUpdateClubEventPresenceList", ClubData.PRESENCE);
		activity.onBackPressed();
		// With unsaved changes, back opens a confirmation that uses the contact message instead of
		// leaving the screen.
		AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.confirm_presence_lock_message_contact), ((TextView) save.findViewById(android.R.id.message)).getText().toString());
		save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(activity, ClubEventDetailsFragment.class);
		Message sent = request("memberportal/external/club/ProcessUpdateClubEventPresenceList").document.getMessage("PresenceList");
		// The hidden staff is sent too: the whole list is saved, locked.
		assertEquals(3, sent.getArraySize());
		assertEquals("P2", sent.getMessage(1).getProperty("PersonExternalId").getValue());
		// P2 keeps index 1 in the sent list and carries the change made on screen.
		assertEquals("ABSENT", sent.getMessage(1).getProperty("PresenceStatus").getValue());
		assertEquals("true", sent.getMessage(0).getProperty("Locked").getValue());
	}

	@Test
	public void aLockedAnswerStaysForAnAttendee() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		serve("memberportal/external/club/ProcessQueryClubEventPresenceList", ClubData.presenceList(ClubData.attendee("M1", 21, "Karin", "Bos", "PRESENT", true, true),
				ClubData.attendee("P3", 23, "Anna", "Smit", "ABSENT", false, true)));
		NavigationActivity activity = startApp("P3");
		View view = openEvent(activity).getView();
		// Both served rows come locked, so the locked mark shows once the list is in.
		waitFor(() -> view.findViewById(R.id.locked).getVisibility() == View.VISIBLE);
		view.findViewById(R.id.present).performClick();
		// Tapping present on a locked answer only shows the not-allowed message: nothing is sent
		// and the absent count stays at 1.
		waitFor(() -> texts(activity).contains(activity.getString(R.string.change_clubevent_presence_not_allowed)));
		assertEquals(null, request("memberportal/external/club/ProcessUpdateClubEventPresenceList"));
		assertEquals("1", ((TextView) view.findViewById(R.id.total_absent)).getText().toString());
	}

	@Test
	public void anAttendeeSavesOnlyOwnPresenceAtOnceAndCannotLock() throws Exception {
		serve("memberportal/external/user/ProcessQueryFavorites", EMPTY_FAVORITES);
		serveClub();
		NavigationActivity activity = startApp("P2");
		ClubEventPresenceListFragment list = openList(activity);
		View view = list.getView();
		// Others' answers are not mine to change.
		assertFalse(ClubTabsTest.row((RecyclerView) view.findViewById(R.id.list), "Anna").findViewById(R.id.actionview).isShown());
		// For a person who is not a manager, the lock button only opens an info dialog, which is
		// dismissed here before the test goes on.
		view.findViewById(R.id.lock_button).performClick();
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(activity.getString(R.string.presence_lock_info_message_contact)));
		ShadowDialog.getLatestDialog().dismiss();

		serve("memberportal/external/club/ProcessUpdateClubEventPresenceList", ClubData.presenceList(ClubData.attendee("M1", 21, "Karin", "Bos", "PRESENT", true, false),
				ClubData.attendee("P2", 22, "Piet", "Jansen", "ABSENT", false, false), ClubData.attendee("P3", 23, "Anna", "Smit", "ABSENT", false, false)));
		// P2's own answer is saved at once, as a single row with Locked false.
		view.findViewById(R.id.absent).performClick();
		waitFor(() -> "2".contentEquals(((TextView) view.findViewById(R.id.total_absent)).getText()));
		Message sent = request("memberportal/external/club/ProcessUpdateClubEventPresenceList").document.getMessage("PresenceList");
		assertEquals(1, sent.getArraySize());
		assertEquals("P2", sent.getMessage(0).getProperty("PersonExternalId").getValue());
		assertEquals("ABSENT", sent.getMessage(0).getProperty("PresenceStatus").getValue());
		assertEquals("false", sent.getMessage(0).getProperty("Locked").getValue());
	}
}
