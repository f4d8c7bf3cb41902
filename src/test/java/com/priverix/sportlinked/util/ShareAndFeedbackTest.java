/*
 * Tests of sharing a result screen as an image and of sending feedback by mail, built on the team
 * test base for served data and for starting the app. Both share tests reach the details of match
 * 911 through openMatch911 and fire the share item of the action bar menu. Whether write storage
 * has been granted decides the outcome: a chooser with a PNG file attached, or only a permission
 * request. The feedback test stores a username in the GLOBAL preferences before start; the test
 * expects it in the mail subject.
 */
package com.priverix.sportlinked.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.results.ResultDetailsFragment;
import com.priverix.sportlinked.team.TeamResTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A screen shared as an image; feedback by e-mail. */
public class ShareAndFeedbackTest extends TeamResTestBase {

	/** Opens the result details of match 911 (the results tests' data) from my results. */
	private static ResultDetailsFragment openMatch911(NavigationActivity activity) {
		// The match is served before the drawer click because the details page asks for it as it
		// opens; the page counts as ready once its officials section shows.
		serve("memberportal/external/match/ProcessGetMatch", data("match-911.xml"));
		drawer(activity, activity.getString(R.string.results_title));
		View results = current(activity).getView();
		waitFor(() -> texts(results).contains("Storks 3"));
		((AppCompatSpinner) results.findViewById(R.id.competitions)).setSelection(1);
		clickRow(results, "Hawks 1");
		ResultDetailsFragment details = shown(activity, ResultDetailsFragment.class);
		waitFor(() -> texts(details.getView()).contains("OFFICIALS"));
		return details;
	}

	@Test
	public void shareMenuItemSharesTheResultAsAnImage() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		openMatch911(activity);
		// The grant has to come before the share, because without it the share only asks for the
		// permission, as the next test shows.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		optionsMenu(activity).performIdentifierAction(R.id.share, 0);
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		// The subject joins the app name and the results title with a space; the file name must
		// start with the results title and a dash and end in .png.
		String name = activity.getString(R.string.app_name) + " " + activity.getString(R.string.results_title);
		assertEquals(name, share.getStringExtra(Intent.EXTRA_SUBJECT));
		File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(image.getName(), image.getName().startsWith(activity.getString(R.string.results_title) + "-") && image.getName().endsWith(".png"));
		// Only the first four bytes of the file are compared, against the start of the PNG
		// signature.
		byte[] head = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(image.toPath()), 4);
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, head);
	}

	@Test
	public void withoutTheStoragePermissionShareOnlyAsksForIt() throws Exception {
		serveMyTeam();
		NavigationActivity activity = start();
		openMatch911(activity);
		optionsMenu(activity).performIdentifierAction(R.id.share, 0);
		// Without the grant, the share requests write storage with the request code the activity
		// uses.
		assertEquals(1337, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// The only activity started is the system's permission request: nothing is shared.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
		waitFor(() -> true);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendFeedbackMailsTheSupportAddressFromTheSignedInUser() throws Exception {
		serveMyTeam();
		// The username is committed before start so that it is stored by the time the feedback
		// mail is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putString("username", "anna@example.com").commit();
		NavigationActivity activity = start();
		drawer(activity, activity.getString(R.string.send_feedback));

		// The started activity is a chooser, and the mail intent is read from its EXTRA_INTENT;
		// the body must end with the app name and version line and an empty Feedback section.
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@support.example", mail.getDataString());
		assertEquals("Feedback van anna@example.com", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + activity.getString(R.string.app_name) + ": " + activity.getString(R.string.version, "1.0") + "\n\nFeedback:\n"));
	}
}
