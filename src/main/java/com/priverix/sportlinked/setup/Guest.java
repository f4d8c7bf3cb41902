/*
 * Screen that Login opens when a login result holds no backend, club or person data. Its next
 * button moves on to NavigationActivity, or to Registration when Util.isVoetbalnlApp() is true.
 */
package com.priverix.sportlinked.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.util.Util;

public class Guest extends AnalyticsAppCompatActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guest);

		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The target is chosen on each click, from the same Util check every time.
				startActivity(new Intent(Guest.this, !Util.isVoetbalnlApp() ? NavigationActivity.class : Registration.class));
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		Util.setActionBarTitle(this, R.string.guest_title, false);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The Up arrow only closes this screen, returning to whatever started it.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
