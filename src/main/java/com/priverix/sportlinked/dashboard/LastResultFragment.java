/*
 * Shows the previous match from the home competition data as a result card with its date, plus
 * links to the full results list and to that match's details. The card is filled first without
 * own-team marks. After CompetitionDataForUser loads through Cache, it is filled again, marking
 * the home or away team as the user's own. Nothing is built when there is no home competition
 * data.
 */
package com.priverix.sportlinked.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.results.MyResultsFragment;
import com.priverix.sportlinked.results.ResultDetailsFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.viewholder.ResultViewHolder;

public class LastResultFragment extends AnalyticsFragment {

	@Override
	public int getRootLayout() {
		return R.layout.home_item_competitiondata_result;
	}

	@Override
	public void initUI() {
		final Activity activity = getActivity();
		if (HomeContent.getInstance(activity).getCompetitionDataForHome() != null) {
			final Match match = HomeContent.getInstance(activity).getCompetitionDataForHome().getPrevious();
			final ResultViewHolder resultViewHolder = new ResultViewHolder((ViewGroup) findViewById(R.id.last_result));
			// The first fill shows the result right away, before user data arrives.
			resultViewHolder.fillWith(this, match, false, false, false);
			Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, true, false, new Async.CacheListener() {

				@Override
				public void done(Object object) {
					this.onUserLoaded((CompetitionDataForUser)object);
				}
				
				// On a load error the card keeps its first fill.
				@Override
				public void error() {
				}
				
				public void onUserLoaded(final CompetitionDataForUser competitionDataForUser) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Failures here are ignored, so the card keeps its unmarked fill.
							try {
								resultViewHolder.fillWith(LastResultFragment.this, match, false, competitionDataForUser.isOwnTeam(match.getHomeTeam().getTeamId()), competitionDataForUser.isOwnTeam(match.getAwayTeam().getTeamId()));
							} catch (Exception exception) {
							}
						}
					});
				}
			}, getUser());
			((ViewGroup) findViewById(R.id.last_result)).addView(resultViewHolder.itemView);
			long timeInMillis = match.getMatchDate();
			((TextView) findViewById(R.id.date)).setText(DateUtil.getFormattedDayTextual(timeInMillis) + " " + DateUtil.getFormattedDayNumeric(timeInMillis) + " " + DateUtil.getFormattedMonth(timeInMillis));
			findViewById(R.id.all_results).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					openFragment(new MyResultsFragment());
				}
			});
			findViewById(R.id.last_result).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Fragment fragment = new ResultDetailsFragment();
					Bundle args = new Bundle();
					// The match's bundle fields become the details screen's arguments.
					args.putAll(match.asBundle());
					fragment.setArguments(args);
					openFragment(fragment);
				}
			});
		}
	}

}
