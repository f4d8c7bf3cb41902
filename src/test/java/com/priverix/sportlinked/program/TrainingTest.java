/*
 * Tests a training's details screen and its presence list against stubbed services. Each test
 * serves an answer for the presence-list query, opens the training from the program screen, and
 * clicks status or lock buttons. It then checks the shown texts and the update request that was
 * sent. group builds the served PresenceList, and sentGroup flattens the last update so a whole
 * request can be compared as text. Where an update is expected, its answer is served before the
 * click that sends it, and the totals asserted afterwards match that served group.
 */
package com.priverix.sportlinked.program;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.training.TrainingDetailsFragment;
import com.priverix.sportlinked.training.TrainingPresenceListFragment;

import org.junit.Test;

import static com.priverix.sportlinked.program.ProgramDocs.*;
import static com.priverix.sportlinked.program.ProgramFragmentTest.assertContainsInOrder;
import static com.priverix.sportlinked.program.PresenceTest.totals;
import static org.junit.Assert.*;

/** A training and my presence, its presence list managed by the trainer. */
public class TrainingTest extends ProgramTestBase {

	/**
	 * serve, sent and count are all keyed by these service paths, so the query answer and the
	 * update answer are stubbed and inspected separately.
	 */
	static final String QUERY = "memberportal/external/training/ProcessQueryPresenceList";
	static final String UPDATE = "memberportal/external/training/ProcessUpdatePresenceList";

	/** Piet (the user), Jan, Kim and the trainer Tom. */
	static String group(String pietStatus, boolean pietTrainer, boolean locked) {
		// Jan and Tom are present, Kim absent and Tom the trainer, and the lock flag applies to
		// all four. With Piet ABSENT the header totals read "2/0/2" (Jan and Tom present, none
		// reserve, Piet and Kim absent). With Piet PRESENT they read "3/0/1".
		return array("PresenceList", trainee("P1", "Piet", pietStatus, pietTrainer, locked), trainee("P2", "Jan", "PRESENT", false, locked),
				trainee("P3", "Kim", "ABSENT", false, locked), trainee("P5", "Tom", "PRESENT", true, locked));
	}

	/** The training's screen, opened from its program row. */
	private TrainingDetailsFragment openTraining() {
		// Serves a program with the single training TR1 for "Juniors", so the program list has
		// exactly the row clicked below. It is served before startApp, as the program is queried
		// when the screen opens.
		serve("memberportal/external/user/ProcessQueryProgram",
				array("Training", training("TR1", "2030-05-07 19:00:00.00", "2030-05-07 20:30:00.00", "Juniors", "Field 1")));
		startApp();
		clickDrawer(R.string.program);
		clickRow(waitForScreen(ProgramFragment.class).getView().findViewById(R.id.list), "Juniors");
		TrainingDetailsFragment details = waitForScreen(TrainingDetailsFragment.class);
		// Tom only comes from the served presence list, so this waits until the QUERY answer is
		// shown; callers must serve QUERY before calling.
		waitFor(() -> texts(details).contains("Tom"));
		return details;
	}

