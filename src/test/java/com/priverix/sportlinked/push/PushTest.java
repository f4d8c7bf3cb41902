/*
 * Tests how a push, delivered as GCM delivers it, becomes notifications or local broadcasts. push
 * wraps a JSON payload in the receive intent, and regular builds the usual payload with a type and
 * an alert's loc-key and loc-args. deliver sends the ordered broadcast, then runs the started
 * PushIntentService by hand, idling the main looper after each step. notifications reads back what
 * was posted to NotificationManager. Tests switch pushes on and off through the "pushEnabled" flag
 * in the GLOBAL preferences.
 */
package com.priverix.sportlinked.push;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.priverix.sportlinked.AppTestBase;
import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A push handed to PushReceiver, as GCM hands it on. */
public class PushTest extends AppTestBase {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** GCM's intent for a push whose payload is the app server's JSON. */
	public static Intent push(String json) {
		// The action and the package category make the intent reach the app's receiver, and the
		// payload travels in the "message" extra.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName()).putExtra("message", json);
	}

	public static String regular(String type, String locKey, String... args) {
		// For example, regular("T", "k", "a", "b") gives
		// {"type":"T","aps":{"alert":{"loc-key":"k","loc-args":["a","b"]}}}; each arg is written
		// between quotes as it stands.
		StringBuilder b = new StringBuilder("{\"type\":\"" + type + "\",\"aps\":{\"alert\":{\"loc-key\":\"" + locKey + "\",\"loc-args\":[");
		for (int i = 0; i < args.length; i++) {
			// Only arguments after the first are preceded by a comma.
			b.append(i > 0 ? "," : "").append('"').append(args[i]).append('"');
		}
		return b.append("]}}}").toString();
	}

	/** GCM's ordered broadcast of the push to the app's receiver, and then the service it starts. */
	public static void deliver(Intent push) {
		// Sent without a receiver permission, then the main looper is idled so the receiver runs
		// before the started service is read.
		app().sendOrderedBroadcast(push, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent service = shadowOf(app()).getNextStartedService();
		// No service is started when the receiver drops the push, as with pushes turned off.
		if (service != null) {
			assertEquals(PushIntentService.class.getName(), service.getComponent().getClassName());
			// The service is built and onHandleIntent is called directly, so the push is handled
			// on the test thread before deliver returns.
			Robolectric.buildService(PushIntentService.class, service).create().get().onHandleIntent(service);
			// Local broadcasts reach their receivers from the main looper.
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void aPushBecomesANotificationWithItsTextAndRefreshesHome() throws Exception {
		// A one-element array lets the anonymous receiver count, as it can only capture
		// effectively final locals.
		final int[] received = new int[1];
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0]++;
			}
		}, new IntentFilter("PUSH_RECEIVED"));

		// The loc-key chooses the text and the loc-args fill it, giving the title and text checked
		// below.
		deliver(push(regular("PRESENCE_PERSON", "push_presence_person", "Heren 1 - Gasten 1", "present")));
		Notification shown = notifications().get(0);
		assertEquals("Presence", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("your presence for Heren 1 - Gasten 1 is now present.", shown.extras.getString(Notification.EXTRA_TEXT));
		// A presence push sends exactly one PUSH_RECEIVED local broadcast.
		assertEquals(1, received[0]);
		// Tapping it opens the app at its start.
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals("com.priverix.sportlinked.setup.SplashScreen", open.getComponent().getClassName());

		// A line-up change is told but does not refresh open screens.
		deliver(push(regular("UPDATEAPPROVAL", "push_updateapproval", "Heren 1 - Gasten 1")));
		// The line-up push adds a second notification, but the counter stays at 1 because no
		// PUSH_RECEIVED is sent for it.
		assertEquals(2, notifications().size());
		assertEquals(1, received[0]);
	}

	@Test
	public void pushesOffDropsThemAndLiveUpdatesGoToTheOpenLiveScreen() throws Exception {
		// commit writes the flag at once, before the push is delivered.
		app().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("pushEnabled", false).commit();
		deliver(push(regular("FINALIZE", "push_finalize", "Heren 1 - Gasten 1")));
		// With pushes off the receiver starts no service, so nothing is posted.
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(notifications().isEmpty());

		// Without a live screen open a live update is a notification, one per match.
		app().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("pushEnabled", true).commit();
		String live = "{\"type\":\"live\",\"matchid\":4711,\"unionid\":\"KNVB\",\"event\":\"GOAL\"}";
		deliver(push(live));
		assertEquals(app().getString(R.string.live_update_available), notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		// The notification is posted under the match id, 4711, so each match has one notification.
		assertNotNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(4711));

		// An open live screen gets it instead.
		final String[] message = new String[1];
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				message[0] = intent.getStringExtra("message");
			}
		}, new IntentFilter("live"));
		// With a "live" receiver registered, match 4712's update is broadcast to it, and the
		// notification count stays at the single one from 4711.
		deliver(push(live.replace("4711", "4712")));
		assertTrue(message[0].contains("4712"));
		assertEquals(1, notifications().size());
	}
}
