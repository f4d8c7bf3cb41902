package com.priverix.sportlinked.volunteer;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;

import com.priverix.sportlinked.util.ui.ProgressDialog;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.fail;

/**
 * Documents and navigation for the volunteering, black-out day, man-of-the-match and back-office
 * tests.
 */
public abstract class VolunteeringTestBase extends AppTestBase {

	protected static final String SERVICES = "memberportal/external/volunteers/";

	protected static String prop(String name, String value) {
		return "<property name=\"" + name + "\" type=\"string\" value=\"" + value + "\"/>";
	}

	protected static String element(String name, String body) {
		return "<message name=\"" + name + "\" type=\"array_element\">" + body + "</message>";
	}

	protected static String array(String name, String... elements) {
		return "<message name=\"" + name + "\" type=\"array\">" + String.join("", elements) + "</message>";
	}

	/** The properties of a person in the server's participant and task manager messages. */
	protected static String person(String personId, String internalId, String firstName, String lastName, String email) {
		return prop("PersonId", personId) + prop("Sex", "0") + prop("Initials", firstName.substring(0, 1)) + prop("FirstName", firstName)
				+ prop("Infix", "") + prop("LastName", lastName) + prop("ClubId", "C1") + prop("PersonInternalId", internalId)
				+ prop("Email", email) + prop("Email2", "") + prop("Mobile", "0612" + personId) + prop("Mobile2", "");
	}

	/** A volunteer task as ProcessQueryVolunteerDataForPerson lists it in VolunteerTypes, managed by P9. */
	protected static String task(String id, String name, boolean preferred, int maxParticipants, boolean subscriptionAllowed) {
		return prop("VolunteerTypeId", id) + prop("Name", name) + prop("Description", name + " at the club house") + prop("Location", "Club House")
				+ prop("MinimumAge", "16") + prop("MinimumParticipants", "1") + prop("MaximumParticipants", String.valueOf(maxParticipants))
				+ "<message name=\"TaskManager\">" + person("P9", "I9", "Mia", "Manager", "mia@example.com") + "</message>"
				+ prop("TaskValue", "3") + prop("SubscriptionAllowed", String.valueOf(subscriptionAllowed)) + prop("RelationStart", "2024-01-01")
				+ prop("RelationEnd", "2024-12-31") + prop("HasPreferredTask", String.valueOf(preferred))
				+ prop("TaskClubCertificateName", "First aid") + prop("TaskUnionCertificateName", "");
	}

