/*
 * Hosts a club's detail screen: a header with name, city and image above a tabbed pager of five
 * sub-pages. setArguments reads the club and creates the sub-fragments in tab order.
 * initUIAfterRefresh hands each sub-fragment the same arguments, fills the header, and wires the
 * pager, the tabs and an optional starting tab. refreshImpl loads nothing and ends the refresh at
 * once, so each sub-page loads its own data.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.util.fragments.BaseFavoriteFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;

import java.util.ArrayList;
import java.util.List;

public class ClubFragment extends BaseFavoriteFragment implements DetailFragment {
	
	private Club club;
	/**
	 * The order of this list is the tab order and gives the index that the "tab" argument selects.
	 */
	private List<Fragment> subFragments = new ArrayList<>();
	// the page change listener is only attached on the first initialization
	private boolean attachPageListener = true;
	
	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
		club = Club.fromBundle(bundle);
		// Appends to the list without clearing it, so setArguments is expected to run once per
		// instance.
		subFragments.add(new ClubGeneralFragment());
		subFragments.add(new ClubNewsFragment());
		subFragments.add(new ClubProgramFragment());
		subFragments.add(new ClubWinStatisticsFragment());
		subFragments.add(new ClubTeamsFragment());
	}
	
	@Override
	public int getTitle() {
		return R.string.club_details;
	}
	
	@Override
	public void initUIAfterRefresh() {
		FragmentActivity activity = getActivity();
		((TextView) findViewById(R.id.title)).setText(club.getClubName());
		findViewById(R.id.details).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.details)).setText(club.getCity());
		club.fillImageView(activity, (ImageView)findViewById(R.id.image), false);
		
		// Every sub-page receives the full argument bundle, so each one reads the club in the same
		// way.
		for (Fragment fragment : subFragments) {
			fragment.setArguments(getArguments());
		}
		
		((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(subFragments.size());
		((ViewPager) findViewById(R.id.pager)).setAdapter(new DetailsPagerAdapter(getChildFragmentManager(), subFragments));
		// Posted to the view's message queue, so the tabs are linked to the pager later on the UI
		// thread, after the adapter above is set.
		findViewById(R.id.indicator).post(new Runnable() {
			
			@Override
			public void run() {
				((TabLayout) findViewById(R.id.indicator)).setupWithViewPager(((ViewPager) findViewById(R.id.pager)));
				// Compared with Class.toString(), which has the form "class " followed by the full
				// name. For example, "class com.priverix.sportlinked.club.ClubNewsFragment"
				// selects index 1. A value that matches nothing leaves the first page showing.
				String initialTab = getArguments().getString("tab");
				if (initialTab != null) {
					for (int i = 0; i < subFragments.size(); i++) {

						if (subFragments.get(i) != null && subFragments.get(i).getClass().toString().equals(initialTab)) {
							((ViewPager) findViewById(R.id.pager)).setCurrentItem(i);
							break;
						}
						
					}
				}
			}
		});

		if (attachPageListener) {
			((ViewPager) findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					// State 0 is the pager's idle state, so swipe-to-refresh is enabled only while
					// no page swipe is being dragged or settling.
					findViewById(R.id.swipeContainer).setEnabled(state == 0);
				}
			});

			attachPageListener = false;
		}

	}
	
	@Override
	public void refreshImpl(boolean forceRefresh, final Activity activity) {
		// Ends the refresh at once.
		doneRefreshing();
	}

	@Override
	public List<Fragment> getSubFragments() {
		// Returns a new list, so callers cannot change the pager's own list.
		List<Fragment> result = new ArrayList<Fragment>();
		for (Fragment subFragment : subFragments) {
			result.add(subFragment);
		}
		return result;
	}

	@Override
	public Favoritable getFavoritable() {
		return club;
	}

}
