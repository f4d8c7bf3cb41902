/*
 * Shows a club's contact details. The club is read from the arguments bundle, and initUI shows its
 * name in upper case and its logo. refreshImpl loads ContactDataForClub through Cache for that
 * club and keeps it in a field. It then, on the UI thread, reveals and fills the email, website,
 * phone and founded views before calling doneRefreshing. A load error only calls doneRefreshing.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ContactDataForClub;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;

public class ClubContactFragment extends RefreshableSubFragment {
	private Club club;
	private ContactDataForClub contactData;

	@Override
	public int getTitle() {
		return R.string.club_contact;
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_club_contact;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		club = Club.fromBundle(args);
	}

	@Override
	public void initUI() {
		super.initUI();

		final FragmentActivity activity = getActivity();
		// With no attached activity the header is left unfilled, because the logo needs the
		// activity.
		if (activity != null) {
			((TextView) findViewById(R.id.club_name)).setText(club.getClubName().toUpperCase());
			club.fillImageView(activity, (ImageView) findViewById(R.id.club_logo), false);
		}
	}

	@Override
	public void refreshImpl(final boolean usePreferenceCache, final Activity activity) {
		// usePreferenceCache is passed straight to Cache.getOrLoad, and the club is what it loads
		// data for.
		Cache.getOrLoad(Cache.CacheType.ContactDataForClub, activity, usePreferenceCache, false, new Async.CacheListener() {

			@Override
			public void done(Object obj) {
				onDataLoaded((ContactDataForClub) obj);
			}

			@Override
			public void error() {
				doneRefreshing();
			}

			// The data is stored in the field first, then the view work is posted to the
			// activity's UI thread, because views must only be changed there.
			public void onDataLoaded(ContactDataForClub contactData) {
				ClubContactFragment.this.contactData = contactData;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						showContactData();
						doneRefreshing();
					}
				});
			}
		}, club);
	}

	/**
	 * This is reached only after a successful load, so on error these views keep whatever
	 * visibility the layout gives them.
	 */
	private void showContactData() {
		findViewById(R.id.email).setVisibility(View.VISIBLE);
		findViewById(R.id.website).setVisibility(View.VISIBLE);
		findViewById(R.id.phone).setVisibility(View.VISIBLE);
		findViewById(R.id.founded).setVisibility(View.VISIBLE);
		findViewById(R.id.founded_label).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.email)).setText(contactData.getEmail());
		((TextView) findViewById(R.id.website)).setText(contactData.getWebsite());
		((TextView) findViewById(R.id.phone)).setText(contactData.getPhoneNumber());
		((TextView) findViewById(R.id.founded)).setText(contactData.getFounded());
	}
}
