/*
 * Tests the match photo strip, the full-screen viewer with its report menu, and uploading a photo,
 * all on match 911 reached through the results screen. strip builds a horizontal list with an
 * anonymous adapter: position 0 is the add button, and position p shows media item p minus 1. The
 * media are loaded through Cache.getOrLoad, and tap lays the strip out by hand so that view
 * holders exist before a click. Stub answers are set with serve or server.put before the action
 * that requests them. request and value then read back what the app sent.
 */
package com.priverix.sportlinked.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Media;
import com.priverix.sportlinked.model.MediaItem;
import com.priverix.sportlinked.results.ResultDetailsFragment;
import com.priverix.sportlinked.team.TeamResTestBase;
import com.priverix.sportlinked.viewholder.MediaViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Match photos full screen, and reporting one; uploading a match photo. The photo card of
 * the result details is shown and loaded only in the voetbalnl build (Util.isVoetbalnlApp), so its
 * parts are driven here as that card drives them, on match 911 of the results tests.
 */
public class MediaTest extends TeamResTestBase {

	/**
	 * Photo query path; the complaint and upload paths below are answered in these tests with the
	 * match's photo list after the change.
	 */
	private static final String PHOTOS = "memberportal/external/media/ProcessQueryMatchPhotos";
	private static final String COMPLAINT = "memberportal/external/image/ProcessSendMatchPhotoComplaint";
	private static final String UPLOAD = "memberportal/external/image/ProcessInsertMatchPhoto";

	/**
	 * One MatchPhotos array element; the id also forms the hash, and uploaded is the hours and
	 * minutes part of the upload time.
	 */
	private static String photo(String id, String uploaded) {
		return "<message name=\"MatchPhotos\" type=\"array_element\"><property name=\"OriginalImageId\" value=\"" + id + "\"/><property name=\"Height\" value=\"600\"/>"
				+ "<property name=\"Hash\" value=\"hash-" + id + "\"/><property name=\"UploadDate\" value=\"2024-02-01 " + uploaded + ":00.000\"/></message>";
	}

	/** The photos of a match as the media services answer them; the user may upload. */
	private static String photos(String... photos) {
		// Wraps the elements in a MatchPhotos message holding the array, preceded by an
		// UploadAccess message that allows uploading; with no arguments the array is empty.
		return "<message name=\"UploadAccess\"><property name=\"IsAllowedToUpload\" value=\"true\"/></message><message name=\"MatchPhotos\"><message name=\"MatchPhotos\" type=\"array\">"
				+ String.join("", photos) + "</message></message>";
	}

	/** Opens the result details of match 911 from my results. */
	private static ResultDetailsFragment openMatch911(NavigationActivity activity) {
		// Served before navigating, so the details fragment finds match 911 when it opens.
		serve("memberportal/external/match/ProcessGetMatch", data("match-911.xml"));
		drawer(activity, activity.getString(R.string.results_title));
		View results = current(activity).getView();
		waitFor(() -> texts(results).contains("Storks 3"));
		((AppCompatSpinner) results.findViewById(R.id.competitions)).setSelection(1);
		clickRow(results, "Hawks 1");
		ResultDetailsFragment details = shown(activity, ResultDetailsFragment.class);
		// The OFFICIALS text marks the details as filled with the served match.
		waitFor(() -> texts(details.getView()).contains("OFFICIALS"));
		return details;
	}

	/**
	 * A photo strip bound as the details' media adapter binds it (the add button first), with the
	 * photos loaded through the media cache as the details load them, shown in the activity.
	 */
	private static RecyclerView strip(NavigationActivity activity, ResultDetailsFragment details) {
		// The match is rebuilt from the details' own arguments, so the photos are loaded for the
		// match the details show.
		Match match = Match.fromBundle(details.getArguments());
		Media media = media(activity, match);
		RecyclerView strip = new RecyclerView(activity);
		strip.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		strip.setAdapter(new RecyclerView.Adapter<MediaViewHolder>() {
			@Override
			public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
				return new MediaViewHolder(parent);
			}

			@Override
			public void onBindViewHolder(MediaViewHolder holder, int position) {
				// The add button takes position 0, so all photos are shifted by one: position 2
				// binds media item 1.
				if (position == 0) {
					holder.fillWithAddButton(details, match);
				} else {
					holder.fillWith(details, match, media, media.get(position - 1), true, false);
				}
			}

			@Override
			public int getItemCount() {
				// One more than the photo count, for the add button.
				return 1 + media.size();
			}
		});
		// Fixed height of 200 pixels, the same height tap measures and lays the strip out to.
		activity.addContentView(strip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
		return strip;
	}

