/*
 * Shows the current person's digital pass full screen as swipeable pages: one page for the pass
 * itself, then one page for each trainer license, with up to five indicator dots below. onCreate
 * reads the person from the "GLOBAL" preferences and asks Cache for their DigitalPassForPerson.
 * When the pass arrives, it installs a pager adapter on the UI thread, attaches the page listener
 * and selects page 0. The page listener and the load callback both call updateDots. updateDots
 * reads the adapter's count, so it can only run once the adapter is set.
 */
package com.priverix.sportlinked.digitalpass;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatActivity;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.DigitalPassForPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.TrainerLicense;

public class DigitalPassActivity extends AnalyticsAppCompatActivity implements DWFStyleFragment {

	/**
	 * Only page selection matters here. The listener is attached only after the adapter is set, so
	 * updateDots always finds an adapter.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			updateDots(position);
		}

	};

	/**
	 * Highlights the dot whose index matches the page (0 to 4). A single page hides every dot. Two
	 * pages show dots 1 and 2, and each further page shows one more dot, up to five.
	 */
	private void updateDots(int position) {
		((ImageView)findViewById(R.id.dot_1)).setImageResource(position == 0 ? R.drawable.circle_active : R.drawable.circle_inactive);
		((ImageView)findViewById(R.id.dot_2)).setImageResource(position == 1 ? R.drawable.circle_active : R.drawable.circle_inactive);
		((ImageView)findViewById(R.id.dot_3)).setImageResource(position == 2 ? R.drawable.circle_active : R.drawable.circle_inactive);
		((ImageView)findViewById(R.id.dot_4)).setImageResource(position == 3 ? R.drawable.circle_active : R.drawable.circle_inactive);
		((ImageView)findViewById(R.id.dot_5)).setImageResource(position == 4 ? R.drawable.circle_active : R.drawable.circle_inactive);

		// Reads the pager's adapter count for each dot, so it needs setAdapter to have run first.
		// With one page (no licenses), the count is 1 and every dot is hidden.
		findViewById(R.id.dot_1).setVisibility(((ViewPager)findViewById(R.id.pager)).getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.dot_2).setVisibility(((ViewPager)findViewById(R.id.pager)).getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
		findViewById(R.id.dot_3).setVisibility(((ViewPager)findViewById(R.id.pager)).getAdapter().getCount() > 2 ? View.VISIBLE : View.GONE);
		findViewById(R.id.dot_4).setVisibility(((ViewPager)findViewById(R.id.pager)).getAdapter().getCount() > 3 ? View.VISIBLE : View.GONE);
		findViewById(R.id.dot_5).setVisibility(((ViewPager)findViewById(R.id.pager)).getAdapter().getCount() > 4 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.activity_digital_pass);
		// Can be null. The null case is handled only inside showDigitalPass, which then does
		// nothing.
		final Person currentPerson = Person.getPerson(getSharedPreferences("GLOBAL", MODE_PRIVATE));
		Cache.getOrLoad(Cache.CacheType.DigitalPassForPerson, this, false, true, new Async.CacheListener() {

			@Override
			public void done(Object object) {
				showDigitalPass((DigitalPassForPerson)object);
			}

			// If the pass or the person is null, the method returns and the pager never gets an
			// adapter, so the screen stays empty.
			public void showDigitalPass(final DigitalPassForPerson digitalPassForPerson) {
				if (digitalPassForPerson == null || currentPerson == null) {
					return;
				}
				// The cache callback is not guaranteed to run on the main thread, and the adapter
				// and the views must be changed there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((ViewPager)findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
							@Override
							public int getCount() {
								// The extra page is the base pass. For example, 2 licenses give 3
								// pages and show dots 1 to 3.
								return digitalPassForPerson.getTrainerLicenses().size() + 1;
							}

							@Override
							public Fragment getItem(int position) {
								Fragment fragment = new DigitalPassFragment();
								// Page 0 gets no arguments, so its fragment keeps a null license
								// and shows the pass label. Page n shows license n-1.
								if (position != 0) {
									Bundle arguments = new Bundle();
									arguments.putAll(((TrainerLicense)digitalPassForPerson.getTrainerLicenses().get(position - 1)).asBundle());
									fragment.setArguments(arguments);
								}
								return fragment;
							}
						});
						((ViewPager)findViewById(R.id.pager)).addOnPageChangeListener(pageChangeListener);
						((ViewPager)findViewById(R.id.pager)).setCurrentItem(0);
						updateDots(0);
					}
				});
			}

			// Load errors are ignored. The pager stays without pages.
			@Override
			public void error() {
			}
		}, currentPerson);
	}

}
