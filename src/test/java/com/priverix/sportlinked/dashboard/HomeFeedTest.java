/*
 * Robolectric tests of the home feed list: how notifications and the club's tweets show and in
 * what order, hiding an item by long press, filtering by the menu, refreshing by pull or push,
 * tweet limits, and a failed read. tweets() serves the club's tweets as a JSON file on the test
 * server beside the home content reply. startWithFeed signs in, serves both and waits for a tweet
 * to show before a test acts. row and cards read the list's laid-out children. swipeToRefresh
 * calls the layout's refresh listener through reflection in place of a drag.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Dialog;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.priverix.sportlinked.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The home feed. The screen is tall, so every card of the feed is laid out. */
@Config(qualifiers = "w400dp-h4000dp")
public class HomeFeedTest extends ShellTestBase {

	RecyclerView list() {
		return activity.findViewById(R.id.list);
	}

	String feed() {
		return texts(list());
	}

	View row(String text) {
		for (int i = 0; i < list().getChildCount(); i++) {
			if (texts(list().getChildAt(i)).contains(text)) {
				return list().getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in\n" + feed());
	}

	/** A tweet in the Twitter API's shape, posted minutes ago. */
	static String tweet(long id, long minutesAgo, String text) {
		// created_at is formatted the way the Twitter API writes it, in English; minutesAgo is
		// turned into milliseconds, so 30 gives 1,800,000 ms before now.
		String created = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date(System.currentTimeMillis() - minutesAgo * 60000));
		// The profile image URL points at the avatar file that tweets() puts on the test server.
		return "{\"created_at\":\"" + created + "\",\"id\":" + id + ",\"text\":\"" + text + "\",\"entities\":{\"urls\":[],\"user_mentions\":[],\"media\":[],\"hashtags\":[]},"
				+ "\"user\":{\"name\":\"Club Een\",\"screen_name\":\"clubeen\",\"profile_image_url_https\":\"" + server.getUrl() + "/files/avatar.png\"}}";
	}

	static void tweets(String... tweets) {
		// Serves the bytes decoded from the Base64 literal at the path every tweet's profile image
		// points to.
		server.putFile("files/avatar.png", java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
		// The tweets are joined into one JSON array; each call replaces the file, so the next
		// refresh reads the new list.
		server.putFile("tweets.json", ("[" + String.join(",", tweets) + "]").getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	/** Signs in, with every notification type and the club's tweets on the home feed. */
	void startWithFeed() throws Exception {
		signIn();
		serve(HOME_CONTENT, homeContent("clubapp").replace(array("MemberPortalNotifications"), data("notifications.xml")));
		// Only the first tweet carries #clubapp; the second is the one the test below expects to
		// stay out of the feed.
		tweets(tweet(1, 30, "Great win today #clubapp"), tweet(2, 10, "Lunch at the other club"));
		start();
		waitFor(() -> feed().contains("Great win today"));
	}

	@Test
	public void homeShowsEveryNotificationAndTheTweetsNewestFirst() throws Exception {
		startWithFeed();
		// One line per card from cards(), with the age removed; the single tweet comes first and
		// the notifications follow.
		assertEquals("Club Een | Great win today #clubapp\n"
				+ "Club Twee | Your transfer to Club Twee has been approved.\n"
				+ "Club Een | You have been removed from the task Cleaning on zondag 5 mei at 10:00.\n"
				+ "Club Een | You have been assigned to the task Bar on zaterdag 4 mei at 10:00.\n"
				+ "Assignment | You have been assigned to Heren 3 - Gasten 3 on zaterdag 4 mei at 14:30.\n"
				+ "Match changed | The kick-off time of Heren 1 - Gasten 2 has changed.\n"
				+ "Heren 1 | Heren 1 | 3 | - | Gasten 9 | 1\n"
				+ "Heren 1 | The presence list of Heren 1 - Gasten 1 has been locked. Your presence: present.\n"
				+ "Heren 1 | Klaas Vos is reserve for Heren 1 - Gasten 1.\n"
				+ "Heren 1 | Your car status for Heren 1 - Gasten 1 was changed to not driving.\n"
				+ "Heren 1 | Piet Smit is driving to Heren 1 - Gasten 1.\n"
				+ "Club Een | Clubhouse closed on Monday more\n", cards());
		assertFalse(feed().contains("Lunch"));
		// The first sync has no time of a last one; the search asks for what the user follows.
		assertEquals("null", last(HOME_CONTENT).document.getProperty("Input/LastSynced").getValue());
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer)).isRefreshing());
	}

	/** Each card's texts but its age, one card per line. */
	String cards() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++) {
			java.util.List<String> lines = new java.util.ArrayList<>(java.util.Arrays.asList(texts(list().getChildAt(i)).split("\n")));
			// Index 1 is the card's age, such as "1m", which depends on the clock, so it is
			// dropped to keep the expected text fixed.
			lines.remove(1);
			b.append(String.join(" | ", lines)).append('\n');
		}
		return b.toString();
	}

	@Test
	public void longPressHidesAnItemForGood() throws Exception {
		startWithFeed();
		row("Clubhouse closed").performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.delete_item_message)));
		// button2, the dialog's negative button, cancels, so the item must stay.
		dialog.findViewById(android.R.id.button2).performClick();
		waitFor(() -> true);
		assertTrue(feed().contains("Clubhouse closed"));

		row("Clubhouse closed").performLongClick();
		// button1, the positive button, confirms the hiding.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		waitFor(() -> !feed().contains("Clubhouse closed"));

		// The feed is kept on disk; a new start reads it back with the item still hidden.
		activity.finish();
		// Clearing the cached HomeContent instance makes the next start read the feed back from
		// disk instead of from memory.
		setField("com.priverix.sportlinked.model.HomeContent", "sharedInstance", null);
		start();
		waitFor(() -> feed().contains("Great win today"));
		assertFalse(feed().contains("Clubhouse closed"));
	}

	@Test
	public void menuShowsOrHidesNotificationsAndTweets() throws Exception {
		startWithFeed();
		assertTrue(menuItem(R.id.show_notifications).isChecked());
		// Each select toggles its option, so the same item turns notifications off here and back
		// on further down.
		select(R.id.show_notifications);
		waitFor(() -> !feed().contains("Clubhouse closed"));
		assertTrue(feed().contains("Great win today"));
		assertFalse(menuItem(R.id.show_notifications).isChecked());

		select(R.id.show_twitter);
		waitFor(() -> !feed().contains("Great win today"));
		assertFalse(menuItem(R.id.show_twitter).isChecked());

		select(R.id.show_notifications);
		waitFor(() -> feed().contains("Clubhouse closed"));
		// With tweets still switched off, turning notifications back on must not bring the tweets
		// back.
		assertFalse(feed().contains("Great win today"));
	}

	@Test
	public void pullOrPushRefreshesWithTheLastSyncTime() throws Exception {
		startWithFeed();
		// The time of the first sync is kept so the push-triggered request can be checked against
		// it.
		String synced = com.priverix.sportlinked.model.HomeContent.getInstance(activity).getLastSynced();
		serve(HOME_CONTENT, homeContent("clubapp", prop("Type", "CLUB") + prop("From", "C1") + prop("Created", "2024-05-02 10:00:00.000") + prop("Expires", "2099-12-31 00:00:00.000")
				+ prop("UnionId", UNION) + message("Attributes", prop("ClubName", "Club Een"), prop("Message", "New season starts"))));

		// A push (see PushTest) tells open screens through the local broadcast.
		com.priverix.sportlinked.push.PushTest.deliver(com.priverix.sportlinked.push.PushTest.push(
				com.priverix.sportlinked.push.PushTest.regular("CLUB", "push_club", "Club Een", "New season starts")));
		waitFor(() -> feed().contains("New season starts"));
		// The refresh triggered by the push sends the same LastSynced value, and the older
		// notification stays in the feed.
		assertEquals(synced, last(HOME_CONTENT).document.getProperty("Input/LastSynced").getValue());
		assertTrue(feed().contains("Clubhouse closed"));

		int before = count(HOME_CONTENT);
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);
		swipeToRefresh(swipe);
		// A pull sends exactly one more home content request and the spinner stops afterwards.
		waitFor(() -> count(HOME_CONTENT) == before + 1 && !swipe.isRefreshing());
	}

	@Test
	public void failedReadShowsWhyAndStopsTheSpinner() throws Exception {
		signIn();
		// A body that is no document makes the read fail.
		server.put(HOME_CONTENT, "not a document");
		start();
		waitFor(() -> texts(activity).contains(activity.getString(R.string.error_server)));
		assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipeContainer)).isRefreshing());
	}

	@Test
	public void tweetsKeepTheNewestHundredAndDropTheYearOld() throws Exception {
		signIn();
		serve(HOME_CONTENT, homeContent("clubapp"));
		String[] hundred = new String[100];
		// Two years old, so it is dropped as more than a year old, leaving 99 of the 100 tweets.
		hundred[0] = tweet(50, 2 * 365 * 24 * 60, "Old news #clubapp");
		for (int i = 1; i < 100; i++) {
			// Tweet i is 1000 - i minutes old, so report 1 is the oldest kept and report 99 the
			// newest.
			hundred[i] = tweet(100 + i, 1000 - i, "Match report " + i + " #clubapp");
		}
		tweets(hundred);
		start();
		waitFor(() -> feed().contains("Match report 99"));
		assertEquals(99, list().getAdapter().getItemCount());

		// Two new tweets come in with the next refresh; the oldest one kept makes way.
		String[] more = java.util.Arrays.copyOf(hundred, 102);
		more[100] = tweet(500, 2, "Just in #clubapp");
		more[101] = tweet(501, 1, "Later still #clubapp");
		tweets(more);
		swipeToRefresh(activity.findViewById(R.id.swipeContainer));
		waitFor(() -> feed().startsWith("Club Een\n1m\nLater still"));
		// 99 kept plus 2 new makes 101, so the oldest kept, report 1, is dropped and 100 remain.
		assertEquals(100, list().getAdapter().getItemCount());
		list().scrollToPosition(99);
		waitFor(() -> true);
		String end = texts(list().getChildAt(list().getChildCount() - 1));
		// The trailing space keeps "Match report 2" from matching reports 20 to 29.
		assertTrue(end, end.contains("Match report 2 "));
	}

	/** What a swipe down on the list does: the layout calls its refresh listener. */
	public static void swipeToRefresh(SwipeRefreshLayout swipe) throws Exception {
		settle();
		// mListener is the layout's private refresh listener, read through reflection.
		java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> true);
	}
}
