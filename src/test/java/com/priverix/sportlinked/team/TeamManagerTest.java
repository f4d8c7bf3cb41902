/*
 * Robolectric tests of the team manager screens for the KNKV union. startAsManager sets up the
 * team and roster replies before starting the app, and openRoster goes from the drawer to the team
 * list and on to the roster editor. Changes are made through select, which taps a card and runs
 * the main looper until the flip ends, and action, which fires an item of the fragment's
 * ActionMode. Saving posts ProcessUpdateTeamForTeamManager, whose TeamPersons array sent and value
 * pick apart. TEAM, data, start, drawer, shown, clickRow, click, request, text and optionsMenu
 * come from TeamResTestBase.
 */
package com.priverix.sportlinked.team;

import android.support.v4.app.DialogFragment;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.constants.Function;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.team.manager.TeamManagerEditFragment;
import com.priverix.sportlinked.team.manager.TeamManagerListFragment;
import com.priverix.sportlinked.team.manager.TeamManagerSearchFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The team manager's teams, the roster editor, adding staff, a member's photo and the
 * players' pass dialog. The union is KNKV, whose functions the function menu offers.
 */
public class TeamManagerTest extends TeamResTestBase {

	/**
	 * Served before each save so the save request gets a reply.
	 */
	private static final String UPDATE = TEAM + "ProcessUpdateTeamForTeamManager";

	/** Opens the roster of team 101 from the team manager's list. */
	private static TeamManagerEditFragment openRoster(NavigationActivity activity) {
		drawer(activity, "Team manager");
		TeamManagerListFragment list = shown(activity, TeamManagerListFragment.class);
		clickRow(list.getView(), "Eagles 1");
		TeamManagerEditFragment edit = shown(activity, TeamManagerEditFragment.class);
		// Carl is on staff, the last section, so seeing him means the roster reply has been shown.
		waitFor(() -> texts(edit.getView()).contains("Carl"));
		return edit;
	}

	private static NavigationActivity startAsManager() throws Exception {
		// Both replies are set before start, so they are there when the screens ask for them.
		serveMyTeam();
		serve(TEAM + "ProcessGetTeamForTeamManager", data("roster-101.xml"));
		return start("KNKV");
	}

