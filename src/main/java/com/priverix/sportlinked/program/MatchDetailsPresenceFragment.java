/*
 * Shows presence totals for the user's own team in a match and lets the user mark themselves
 * present, reserve or absent. initUI() loads the user's competition data to pick the home or away
 * team and build teamForMatch. Only after that does refresh() load the PresenceList, which
 * showPresence() counts and searches for the user's own entry. A separate load of the team's data
 * sets teamManager, which allows a locked presence to be changed. Pressing a presence button sends
 * the change through PresenceAsync; the server's reply redraws the totals and sets changedFlag,
 * and a failure puts the previous state back.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Ad;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresenceList;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamForMatch;
import com.priverix.sportlinked.model.TeamMemberPresence;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.AdViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Iterator;

public class MatchDetailsPresenceFragment extends AnalyticsTitleFragment {

	private ProgramItemMatch match;
	/**
	 * The user's team in this match: the home team when isOwnTeam() accepts its id, otherwise the
	 * away team.
	 */
	private Team team;
	/**
	 * Null until the user's competition data arrives, and refresh() does nothing while it is null.
	 */
	private TeamForMatch teamForMatch;
	/**
	 * The list entry whose person id matches the signed-in user, set in showPresence(). It stays
	 * null while the user is not in any loaded list, and both click handlers check for that.
	 */
	private TeamMemberPresence ownPresence;
	/**
	 * Set after a successful save and read-and-cleared by hasChangedClearFlag().
	 */
	private boolean changedFlag = false;
	/**
	 * Only ever set to true, once the team data shows the user manages the team. While that load
	 * is still pending it stays false.
	 */
	private boolean teamManager = false;

	@Override
	public int getRootLayout() {
		return R.layout.fragment_match_details_presence;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		match = ProgramItemMatch.fromBundle(args);
	}

	@Override
	public void initUI() {
		final Activity a = getActivity();
		((Person)getUser()).getOrLoadCompetitionData(a, true, new Async.BaseCacheListener() {
			@Override
			public void done(Object result) {
				onUserData((CompetitionDataForUser)result);
			}

			public void onUserData(CompetitionDataForUser userData) {
				// Any case that is not the home team falls to the away team. That includes a user
				// whose own team is neither side.
				team = userData.isOwnTeam(match.getHomeTeam().getTeamId()) ? match.getHomeTeam() : match.getAwayTeam();
				teamForMatch = new TeamForMatch(team, match);
				// This is the first refresh() that can load anything, because teamForMatch was
				// null for the calls made before.
				refresh();

				Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, a, true, false, new Async.BaseCacheListener() {
					@Override
					public void done(Object result) {
						onTeamData((CompetitionDataForTeam)result);
					}

					public void onTeamData(CompetitionDataForTeam teamData) {
						// Until this callback runs, pressing a locked presence shows the
						// not-allowed message, even for a team manager.
						if(teamData.isTeamManager((Person)getUser()))
							teamManager = true;
					}
				}, team);
			}
		});

		if(Util.isAdsEnabled()) {
			ViewGroup adContainer = (ViewGroup) findViewById(R.id.ad);

			// If the ad container is already visible, the method returns here. The click listeners
			// and the refresh() call below are then not set on this pass.
			if(adContainer.getVisibility() == View.VISIBLE)
				return;
			adContainer.setVisibility(View.VISIBLE);
			adContainer.removeAllViews();
			AdViewHolder holder = new AdViewHolder(adContainer);
			holder.fillWith(this, new Ad("wedstrijddetails"), false);
			adContainer.addView(holder.itemView);
		}

		View.OnClickListener onPresenceClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Activity a = getActivity();
				if (a == null)
					return;

				if(ownPresence == null) {
					Util.showText(a, R.string.no_presence_not_part_of_team_yet, Style.INFO);
					return;
				}

				// A locked presence can be changed only by a team manager.
				if(ownPresence.isLocked() && !teamManager) {
					Util.showText(a, R.string.change_presence_not_allowed, Style.INFO);
					return;
				}

				// The buttons are disabled during the save. They are enabled again in
				// showPresence(), or in onSaveFailed() when the save fails.
				findViewById(R.id.present).setEnabled(false);
				findViewById(R.id.reserve).setEnabled(false);
				findViewById(R.id.absent).setEnabled(false);

				final ProgressDialog dialog = new ProgressDialog(a);
				dialog.setCancelable(false);
				dialog.setMessage(a.getString(R.string.saving));
				dialog.show();

				// A new Team is built from team and given the changed presence with add(). That
				// object, not team itself, is what gets sent.
				Team t = new Team(team);
				final TeamMemberPresence presence = ownPresence;
				// The old state is captured before ownPresence is changed below, so onSaveFailed()
				// can put it back. For example, if the user was reserve and pressed absent and the
				// save fails, setReserve() runs again.
				final boolean wasPresent = presence.isPresent();
				final boolean wasReserve = presence.isReserve();
				final boolean wasAbsent = presence.isAbsent();
				switch(view.getId()) {
					case R.id.present:
						ownPresence.setPresent();
						break;
					case R.id.reserve:
						ownPresence.setReserve();
						break;
					case R.id.absent:
						ownPresence.setAbsent();
						break;
				}

				t.add(ownPresence);
				PresenceAsync.updatePresenceList(a, (Person) getUser(), match, t, new Async.WebserviceListener() {
					@Override
					public void onResult(Navajo result) {
						dialog.dismiss();
						// Lets the caller learn through hasChangedClearFlag() that presence was
						// saved.
						changedFlag = true;

						PresenceList presenceList = new PresenceList();
						// The totals are rebuilt from the server's reply rather than by reloading
						// the cache.
						presenceList.loadFromNavajo(result, teamForMatch, a, false);
						showPresence(a, presenceList);
					}

					@Override
					public void onError(int statusCode, Style style) {
						dialog.dismiss();
						Util.showText(a, statusCode, style);
						onSaveFailed(a, presence, wasPresent, wasReserve, wasAbsent);
					}

					@Override
					public void onConditionErrors(Message condition) {
						dialog.dismiss();
						Report.conditionErrors(a, condition);
						onSaveFailed(a, presence, wasPresent, wasReserve, wasAbsent);
					}
				});
			}
		};

		findViewById(R.id.present).setOnClickListener(onPresenceClicked);
		findViewById(R.id.reserve).setOnClickListener(onPresenceClicked);
		findViewById(R.id.absent).setOnClickListener(onPresenceClicked);

		View.OnClickListener onListClicked = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Activity a = getActivity();
				if (a == null) {
					return;
				}
				
				if(ownPresence == null) {
					Util.showText(a, R.string.no_presence_not_part_of_team_yet, Style.INFO);
				} else {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Fragment f = new PresenceListFragment();
							// The match arguments of this fragment get the presence and team
							// entries added. That same bundle then becomes PresenceListFragment's
							// arguments.
							getArguments().putAll(ownPresence.asBundle());
							getArguments().putAll(team.asBundle());
							f.setArguments(getArguments());
							openFragment(f);
						}
					});
				}
			}
		};

		findViewById(R.id.total_present).setOnClickListener(onListClicked);
		findViewById(R.id.total_reserve).setOnClickListener(onListClicked);
		findViewById(R.id.total_absent).setOnClickListener(onListClicked);
		findViewById(R.id.full_list).setOnClickListener(onListClicked);

		refresh();
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Has no effect until teamForMatch has been set by initUI()'s user-data callback.
		refresh();
	}

	@Override
	public int getTitle() {
		return R.string.presence_allcaps;
	}

	private void showPresence(final Activity a, final PresenceList presenceList){
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.no_results_container).setVisibility(View.GONE);
				findViewById(R.id.presence).setVisibility(View.VISIBLE);
				findViewById(R.id.present).setEnabled(true);
				findViewById(R.id.reserve).setEnabled(true);
				findViewById(R.id.absent).setEnabled(true);

				int present = 0;
				int reserve = 0;
				int absent = 0;

				// The showStaff setting defaults to true. When it is false, staff entries are left
				// out of the totals but are still checked for the user's own entry.
				SharedPreferences sharedPreferences = a.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
				boolean showStaff = sharedPreferences.getBoolean("presenceShowStaff", true);

				for (Iterator iterator = presenceList.iterator(); iterator.hasNext();) {
					TeamMemberPresence presence = (TeamMemberPresence) iterator.next();
					if(showStaff || !presence.isStaff()) {
						// Absent is tested first, then present, then reserve, so each entry counts
						// at most once. An entry with none of the three states counts in no total.
						if (presence.isAbsent()) {
							absent++;
						} else if (presence.isPresent()) {
							present++;
						} else if (presence.isReserve()) {
							reserve++;
						}
					}

					// Overwrites ownPresence with the matching entry. If no entry matches, the
					// value from an earlier load is kept.
					if (getUser() instanceof Person && presence.getPersonId().equals(((Person) getUser()).getPersonId())) {
						ownPresence = presence;
					}
				}

				((TextView) findViewById(R.id.total_present)).setText(String.valueOf(present));
				((TextView) findViewById(R.id.total_reserve)).setText(String.valueOf(reserve));
				((TextView) findViewById(R.id.total_absent)).setText(String.valueOf(absent));

				// Each button gets the highlighted icon and coloured circle only for the state the
				// user holds, and the plain icon and circle otherwise.
				if (ownPresence != null) {
					((ImageView) findViewById(R.id.present)).setImageResource(ownPresence.isPresent() ? R.drawable.check_large_light : R.drawable.check_positive_color);
					findViewById(R.id.present).setBackgroundResource(ownPresence.isPresent() ? R.drawable.circle_green : R.drawable.circle);

					((ImageView) findViewById(R.id.reserve)).setImageResource(ownPresence.isReserve() ? R.drawable.question_large_light : R.drawable.question_neutral_color);
					findViewById(R.id.reserve).setBackgroundResource(ownPresence.isReserve() ? R.drawable.circle_yellow : R.drawable.circle);

					((ImageView) findViewById(R.id.absent)).setImageResource(ownPresence.isAbsent() ? R.drawable.cross_large_light : R.drawable.cross_negative_color);
					findViewById(R.id.absent).setBackgroundResource(ownPresence.isAbsent() ? R.drawable.circle_red : R.drawable.circle);

					findViewById(R.id.locked).setVisibility(ownPresence.isLocked() ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	/**
	 * Returns whether a save succeeded since the last call and clears the flag, so a second call
	 * right after returns false.
	 */
	public boolean hasChangedClearFlag() {
		boolean changed = changedFlag;
		changedFlag = false;
		return changed;
	}

	private void onSaveFailed(final Activity a, TeamMemberPresence presence, boolean wasPresent, boolean wasReserve, boolean wasAbsent) {
		// Restores the first saved state that was true, checked in the order absent, present,
		// reserve. If none was true, the presence keeps the value that was just pressed.
		if (wasAbsent)
			presence.setAbsent();
		else if (wasPresent)
			presence.setPresent();
		else if (wasReserve)
			presence.setReserve();
		// Re-enables the buttons that were disabled when the save started.
		a.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.present).setEnabled(true);
				findViewById(R.id.reserve).setEnabled(true);
				findViewById(R.id.absent).setEnabled(true);
			}
		});
	}

	public void refresh() {
		final Activity a = getActivity();
		// Loads nothing while the fragment is detached or before the team has been resolved.
		if (a != null && teamForMatch != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.loading).setVisibility(View.VISIBLE);
					// The presence panel stays hidden during the load until showPresence() makes
					// it visible again.
					findViewById(R.id.presence).setVisibility(View.GONE);
				}
			});
			Cache.getOrLoad(Cache.CacheType.PresenceList, a, false, false, new Async.CacheListener() {
				@Override
				public void done(Object result) {
					onPresenceList((PresenceList)result);
				}

				@Override
				public void error() {
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							findViewById(R.id.loading).setVisibility(View.GONE);
							// On a failed load, the spinner gives way to the no-results container,
							// and the presence panel stays hidden.
							findViewById(R.id.no_results_container).setVisibility(View.VISIBLE);
						}
					});
				}

				private void onPresenceList(final PresenceList presenceList) {
					// showPresence() posts its own work to the UI thread, so this cache callback
					// can call it directly.
					showPresence(a, presenceList);
				}
			}, teamForMatch);
		}
	}
}