	/** The photos of the match as the details load them on resume (from the cache when there). */
	private static Media media(Activity activity, Match match) {
		// The anonymous listener stores the result through this reference, which the wait below
		// then polls.
		AtomicReference<Media> loaded = new AtomicReference<>();
		// error() does nothing, so a failed load never sets the reference and the wait below
		// cannot be met by it.
		Cache.getOrLoad(Cache.CacheType.Media, activity, true, false, new Async.CacheListener() {
			@Override
			public void done(Object media) {
				loaded.set((Media) media);
			}

			@Override
			public void error() {
			}
		}, match);
		waitFor(() -> loaded.get() != null);
		return loaded.get();
	}

	private static void tap(RecyclerView strip, int position) {
		// Scroll, measure and layout are done by hand so that findViewHolderForAdapterPosition has
		// a bound holder at that position to click; without them it can return null.
		strip.scrollToPosition(position);
		strip.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 400, 200);
		strip.findViewHolderForAdapterPosition(position).itemView.performClick();
		// Used with a condition that already holds, for the work waitFor does around its check
		// rather than to wait on a state.
		waitFor(() -> true);
	}

	/** Taps the photo at that index in the strip and returns the full screen it starts. */
	private static FullScreenMedia tapPhoto(NavigationActivity activity, ResultDetailsFragment details, int index) {
		// index + 1 skips the add button at position 0.
		tap(strip(activity, details), index + 1);
		// The intent the strip started is taken from the shadow activity and used to build and set
		// up the viewer, because Robolectric does not launch started activities by itself.
		FullScreenMedia full = Robolectric.buildActivity(FullScreenMedia.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		waitFor(() -> true);
		return full;
	}

	private static byte[] png(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Writes a blank RGB image of that size as PNG bytes with the desktop ImageIO library; the
		// viewer test later checks the decoded width of 8.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** The full-size image of the page shown. */
	private static SubsamplingScaleImageView shownPhoto(FullScreenMedia full) {
		// The media item on the pager's current page.
		MediaItem shown = full.getMedia().get(pager(full).getCurrentItem());
		for (android.support.v4.app.Fragment f : full.getSupportFragmentManager().getFragments()) {
			// Page fragments are matched by the original image id in their arguments, skipping
			// fragments that have no view.
			if (f.getView() != null && shown.getOriginalImageId().equals(MediaItem.fromBundle(f.getArguments()).getOriginalImageId())) {
				return f.getView().findViewById(R.id.image);
			}
		}
		// Null while no matching page has a view yet; callers wait until the result is non-null.
		return null;
	}

	private static ViewPager pager(Activity activity) {
		return activity.findViewById(R.id.pager);
	}

	/** Reports the shown photo with that reason, through the screen's menu and dialog. */
	private static void report(FullScreenMedia full, String reason) {
		MenuBuilder menu = new MenuBuilder(full);
		// The options menu is built into a MenuBuilder and the report item is selected directly,
		// with no toolbar involved.
		full.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		full.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.inappropriate));
		// The reason dialog is the latest one shown; its text field receives the reason and the
		// positive button submits it.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.text)).setText(reason);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void photoOpensFullScreenAndReportingItSendsTheComplaint() throws Exception {
		serveMyTeam();
		// Served newest first; the report below sends I2 for strip index 1, so the viewer's order
		// is not the served order.
		serve(PHOTOS, photos(photo("I2", "21:00"), photo("I1", "20:00")));
		NavigationActivity activity = start();
		ResultDetailsFragment details = openMatch911(activity);
		// The full image comes from a separate service, answered here with an 8 by 6 PNG in a
		// Base64 binary property.
		server.put("memberportal/external/image/ProcessQueryMatchPhoto", "<tml><message name=\"Binary\"><property name=\"Binary\" type=\"binary\" value=\""
				+ java.util.Base64.getEncoder().encodeToString(png(8, 6)) + "\"/></message></tml>");
		FullScreenMedia full = tapPhoto(activity, details, 1);
		// Both photos become pages, the tapped one is page 1, and the title counts from one,
		// giving 2/2.
		assertEquals(2, pager(full).getAdapter().getCount());
		assertEquals(1, pager(full).getCurrentItem());
		assertEquals("2/2", String.valueOf(full.getSupportActionBar().getTitle()));
		waitFor(() -> shownPhoto(full) != null && shownPhoto(full).getSWidth() == 8);

		// The complaint's answer is the list that remains, only I1, and the viewer takes it as its
		// new pages.
		serve(COMPLAINT, photos(photo("I1", "20:00")));
		report(full, "Not from this match");
		server.StubServer.Request sent = request(COMPLAINT);
		assertEquals("911", value(sent, "Input/MatchId"));
		assertEquals("I2", value(sent, "Input/OriginalImageId"));
		assertEquals("Not from this match", value(sent, "Input/Text"));
		assertEquals(UNION, sent.union);
		// After the complaint the pager drops to one page and shows page 0.
		waitFor(() -> pager(full).getAdapter().getCount() == 1);
		assertEquals(0, pager(full).getCurrentItem());
	}

	@Test
	public void anEmptyReasonSendsNothingAndReportingTheLastPhotoClosesTheScreen() throws Exception {
		serveMyTeam();
		serve(PHOTOS, photos(photo("I1", "20:00")));
		NavigationActivity activity = start();
		FullScreenMedia full = tapPhoto(activity, openMatch911(activity), 0);
		// An empty reason sends no complaint request and leaves the viewer open.
		report(full, "");
		assertTrue(server.getRequests().stream().noneMatch(r -> r.service.equals(COMPLAINT)));
		assertFalse(full.isFinishing());

		// An empty list as the answer leaves nothing to show, so the viewer finishes.
		serve(COMPLAINT, photos());
		report(full, "Spam");
		waitFor(full::isFinishing);
	}

	@Test
	public void pickedPhotoIsUploadedAndTheResultDetailsReload() throws Exception {
		serveMyTeam();
		serve(PHOTOS, photos(photo("I1", "20:00")));
		NavigationActivity activity = start();
		ResultDetailsFragment details = openMatch911(activity);
		// Registers an activity for ACTION_PICK on external images in the shadow package manager,
		// so the picker intent has something to resolve to.
		ResolveInfo gallery = new ResolveInfo();
		gallery.activityInfo = new ActivityInfo();
		gallery.activityInfo.packageName = "gallery.example";
		gallery.activityInfo.name = "Gallery";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

		// The add button warns about what may be uploaded first, then opens the picker.
		tap(strip(activity, details), 0);
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The picker was started for a result, and its intent is needed to deliver that result
		// back.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		File picture = new File(activity.getCacheDir(), "picked.png");
		// A real 1200 by 900 PNG in the cache directory, handed back as a file Uri in the result
		// data.
		java.nio.file.Files.write(picture.toPath(), png(1200, 900));
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		MediaPreviewFragment preview = shown(activity, MediaPreviewFragment.class);

		// The upload's answer lists I1 and the new I3.
		serve(UPLOAD, photos(photo("I1", "20:00"), photo("I3", "22:00")));
		AtomicInteger heard = new AtomicInteger();
		// Counts broadcasts under the upload key, to check that the preview announces exactly one
		// upload.
		BroadcastReceiver probe = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.incrementAndGet();
			}
		};
		LocalBroadcastManager.getInstance(activity).registerReceiver(probe, new IntentFilter(MediaPreviewFragment.UPLOADED_MEDIA_NOTIFICATION_KEY));
		click(preview.getView().findViewById(R.id.save));
		server.StubServer.Request sent = request(UPLOAD);
		assertEquals("911", value(sent, "Input/MatchId"));
		// The photo is sent as one property; a length over 100 only shows that image data went
		// along.
		assertTrue(value(sent, "Input/Photo").length() > 100);
		assertEquals(UNION, sent.union);
		// Back on the details; the answer is the match's photos now, which the details reload from
		// the cache when they hear the upload's broadcast (the details listen for the name sent).
		ResultDetailsFragment back = shown(activity, ResultDetailsFragment.class);
		waitFor(() -> heard.get() == 1);
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(probe);
		// With the probe removed, sendBroadcast returning true shows that some other receiver is
		// still registered for that key.
		assertTrue(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MediaPreviewFragment.UPLOADED_MEDIA_NOTIFICATION_KEY)));
		// The photo query count is taken before loading and compared after, which shows the media
		// below come from the cache and not from a new query.
		int photoQueries = (int) server.getRequests().stream().filter(r -> r.service.equals(PHOTOS)).count();
		Media media = media(activity, Match.fromBundle(back.getArguments()));
		assertEquals(2, media.size());
		// Index 1 is I3, the photo taken from the upload's answer.
		assertEquals("I3", media.get(1).getOriginalImageId());
		assertEquals(photoQueries, server.getRequests().stream().filter(r -> r.service.equals(PHOTOS)).count());
	}
}