	/** Flips the member's card, which selects it once the flip has run. */
	private static void select(TeamManagerEditFragment edit, String firstName) {
		clickRow(edit.getView(), firstName);
		// Ten idles of 100 ms move the main looper on by a second in all, long enough for the flip
		// to finish and select the card; repeated calls add cards to the selection.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}

	private static ActionMode actionMode(TeamManagerEditFragment edit) throws Exception {
		// The ActionMode sits in a private field of AnalyticsAppCompatFragment, so it is read by
		// reflection; it is null once the selection mode has closed.
		Field field = AnalyticsAppCompatFragment.class.getDeclaredField("actionMode");
		field.setAccessible(true);
		return (ActionMode) field.get(edit);
	}

	/** Chooses an item of the selection's action bar. */
	private static void action(TeamManagerEditFragment edit, int itemId) throws Exception {
		actionMode(edit).getMenu().performIdentifierAction(itemId, 0);
		waitFor(() -> true);
	}

	/** The roster row that shows that text. */
	private static View rowOf(View root, String text) {
		// Climbs from the view holding the text to its nearest clickable ancestor, taken as the
		// row; the text must be on screen.
		View view = text(root, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		return view;
	}

	/** The member of a TeamPersons request array with that person id. */
	private static Message sent(server.StubServer.Request request, String personId) {
		for (Message m : request.document.getMessage("TeamPersons").getElements()) {
			// Elements without a PersonId are skipped, and null means nobody with that id was
			// sent, which the delete test relies on.
			if (m.getProperty("PersonId") != null && personId.equals(m.getProperty("PersonId").getValue())) {
				return m;
			}
		}
		return null;
	}

	private static String value(Message m, String name) {
		// The property must exist, since getValue is called on it directly.
		return m.getProperty(name).getValue();
	}

	@Test
	public void teamManagerListsOnlyTheTeamsIManageAndOpensTheirRoster() throws Exception {
		NavigationActivity activity = startAsManager();
		drawer(activity, "Team manager");
		TeamManagerListFragment list = shown(activity, TeamManagerListFragment.class);
		// Only the team this user manages is listed: Eagles 1 appears and Eagles 2 does not.
		waitFor(() -> texts(list.getView()).contains("Eagles 1"));
		assertFalse(texts(list.getView()).contains("Eagles 2"));

		clickRow(list.getView(), "Eagles 1");
		TeamManagerEditFragment edit = shown(activity, TeamManagerEditFragment.class);
		assertEquals("101", value(request(TEAM + "ProcessGetTeamForTeamManager"), "Input/TeamId"));
		waitFor(() -> texts(edit.getView()).contains("Carl"));
		String shown = texts(edit.getView());
		// (?s) lets . match line breaks. The pattern fixes the order of sections (starting
		// players, substitutes, injured, staff) and shows shirt numbers 4, 9 and 12 and Carl's
		// head-coach function.
		assertTrue(shown, shown.matches("(?s)Eagles 1\nCheck player passes\nSTARTING PLAYERS\nAnna\n.*\n4\n.*SUBSTITUTES\nBob\n.*\n9\n.*"
				+ "INJURED\nIvy\n.*\n12\n.*STAFF\nCarl\n \nCoach\nhead coach\n.*"));
	}

	@Test
	public void rosterEditsAreSentWhenSaved() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		View root = edit.getView();

		select(edit, "Bob");
		// The substitute item is offered for Bob but not for the injured Ivy, and once it runs the
		// selection mode closes.
		assertTrue(actionMode(edit).getMenu().findItem(R.id.substitute).isVisible());
		action(edit, R.id.substitute);
		assertNull(actionMode(edit));
		assertTrue(texts(root).matches("(?s).*STARTING PLAYERS\nAnna\n.*\nBob\n.*\nINJURED\nIvy\n.*"));
		// With Bob moved to the starting players, the empty substitutes section has no header.
		assertFalse(texts(root).contains("SUBSTITUTES"));

		select(edit, "Ivy");
		assertFalse(actionMode(edit).getMenu().findItem(R.id.substitute).isVisible());
		action(edit, R.id.not_injured);
		select(edit, "Anna");
		action(edit, R.id.injured);
		assertTrue(texts(root).matches("(?s).*SUBSTITUTES\nIvy\n.*INJURED\nAnna\n.*"));

		select(edit, "Carl");
		// Staff have no injured menu; the function items use the function's text id for KNKV as
		// their menu id.
		assertFalse(actionMode(edit).getMenu().findItem(R.id.injured_menu).isVisible());
		action(edit, Function.MATERIALMAN.getTextId("KNKV"));
		waitFor(() -> texts(root).contains("Carl\n \nCoach\nkit manager\n"));

		EditText shirt = rowOf(root, "Bob").findViewById(R.id.shirt_number_edit);
		shirt.setText("10");
		// The IME done action commits the typed shirt number 10.
		shirt.onEditorAction(EditorInfo.IME_ACTION_DONE);

		serve(UPDATE, data("roster-101.xml"));
		click(root.findViewById(R.id.save));
		server.StubServer.Request update = request(UPDATE);
		assertEquals("101", value(update, "Input/TeamId"));
		// All four members go in the array; Bob's move, his shirt number and the Update flag,
		// Anna's injury, Ivy's return as a substitute and Carl's function all show up in it.
		assertEquals(4, update.document.getMessage("TeamPersons").getArraySize());
		Message bob = sent(update, "P2"), anna = sent(update, "P1"), ivy = sent(update, "P5"), carl = sent(update, "P3");
		assertEquals("BASE_PLAYER", value(bob, "PlayingStatus"));
		assertEquals("10", value(bob, "ShirtNumberAttribValue"));
		assertEquals("87002", value(bob, "ShirtNumberAttribId"));
		assertEquals("true", value(bob, "Update"));
		assertEquals("INJURED", value(anna, "PlayingStatus"));
		assertEquals("EXTRA_PLAYER", value(ivy, "PlayingStatus"));
		assertEquals("MATERIALMAN", value(carl, "FunctionId"));
		assertEquals("OTHER_STAFF", value(carl, "RoleId"));

		// Saved, so back leaves without asking.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		activity.onBackPressed();
		shown(activity, TeamManagerListFragment.class);
	}

	@Test
	public void backAsksToSaveUnsavedChangesAndSavesThem() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		// Tapping this container sets Anna's match-form mark to "-", which goes out as OnMatchForm
		// "0".
		click(rowOf(edit.getView(), "Anna").findViewById(R.id.on_dwf_container));
		assertEquals("-", ((android.widget.TextView) rowOf(edit.getView(), "Anna").findViewById(R.id.on_dwf)).getText().toString());

		activity.onBackPressed();
		android.app.Dialog ask = ShadowDialog.getLatestDialog();
		// Back with unsaved changes opens a "Save team" dialog; its positive button saves and then
		// goes back to the list.
		assertTrue(texts(ask.getWindow().getDecorView()).startsWith("Save team\n"));
		serve(UPDATE, data("roster-101.xml"));
		click(((android.support.v7.app.AlertDialog) ask).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
		assertEquals("0", value(sent(request(UPDATE), "P1"), "OnMatchForm"));
		shown(activity, TeamManagerListFragment.class);
	}

	@Test
	public void addAStaffMemberFoundBySearch() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		click(activity.findViewById(R.id.add_person));
		TeamManagerSearchFragment search = shown(activity, TeamManagerSearchFragment.class);
		View root = search.getView();

		click(root.findViewById(R.id.player));
		// Tapping the player option still leaves the staff option checked.
		assertTrue(((android.widget.RadioButton) root.findViewById(R.id.staff)).isChecked());

		serve(TEAM + "ProcessSearchTeamPerson", "<message name=\"FoundPersons\" type=\"array\"><message name=\"FoundPersons\" type=\"array_element\">"
				+ "<property name=\"PersonId\" value=\"P7\"/><property name=\"Sex\" value=\"F\"/><property name=\"Initials\" value=\"D.\"/><property name=\"FirstName\" value=\"Dora\"/>"
				+ "<property name=\"Infix\" value=\"\"/><property name=\"LastName\" value=\"Dekker\"/><property name=\"AgeClass\" value=\"Seniors\"/><property name=\"DateOfBirth\" value=\"1980-02-03\"/></message></message>");
		((EditText) root.findViewById(R.id.query)).setText("dekker");
		click(root.findViewById(R.id.search));
		server.StubServer.Request searched = request(TEAM + "ProcessSearchTeamPerson");
		// The search request carries the search text, the role CLUBMEMBER, team 101 and club CL1.
		assertEquals("dekker", value(searched, "SearchCriteria/SearchString"));
		assertEquals("CLUBMEMBER", value(searched, "TeamPerson/RoleId"));
		assertEquals("101", value(searched, "Team/TeamIdentifier"));
		assertEquals("CL1", value(searched, "Club/ClubIdentifier"));

		// Picking Dora goes back to the editor and adds her after Carl under staff.
		clickRow(root, "Dora");
		shown(activity, TeamManagerEditFragment.class);
		waitFor(() -> texts(edit.getView()).matches("(?s).*STAFF\nCarl\n.*\nDora\n \nDekker\n.*"));

		serve(UPDATE, data("roster-101.xml"));
		click(edit.getView().findViewById(R.id.save));
		Message dora = sent(request(UPDATE), "P7");
		// Someone added from search is sent with Insert true, role COACHING_STAFF and the team id.
		assertEquals("true", value(dora, "Insert"));
		assertEquals("COACHING_STAFF", value(dora, "RoleId"));
		assertEquals("101", value(dora, "TeamId"));
	}