	/** The elements a training update sent, as "personId status locked" lines. */
	static String sentGroup() {
		// Fails the test when no update request was sent at all.
		Navajo request = sent(UPDATE);
		assertNotNull("no training update", request);
		StringBuilder b = new StringBuilder();
		// Writes one line per PresenceList element in request order. For example, Piet alone set
		// present and unlocked gives "P1 PRESENT false\n".
		for (Message m : request.getMessage("PresenceList").getElements()) {
			b.append(m.getProperty("PersonExternalId").getValue()).append(' ').append(m.getProperty("PresenceStatus").getValue())
					.append(' ').append(m.getProperty("Locked").getValue()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void trainingShowsItsDataAndMyPresenceIsSent() {
		serve(QUERY, group("ABSENT", false, false));
		TrainingDetailsFragment details = openTraining();
		// The date, times and place come from the training served in openTraining, and the trainer
		// label follows Tom.
		assertContainsInOrder(texts(details), "dinsdag 7 mei", "19:00 - 20:30", "Field 1", "Room 2", "Bring water", "TRAINER", "Tom", activity.getString(R.string.trainer));
		View header = details.getView();
		// Piet is served ABSENT, so the totals are 2 present, 0 reserve, 2 absent.
		assertEquals("2/0/2", totals(header));
		// The query must name the training and club, and carry the program row's UID TR1 as its
		// event.
		Navajo query = sent(QUERY);
		assertEquals("T1", query.getProperty("Input/TrainingId").getValue());
		assertEquals("CLUB1", query.getProperty("Input/ClubId").getValue());
		assertEquals("TR1", query.getProperty("Input/EventUID").getValue());

		// The update's answer has Piet PRESENT and is served before the click that sends it.
		serve(UPDATE, group("PRESENT", false, false));
		header.findViewById(R.id.present).performClick();
		// Piet moves from absent to present, so present rises to 3 and absent falls to 1.
		waitFor(() -> totals(details.getView()).equals("3/0/1"));
		// Only Piet's own element is sent, not the whole group, and it stays unlocked.
		assertEquals("P1 PRESENT false\n", sentGroup());
		// The training's start is sent back exactly as served in the program.
		assertEquals("2030-05-07 19:00:00.00", sent(UPDATE).getProperty("Input/StartDateTime").getValue());
	}

	@Test
	public void aFailedPresenceSaveEnablesTheButtonsAgainWithTheSavedState() {
		serve(QUERY, group("ABSENT", false, false));
		TrainingDetailsFragment details = openTraining();
		// A body that is not a Navajo document makes the update fail.
		server.put(UPDATE, "not a document");
		details.getView().findViewById(R.id.present).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.error_server)));
		// The buttons are re-enabled only after the failure has been handled, so the test waits
		// for that before checking them.
		waitFor(() -> details.getView().findViewById(R.id.present).isEnabled());
		View header = details.getView();
		assertTrue(header.findViewById(R.id.reserve).isEnabled());
		assertTrue(header.findViewById(R.id.absent).isEnabled());
		// After the failure the header shows the saved state again: the totals still read "2/0/2",
		// absent keeps its red circle and present its plain one.
		assertEquals("2/0/2", totals(header));
		assertEquals(R.drawable.circle_red, org.robolectric.Shadows.shadowOf(header.findViewById(R.id.absent).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.circle, org.robolectric.Shadows.shadowOf(header.findViewById(R.id.present).getBackground()).getCreatedFromResId());
	}

	@Test
	public void selectedTrainersAreMailed() {
		serve(QUERY, group("ABSENT", false, false));
		TrainingDetailsFragment details = openTraining();
		// Selecting Tom's row starts the contextual action mode.
		clickRow(details.getView().findViewById(R.id.list), "Tom");
		// the card flips, and the selection starts the contextual actions
		org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		waitFor(() -> true);
		// The mail action belongs to the contextual action bar, not to the fragment's view, so it
		// is looked up from the whole window.
		View mail = activity.getWindow().getDecorView().findViewById(R.id.mail);
		mail.performClick();
		// The started activity is a chooser, and the send intent it wraps is read from its
		// EXTRA_INTENT extra.
		Intent chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The mail goes only to Tom, the selected trainer, and its subject is the training's team
		// name.
		assertArrayEquals(new String[]{"tom@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Juniors", send.getStringExtra(Intent.EXTRA_SUBJECT));

	}

	@Test
	public void aLockedTrainingRefusesAPlayer() {
		// Every element is served locked, with Piet a player.
		serve(QUERY, group("ABSENT", false, true));
		TrainingDetailsFragment details = openTraining();
		// The locked indicator must be visible before the click below.
		assertTrue(details.getView().findViewById(R.id.locked).isShown());
		details.getView().findViewById(R.id.present).performClick();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.change_training_presence_not_allowed)));
		// The refusal happens in the app, so no update request is sent at all.
		assertEquals(0, count(UPDATE));
	}

	/** The training's presence list, opened from the details' full-list link. */
	private TrainingPresenceListFragment openList() {
		TrainingDetailsFragment details = openTraining();
		details.getView().findViewById(R.id.full_list).performClick();
		TrainingPresenceListFragment list = waitForScreen(TrainingPresenceListFragment.class);
		// Kim is only on the served list, so this waits for the list's own query answer.
		waitFor(() -> texts(list).contains("Kim"));
		return list;
	}

	@Test
	public void theTrainerEditsOthersLocksAndIsAskedToSaveOnBack() {
		// Piet is present and a trainer, which allows editing the others.
		serve(QUERY, group("PRESENT", true, false));
		TrainingPresenceListFragment list = openList();
		// Rows are grouped under status headings, present first and absent after.
		assertContainsInOrder(texts(list), "PRESENT", "Piet", "Jan", "Tom", "ABSENT", "Kim");
		PresenceTest.clickStatus(list, "Kim", R.id.reserve);
		// A trainer's change to another member is held locally and not sent on its own.
		assertEquals(0, count(UPDATE));
		// For a trainer the lock button asks for confirmation before anything is sent.
		list.getView().findViewById(R.id.lock_button).performClick();
		android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertTrue(texts(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.confirm_presence_lock_message_trainer)));
		// The locked group is served before confirming, so the screen shows the locked state
		// afterwards.
		serve(UPDATE, group("PRESENT", true, true));
		confirm.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> count(UPDATE) == 1);
		// Locking sends all four elements with Locked true, including Kim's pending RESERVE.
		assertEquals("P1 PRESENT true\nP2 PRESENT true\nP3 RESERVE true\nP5 PRESENT true\n", sentGroup());

		// Waits for Jan's row to show the lock before changing him again.
		waitForLocked(list, "Jan");
		PresenceTest.clickStatus(list, "Jan", R.id.absent);
		// Going back with an unsaved change stays on the list and opens a dialog; its positive
		// button saves and then leaves.
		activity.onBackPressed();
		assertTrue(current() instanceof TrainingPresenceListFragment);
		((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE).performClick();
		waitForScreen(TrainingDetailsFragment.class);
		// The save on leaving carries Jan's new ABSENT, still locked.
		assertTrue(sentGroup().contains("P2 ABSENT true\n"));
	}

	@Test
	public void aPlayerSeesTheListWithoutEditingOthers() {
		// Piet is a plain player here.
		serve(QUERY, group("ABSENT", false, false));
		TrainingPresenceListFragment list = openList();
		// A player gets no status actions on another member's row.
		assertFalse(row(list.getView().findViewById(R.id.list), "Jan").findViewById(R.id.actionview).isShown());
		// For a player the lock button only shows an information dialog.
		list.getView().findViewById(R.id.lock_button).performClick();
		assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(activity.getString(R.string.presence_lock_info_message_trainer)));
	}

	@Test
	public void theLockButtonOfAListThatCouldNotLoadOnlyExplains() {
		serve(QUERY, group("PRESENT", true, false));
		// The first QUERY answer lets the details open; it is then replaced so that only the
		// list's own query fails.
		TrainingDetailsFragment details = openTraining();
		server.put(QUERY, "not a document");
		details.getView().findViewById(R.id.full_list).performClick();
		TrainingPresenceListFragment list = waitForScreen(TrainingPresenceListFragment.class);
		waitFor(() -> texts(activity).contains(activity.getString(R.string.error_server)));
		// A list that failed to load has nothing to lock, so even a trainer only gets the
		// information dialog.
		list.getView().findViewById(R.id.lock_button).performClick();
		assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(activity.getString(R.string.presence_lock_info_message_trainer)));
		// No update may be sent from the failed list.
		assertEquals(0, count(UPDATE));
	}
}
