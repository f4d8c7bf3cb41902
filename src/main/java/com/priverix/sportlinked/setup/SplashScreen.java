/*
 * Start-up activity that may show a full-screen splash ad and then routes the user onward. The ad
 * appears only when ads are enabled, a user is stored, and more than adInterval milliseconds have
 * passed since the timestamp kept in the "GLOBAL" preferences. Otherwise forward() runs at once.
 * forward() then chooses one of four routes: an end-of-life dialog for non-union builds, a forced
 * re-login when a "userId" entry exists, the navigation screen for users who completed login, or
 * PreLogin. From the ad screen, only the close button leads on to forward().
 */
package com.priverix.sportlinked.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.viewholder.AdViewHolder;
import com.google.analytics.tracking.android.GoogleAnalytics;

import java.lang.ref.WeakReference;

public class SplashScreen extends AnalyticsAppCompatActivity implements AdViewHolder.AdViewLoadListener {

	/**
	 * 21600000 ms is six hours between splash ads. TEST builds use 0, so the ad shows on each
	 * start once the other conditions hold.
	 */
	private final static long adInterval = Config.DTAP == Config.Dtap.TEST ? 0 : 21600000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Analytics hits are only really sent in PRODUCTION; every other DTAP level runs in
		// dry-run mode.
		GoogleAnalytics.getInstance(this).setDryRun(Config.DTAP != Config.Dtap.PRODUCTION);
		final SharedPreferences appData = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
		// A missing timestamp reads as 0, so the first start with a user qualifies. For example,
		// stored 1,000,000 and now 21,700,000 gives 20,700,000, which is not above 21,600,000, so
		// no ad shows.
		if (Util.isAdsEnabled() && User.getUser(this) != null && System.currentTimeMillis() - appData.getLong("splashScreenTimestamp", 0) > adInterval) {
			// The timestamp is written before the ad loads, so the six-hour window restarts even
			// if the ad never displays.
			appData.edit().putLong("splashScreenTimestamp", System.currentTimeMillis()).apply();
			setContentView(R.layout.activity_splashscreen);

			findViewById(R.id.login_container).setVisibility(View.INVISIBLE);

			if (Util.isWedstrijdzakenApp() || Util.isVoetbalnlApp()) {
				findViewById(R.id.icon).setVisibility(View.VISIBLE);
				findViewById(R.id.app_name).setVisibility(View.VISIBLE);
				TextView appName = (TextView) findViewById(R.id.app_name);
				appName.setText(appName.getText().toString().toUpperCase());
			}
			ViewGroup container = (ViewGroup) findViewById(R.id.ad);
			AdViewHolder ad = new AdViewHolder(container);
			// The listener is held through a WeakReference, so this reference alone does not keep
			// the activity alive. adWasLoadedAndDisplayed is the callback it delivers.
			ad.loadListener = new WeakReference<AdViewHolder.AdViewLoadListener>(this);
			ad.fillWith(SplashScreen.this, new Ad("splash", true), false);
			LinearLayout.LayoutParams adParams = (LinearLayout.LayoutParams) ad.itemView.getLayoutParams();
			// Clears whatever margins the ad's layout params carry before the view is added to the
			// container.
			adParams.setMargins(0, 0, 0, 0);
			container.addView(ad.itemView);

			findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

				// Guards against a double tap running the routing in forward() twice.
				private boolean clicked = false;

				@Override
				public void onClick(View v) {
					if (!clicked) {
						clicked = true;
						forward();
					}
				}
			});
		} else {
			forward();
		}
	}

	@Override
	public void adWasLoadedAndDisplayed() {
		// The close button is only made visible here, after the ad reports it has loaded and been
		// displayed.
		findViewById(R.id.close).setVisibility(View.VISIBLE);
	}

	@SuppressLint("InlinedApi")
	protected void forward() {
		final SharedPreferences appData = getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
		// Non-union builds stop at a non-cancelable dialog. Its OK button only starts a market
		// search, and this activity is never finished on this path.
		if (!Util.isUnionApp()) {
			new AlertDialog.Builder(this).setTitle(R.string.sportlinked_end_of_life_title).setMessage(R.string.sportlinked_end_of_life_message)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// startActivity throws when no app handles the market: URI. The
							// exception is caught and printed so the app keeps running.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Publisher"));
								startActivity(intent);
							} catch (Exception exc) {
								exc.printStackTrace(); // play store failed to open
							}
						}
					}).create().show();
		} else {
			// A leftover "userId" entry forces a new login. OK wipes app data and re-enters
			// forward(); if the key is still present, the same dialog shows again.
			if (appData.contains("userId")) {
				new AlertDialog.Builder(this).setTitle(R.string.login_required_title).setMessage(R.string.login_required_message).setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Util.clearApplicationData(SplashScreen.this, false);
								forward();
							}
						}).create().show();
			} else {
				if (User.getUser(this) != null) {
					// A stored user who never completed the login flow has their data cleared and
					// starts over at PreLogin.
					if (appData.getBoolean("LOGIN_FLOW_COMPLETED", false)) {
						Intent detailIntent = new Intent(this, NavigationActivity.class);
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION); // mainly used to remove forward animation for transition
						// CLEAR_TASK plus NEW_TASK makes the dashboard the root of a fresh task,
						// so back cannot return to the splash.
						detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(detailIntent);
						overridePendingTransition(0, 0);
					} else {
						Util.clearApplicationData(this, false);
						startActivity(new Intent(this, PreLogin.class));
					}
				} else {
					startActivity(new Intent(this, PreLogin.class));
				}
				// All three routes in this branch finish the splash. The two dialog branches above
				// leave it open behind the dialog.
				finish();
			}
		}
	}

}
