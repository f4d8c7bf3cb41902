/*
 * Starts the launcher activity and checks that it stops at an end-of-life dialog. The dialog's
 * visible texts are matched against the app's title and message strings. Its positive button must
 * start a view intent with a market: link while the activity itself stays open. A PNG of the
 * screen with the dialog centred on it is written along the way, and native graphics mode lets
 * real drawing and fonts produce that image.
 */
package com.priverix.sportlinked;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.priverix.sportlinked.setup.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The README's start command: the launcher activity ends at the end-of-life dialog. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

	@Test
	public void startShowsEndOfLifeDialogWhoseOkSearchesTheStore() throws Exception {
		// setup() drives create, start and resume, so the dialog is already showing when it
		// returns.
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = texts(dialog.getWindow().getDecorView());
		System.out.println("SplashScreen shows:\n" + shown);
		assertTrue(shown.contains(splash.getString(R.string.sportlinked_end_of_life_title)));
		assertTrue(shown.contains(splash.getString(R.string.sportlinked_end_of_life_message)));
		save(splash.getWindow().getDecorView(), dialog.getWindow().getDecorView(), "target/start.png");

		((Button) dialog.findViewById(android.R.id.button1)).performClick();
		// The click's result is posted to the main looper; without idling it no started intent
		// would be recorded yet.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent store = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market", store.getData().getScheme());
		assertFalse(splash.isFinishing());
	}

	private static void save(View screen, View dialog, String path) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Centres the dialog on the screen image: a 480x800 screen and a 400x300 dialog give an
		// offset of (40, 250).
		canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
		dialog.draw(canvas);
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + path);
	}
}