	@Test
	public void playersPassDialogPagesThroughTheRosterWithoutControls() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		click(edit.getView().findViewById(R.id.playerspass_check));
		// The dialog fragment appears only after a pass, so it is looked up by tag and then waited
		// for until it is showing.
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("PlayersPassDialogFragment") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PlayersPassDialogFragment");
		waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
		View root = dialog.getDialog().getWindow().getDecorView();
		android.support.v4.view.ViewPager pager = root.findViewById(R.id.pager);
		// Four pages, the last (index 3) being Carl, and the paging controls are hidden.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.GONE, root.findViewById(R.id.controls).getVisibility());
		assertTrue(texts(root).startsWith("Anna\nArcher\n4\n"));

		pager.setCurrentItem(3);
		waitFor(() -> texts(root).contains("Carl\nCoach\nhead coach\n"));
		// Cancelling takes the fragment away and leaves the roster editor showing.
		dialog.getDialog().cancel();
		waitFor(() -> !dialog.isAdded());
		shown(activity, TeamManagerEditFragment.class);
	}

	@Test
	public void playAuthorizationViewShowsEachPlayersMatchesPerTeam() throws Exception {
		NavigationActivity activity = startAsManager();
		// The reply gives 3 matches for Eagles 1, 1 for Eagles A1 and MaxMatches 5; the detail
		// view ends with 1 under "Matches to play".
		serve("memberportal/external/member/ProcessQueryPlayAuthorization", "<message name=\"MatchesPerTeam\" type=\"array\">"
				+ "<message name=\"MatchesPerTeam\" type=\"array_element\"><property name=\"MatchesPlayed\" value=\"3\"/><message name=\"Team\"><property name=\"TeamId\" value=\"101\"/>"
				+ "<property name=\"ClubId\" value=\"CL1\"/><property name=\"TeamName\" value=\"Eagles 1\"/><property name=\"Gender\" value=\"Mixed\"/></message></message>"
				+ "<message name=\"MatchesPerTeam\" type=\"array_element\"><property name=\"MatchesPlayed\" value=\"1\"/><message name=\"Team\"><property name=\"TeamId\" value=\"99\"/>"
				+ "<property name=\"ClubId\" value=\"CL1\"/><property name=\"TeamName\" value=\"Eagles A1\"/><property name=\"Gender\" value=\"Mixed\"/></message></message></message>"
				+ "<message name=\"PlayAuthorization\"><property name=\"MaxMatches\" value=\"5\"/><property name=\"Status\" value=\"OK\"/><property name=\"SpecialTextCode\" value=\"\"/></message>");
		TeamManagerEditFragment edit = openRoster(activity);
		tapVisibleMenuItem(activity, "Show play authorization");
		// Waits until the app has sent three authorization requests.
		waitFor(() -> server.getRequests().stream().filter(r -> r.service.endsWith("ProcessQueryPlayAuthorization")).count() == 3);
		assertEquals("101", value(request("memberportal/external/member/ProcessQueryPlayAuthorization"), "Input/TeamId"));

		View anna = rowOf(edit.getView(), "Anna");
		View chart = anna.findViewById(R.id.play_authorization_piechart);
		waitFor(() -> chart.getVisibility() == View.VISIBLE);
		click(chart);
		waitFor(() -> texts(anna.findViewById(R.id.detailview)).contains("Matches to play"));
		assertTrue(texts(anna.findViewById(R.id.detailview)).matches("(?s)Eagles 1\n.*3\n.*Eagles A1\n.*1\nMatches to play\n.*1\n"));
		// Carl, who is staff, gets no authorization chart.
		assertEquals(View.GONE, rowOf(edit.getView(), "Carl").findViewById(R.id.play_authorization_container).getVisibility());

		// Tapping the toggle again brings back the shirt-number fields and swaps which of the two
		// items the menu shows.
		tapVisibleMenuItem(activity, "Show shirt numbers");
		waitFor(() -> rowOf(edit.getView(), "Anna").findViewById(R.id.shirt_number_edit) != null);
		assertTrue(optionsMenu(activity).findItem(R.id.play_authorization).isVisible());
		assertFalse(optionsMenu(activity).findItem(R.id.shirt_number).isVisible());
	}

	/** Taps the one toggle item that the overflow shows, checking that it reads as given. */
	private static void tapVisibleMenuItem(NavigationActivity activity, String title) {
		android.view.Menu menu = optionsMenu(activity);
		// Only one of the two toggle items is visible at a time; the play-authorization item is
		// taken if it shows, otherwise the shirt-number item.
		android.view.MenuItem shown = menu.findItem(R.id.play_authorization).isVisible() ? menu.findItem(R.id.play_authorization) : menu.findItem(R.id.shirt_number);
		assertTrue(shown.isVisible());
		assertEquals(title, shown.getTitle().toString());
		menu.performIdentifierAction(shown.getItemId(), 0);
	}

	@Test
	public void aMembersPhotoTakenWithTheCameraIsUploaded() throws Exception {
		NavigationActivity activity = startAsManager();
		// A camera app is installed; it writes the photo where the app asks it to.
		android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
		camera.activityInfo = new android.content.pm.ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// Registering a handler for ACTION_IMAGE_CAPTURE gives the photo action something to
		// resolve to.
		org.robolectric.Shadows.shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);

		TeamManagerEditFragment edit = openRoster(activity);
		select(edit, "Bob");
		assertTrue(actionMode(edit).getMenu().findItem(R.id.person_photo).isVisible());
		action(edit, R.id.person_photo);

		org.robolectric.shadows.ShadowActivity.IntentForResult chooser = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// The photo action starts a chooser for a result; the capture intent it wraps carries the
		// output file in EXTRA_OUTPUT.
		android.content.Intent capture = chooser.intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		android.net.Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(1200, 800, android.graphics.Bitmap.Config.ARGB_8888);
		shot.eraseColor(android.graphics.Color.RED);
		// try-with-resources closes the stream, so the JPEG is fully written before the result is
		// delivered.
		try (java.io.FileOutputStream out = new java.io.FileOutputStream(output.getPath())) {
			shot.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		org.robolectric.Shadows.shadowOf(activity).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, new android.content.Intent());

		com.priverix.sportlinked.person.PersonPhotoPreviewFragment preview = shown(activity, com.priverix.sportlinked.person.PersonPhotoPreviewFragment.class);
		assertNull(actionMode(edit));
		serve("memberportal/external/image/ProcessUpsertPersonImage", "");
		click(preview.getView().findViewById(R.id.save));
		server.StubServer.Request upload = request("memberportal/external/image/ProcessUpsertPersonImage");
		assertEquals("P2", value(upload, "Input/PersonId"));
		assertEquals("KNKV", upload.union);
		byte[] jpeg = java.util.Base64.getDecoder().decode(upload.document.getProperty("Input/Photo").getValue());
		android.graphics.Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// The 1200 by 800 shot is uploaded base64-encoded as a 400 by 400 image, for Bob's id P2
		// and the KNKV union.
		assertEquals(400, sent.getWidth());
		assertEquals(400, sent.getHeight());
		shown(activity, TeamManagerEditFragment.class);
	}

	@Test
	public void deleteRemovesOnlyStaffAndSavingSendsTheirDeleteFirst() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		select(edit, "Carl");
		select(edit, "Bob");
		// Two cards selected, so the title is filled with "2".
		assertEquals(activity.getString(R.string.cab_edit, "2"), actionMode(edit).getTitle().toString());
		action(edit, R.id.delete);
		// Delete removes Carl, who is staff, but leaves Bob, a player, in place.
		assertFalse(texts(edit.getView()).contains("Carl"));
		assertTrue(texts(edit.getView()).contains("Bob"));

		serve(UPDATE, data("roster-101.xml"));
		click(edit.getView().findViewById(R.id.save));
		Message first = request(UPDATE).document.getMessage("TeamPersons").getMessage(0);
		// The first element is Carl's delete, named by his TeamPersonId 7003 with no PersonId (P3
		// appears nowhere); the array still holds four elements.
		assertEquals("7003", value(first, "TeamPersonId"));
		assertEquals("true", value(first, "Delete"));
		assertEquals(4, request(UPDATE).document.getMessage("TeamPersons").getArraySize());
		assertNull(sent(request(UPDATE), "P3"));
	}

	@Test
	public void aRefusedSaveLeavesTheChangesUnsaved() throws Exception {
		NavigationActivity activity = startAsManager();
		TeamManagerEditFragment edit = openRoster(activity);
		select(edit, "Bob");
		action(edit, R.id.substitute);
		serve(UPDATE, "<message name=\"ConditionErrors\" type=\"array\"><message name=\"ConditionErrors\" type=\"array_element\">"
				+ "<property name=\"Id\" value=\"TOO_MANY_BASE_PLAYERS\"/><property name=\"Description\" value=\"Too many starting players\"/></message></message>");
		click(edit.getView().findViewById(R.id.save));
		request(UPDATE);
		// Waits until the progress dialog has closed or the dialog shows the refusal text.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() || texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Too many"));

		activity.onBackPressed();
		// Back still asks to save, so the refused changes stay unsaved and the editor stays open.
		waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("Save team\n"));
		shown(activity, TeamManagerEditFragment.class);
	}
}
