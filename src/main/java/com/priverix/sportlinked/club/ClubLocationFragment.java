/*
 * Supplies the club location that BaseLocationFragment shows: an address, a navigation query and a
 * phone number. refreshImpl loads the club's contact data through Cache, stores it in contactData
 * and redraws on the UI thread. On error it hides two address rows and ends the refresh. All three
 * getters read contactData, so they expect a successful load first.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ContactDataForClub;
import com.priverix.sportlinked.util.fragments.BaseLocationFragment;

public class ClubLocationFragment extends BaseLocationFragment {

	private ContactDataForClub contactData;
	private Club club;
	
	@Override
	public String getAddress() {
		return contactData.getAddress();
	}

	@Override
	public String getNavigationQuery() {
		// Without an address or city the destination is unknown.
		if (contactData.getFacilityAddress() == null || contactData.getFacilityCity() == null)
			return null;
		// Spaces become plus signs, and address and city are joined by one. For example, "Main
		// Street 1" and "New Town" give "Main+Street+1+New+Town".
		return contactData.getFacilityAddress().replace(" ", "+") + "+" + contactData.getFacilityCity().replace(" ", "+");
	}

	@Override
	public String getPhoneNumber() {
		return contactData.getFacilityPhoneNumber();
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		club = Club.fromBundle(args);
	}
	
	@Override
	public void refreshImpl(boolean forceRefresh, final Activity activity) {
		Cache.getOrLoad(Cache.CacheType.ContactDataForClub, activity, forceRefresh, false, new Async.CacheListener() {
			
			@Override
			public void done(Object content) {
				handleContactData((ContactDataForClub) content);
			}
			
			public void handleContactData(final ContactDataForClub contactData) {
				// Stored before posting, so updateUI on the UI thread sees the new data.
				ClubLocationFragment.this.contactData = contactData;
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateUI();
						doneRefreshing();
					}
				});
			}
			
			@Override
			public void error() {
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// On error only the second address row stays visible.
						findViewById(R.id.address1).setVisibility(View.INVISIBLE);
						findViewById(R.id.address2).setVisibility(View.VISIBLE);
						findViewById(R.id.address3).setVisibility(View.INVISIBLE);
						doneRefreshing();
					}
				});
			}
			
		}, club);
	}
}