	/** The answer of ProcessQueryVolunteerDataForPerson; blocked is the Blocked option selected (value, name). */
	protected static String volunteerData(int required, int fulfilled, int planned, String blockedValue, String blockedName, String... tasks) {
		StringBuilder types = new StringBuilder("<message name=\"VolunteerTypes\" type=\"array\">");
		for (String t : tasks) {
			types.append(element("VolunteerTypes", t));
		}
		types.append("</message>");
		StringBuilder availability = new StringBuilder("<message name=\"PersonAvailability\">");
		for (String day : new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}) {
			availability.append(prop("Available" + day, String.valueOf(day.equals("Sat")))).append(prop(day + "From", "09:00:00")).append(prop(day + "To", "17:00:00"));
		}
		availability.append(prop("StartDate", "2024-01-01")).append(prop("EndDate", "2024-12-31")).append("</message>");
		return "<message name=\"PersonValues\">" + prop("PointsRequired", String.valueOf(required)) + prop("PointsFulfilled", String.valueOf(fulfilled))
				+ prop("PointsNotFulfilled", String.valueOf(planned))
				+ "<property name=\"Blocked\" type=\"selection\"><option name=\"" + blockedName + "\" value=\"" + blockedValue + "\" selected=\"true\"/></property>"
				+ "</message>" + types + availability;
	}

	/** A task occurrence as ProcessQueryProgram lists it in VolunteerActivity. */
	protected static String occurrence(String taskId, String name, int maxParticipants, boolean subscriptionAllowed) {
		return element("VolunteerActivity", prop("StartDate", "2030-05-04 00:00:00.000") + prop("TimeFrom", "10:00:00") + prop("TimeTo", "12:00:00")
				+ prop("EventUID", "E-" + taskId) + prop("ClubId", "C1") + task(taskId, name, false, maxParticipants, subscriptionAllowed));
	}

	/** A participant as ProcessQueryVolunteerTaskParticipants lists it. */
	protected static String participant(String personId, String firstName, String lastName, String status) {
		return element("Participants", person(personId, "I" + personId.substring(1), firstName, lastName, firstName.toLowerCase() + "@example.com")
				+ prop("Status", status) + prop("ActivityId", "A" + personId));
	}

	/** Home content as ProcessGetHomeContent answers it, with these notifications. */
	protected static String home(String... notifications) {
		return "<message name=\"PublicUserId\">" + prop("PublicUserId", "pub1") + "</message><message name=\"Result\">"
				+ prop("LastSynced", "2024-05-01 12:00:00.000") + "</message><message name=\"Twitter\">" + prop("FollowString", "sportlinked")
				+ "</message>" + array("MemberPortalNotifications", notifications);
	}

	/** A refusal as the server sends it: condition errors with their descriptions. */
	protected static String refused(String description) {
		return array("ConditionErrors", element("ConditionErrors", prop("Id", "REFUSED") + prop("Description", description)));
	}

	/** Starts the signed-in shell, with an empty home and no favorites. */
	protected static NavigationActivity start() {
		serve("memberportal/external/home/ProcessGetHomeContent", home());
		serve("memberportal/external/user/ProcessQueryFavorites", array("FavoriteTeam") + array("FavoritePerson") + array("FavoriteClub"));
		NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Clicks the drawer entry with this title, as a user does. */
	protected static void openDrawerEntry(NavigationActivity activity, String title) {
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) activity.findViewById(R.id.drawer_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.name);
			if (name != null && title.contentEquals(name.getText())) {
				list.performItemClick(row, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no drawer entry " + title);
	}

	protected static Fragment current(NavigationActivity activity) {
		activity.getSupportFragmentManager().executePendingTransactions();
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Lays out a list so its rows exist, as the screen shows them. */
	protected static RecyclerView layout(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	/** The shown row (after layout) whose texts contain the given text. */
	protected static View row(RecyclerView list, String text) {
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		fail("no row with " + text + " in\n" + texts(list));
		return null;
	}

	/** The dialog on top that asks something (progress dialogs left out), or null. */
	protected static android.support.v7.app.AlertDialog question() {
		ShadowLooper.idleMainLooper();
		android.support.v7.app.AlertDialog found = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof android.support.v7.app.AlertDialog && !(d instanceof ProgressDialog)) {
				found = (android.support.v7.app.AlertDialog) d;
			}
		}
		return found;
	}

	/** Answers the question on top with OK and returns what it said. */
	protected static String confirm() {
		android.support.v7.app.AlertDialog dialog = question();
		if (dialog == null) {
			fail("no question shown");
		}
		String said = texts(dialog.getWindow().getDecorView());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return said;
	}

	/** True while a progress dialog shows. */
	protected static boolean progressShown() {
		ShadowLooper.idleMainLooper();
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d instanceof ProgressDialog) {
				return true;
			}
		}
		return false;
	}

	/** Runs the view animation under this view to its end, as frames drawn on a device would. */
	protected static void finishAnimations(View view) {
		android.view.animation.Animation animation = view.getAnimation();
		if (animation != null) {
			long now = android.view.animation.AnimationUtils.currentAnimationTimeMillis();
			animation.getTransformation(now, new android.view.animation.Transformation());
			animation.getTransformation(now + animation.getDuration() + 1, new android.view.animation.Transformation());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				finishAnimations(((android.view.ViewGroup) view).getChildAt(i));
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** True when the list shows a row with this text; it may still be loading. */
	protected static boolean hasRow(RecyclerView list, String text) {
		return texts(layout(list)).contains(text);
	}

	/** Waits until the list shows a row with this text, and returns it. */
	protected static View waitForRow(final RecyclerView list, final String text) {
		waitFor(() -> texts(layout(list)).contains(text));
		return row(list, text);
	}

	/** A finger tap: the view is pressed while its click runs, as on a device. */
	protected static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}
}
