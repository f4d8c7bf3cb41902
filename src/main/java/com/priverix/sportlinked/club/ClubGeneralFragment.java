/*
 * Shows the club's general tab as three child pages (contact, location and sports), each placed in
 * a fixed container, plus an optional ad. On first build initUI adds the children. After a restore
 * it swaps in the instances the child fragment manager already holds, so later refreshes reach the
 * fragments actually shown. A refresh is passed to each child that can refresh, and this page
 * counts as done only when none of them is still refreshing.
 */
package com.priverix.sportlinked.club;

import android.app.Activity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.viewholder.AdViewHolder;

public class ClubGeneralFragment extends RefreshableSubFragment {

	/**
	 * Fresh instances. After a restore, initUI replaces each entry with the fragment found under
	 * its class-name tag, when one exists.
	 */
	private AnalyticsTitleFragment[] contentFragments = new AnalyticsTitleFragment[] {
			new ClubContactFragment(), new ClubLocationFragment(),
			new ClubSportFragment() };

	@Override
	public int getTitle() {
		return R.string.club_allcaps;
	}
	
	@Override
	public int getRootLayout() {
		return R.layout.fragment_club_general;
	}
	
	@Override
	public void initUI() {
		// An empty child manager means a first build; otherwise the children already exist and are
		// looked up by tag.
		if (getChildFragmentManager().getFragments().isEmpty()) {
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();
			for (AnalyticsTitleFragment contentFragment : contentFragments) {
				contentFragment.setArguments(getArguments());
				// Tagged with the class string so the else branch can find the same fragments
				// again.
				transaction.add(getFragmentContainerId(contentFragment),
						contentFragment, contentFragment.getClass().toString());
			}
			transaction.commitAllowingStateLoss();
			// Runs the additions now, so the children exist before refreshImpl passes refreshes to
			// them.
			getChildFragmentManager().executePendingTransactions();
		} else {
			for (int i = 0; i < contentFragments.length; i++) {
				AnalyticsTitleFragment restored = (AnalyticsTitleFragment) getChildFragmentManager()
						.findFragmentByTag(contentFragments[i].getClass().toString());
				if (restored != null) {
					contentFragments[i] = restored;
				}
			}
		}
		
		if (Util.isAdsEnabled()) {
			ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad);
			// Only a hidden container is filled, so the ad is built once and later initUI calls
			// leave it as it is.
			if (adContainer.getVisibility() != View.VISIBLE) {
				adContainer.setVisibility(View.VISIBLE);
				adContainer.removeAllViews();

				AdViewHolder adViewHolder = new AdViewHolder(adContainer);
				adViewHolder.fillWith(this, new Ad("clubpaginaoverzicht"), false);
				adContainer.addView(adViewHolder.itemView);
			}
			
		}
	}
	
	private int getFragmentContainerId(AnalyticsTitleFragment contentFragment) {
		if (contentFragment instanceof ClubContactFragment) {
			return R.id.contact;
		} else if (contentFragment instanceof ClubLocationFragment) {
			return R.id.location;
		} else if (contentFragment instanceof ClubSportFragment) {
			return R.id.sports;
		} else {
			// 0 is not a real container id; only the three types in contentFragments are expected
			// here.
			return 0;
		}
	}
	
	@Override
	public void refreshImpl(boolean forceRefresh, final Activity activity) {
		for (AnalyticsTitleFragment contentFragment : contentFragments) {
			if (contentFragment instanceof RefreshableSubFragment) {
				((RefreshableSubFragment) contentFragment).refresh(forceRefresh);
			}
		}
	}
	
	@Override
	public void doneRefreshing() {
		for (AnalyticsTitleFragment contentFragment : contentFragments) {
			// Returns early while any child reports isRefreshing, so super.doneRefreshing runs
			// only on a call made after all children have finished.
			if (contentFragment instanceof RefreshableSubFragment && ((RefreshableSubFragment) contentFragment).isRefreshing()) {
				return;
			}
		}
		super.doneRefreshing();
	}

}
