/*
 * Lists the teams the current user manages and opens an editor for the one tapped. Setup loads the
 * user's competition data, then issues one cache request per team for its CompetitionDataForTeam.
 * A team is appended to the shared teams list, on the UI thread, only when that data names the
 * user as team manager. Tapping a row shows a non-cancelable progress dialog and fetches the
 * team's manager data through TeamManagerAsync. The result is loaded into the Team before
 * TeamManagerEditFragment opens with the team's bundle.
 */
package com.priverix.sportlinked.team.manager;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFStyleFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class TeamManagerListFragment extends AnalyticsAppCompatFragment implements DWFStyleFragment {

	/**
	 * Assigned in the load callback before loadTeams runs, since loadTeams iterates its teams.
	 */
	private CompetitionDataForUser competitionData;
	/**
	 * Backs TeamsAdapter; new teams are added only inside runOnUiThread, and the adapter is
	 * notified after each one.
	 */
	private List<Team> teams = new ArrayList<>();

	@Override
	public int getTitle() {
		return R.string.manager_title;
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_manager_list;
	}

	/**
	 * The adapter is attached before loading starts so later notify calls have a target. Load
	 * errors are ignored and leave the list empty.
	 */
	@Override
	public void initUIAfterActionBar() {
		((RecyclerView) getRoot()).setNestedScrollingEnabled(false);
		((RecyclerView) getRoot()).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView) getRoot()).setAdapter(new TeamsAdapter());
		((RecyclerView) getRoot()).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		((Person) getUser()).getOrLoadCompetitionData(getActivity(), true, new Async.CacheListener() {
			@Override
			public void done(Object re) {
				onCompetitionDataLoaded((CompetitionDataForUser) re);
			}

			protected void onCompetitionDataLoaded(CompetitionDataForUser competitionData) {
				TeamManagerListFragment.this.competitionData = competitionData;
				loadTeams();
			}

			@Override
			public void error() {}
		});
	}

	private void loadTeams() {
		for (final Team team : competitionData.getTeams()) {
			// All per-team requests run in parallel, so rows appear in the order the responses
			// complete, not in competitionData order. A failed request silently omits its team.
			Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, getActivity(), true, false, new Async.CacheListener() {
				@Override
				public void done(Object re) {
					addIfTeamManager((CompetitionDataForTeam) re);
				}

				protected void addIfTeamManager(final CompetitionDataForTeam competitionData) {
					// Teams whose competition data does not list the user as team manager are
					// never shown.
					if (competitionData.isTeamManager((Person) getUser())) {
						Activity activity2 = getActivity();
						// If the fragment has lost its activity by the time data arrives, the team
						// is dropped rather than added.
						if (activity2 != null)
							activity2.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									teams.add(team);
									((RecyclerView) getRoot()).getAdapter().notifyDataSetChanged();
								}
							});
					}
				}

				@Override
				public void error() {}
			}, team);
		}
	}

	/**
	 * The progress dialog cannot be cancelled and is dismissed in each of the three listener
	 * callbacks, so every outcome closes it.
	 */
	private void openTeamEditor(final Team team) {
		final Activity activity = getActivity();
		final ProgressDialog progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();

		TeamManagerAsync.getTeamForTeamManager(activity, team, new Async.WebserviceListener() {
			@Override
			public void onResult(Navajo navajo) {
				// Mutates the same Team object held in the teams list, so its members come from
				// the manager response before it is bundled.
				team.loadFromTeamManagerMessage(navajo.getMessage("TeamPersons"));
				// The authorization flag is updated only when the response carries that property;
				// otherwise the team keeps its current value.
				if (navajo.getProperty("Team/PlayAuthorizationEnabled") != null)
					team.setPlayAuthorizationEnabled(Boolean.parseBoolean(navajo.getProperty("Team/PlayAuthorizationEnabled").getValue()));

				Bundle bundle = new Bundle();
				bundle.putAll(team.asBundle());
				Fragment fragment = new TeamManagerEditFragment();
				fragment.setArguments(bundle);
				// The editor is opened from the listener callback before the dialog dismissal is
				// posted to the UI thread.
				openFragment(fragment);

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			@Override
			public void onError(int barResId, Style alert) {
				// Shows the error text, then dismisses the dialog on the UI thread.
				Util.showText(activity, barResId, alert);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}

			@Override
			public void onConditionErrors(Message conditions) {
				Report.conditionErrors(activity, conditions);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
					}
				});
			}
		});
	}

	class TeamsAdapter extends RecyclerView.Adapter {

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			fillTeamViewHolder((TeamViewHolder) viewHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTeamViewHolder(parent, viewType);
		}

		public TeamViewHolder createTeamViewHolder(ViewGroup parent, int viewType) {
			return new TeamViewHolder(parent, R.layout.actions_more);
		}

		public void fillTeamViewHolder(final TeamViewHolder holder, int position) {
			holder.fillWith(TeamManagerListFragment.this,
					teams.get(position),
					false,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Uses the holder's position at click time, which can differ from the
							// position it was bound with. NO_POSITION means the row is not
							// currently in the adapter, so the tap is ignored.
							int adapterPosition = holder.getAdapterPosition();
							if (adapterPosition == RecyclerView.NO_POSITION)
								return;
							openTeamEditor(teams.get(adapterPosition));
						}
					});
		}

		@Override
		public long getItemId(int position) {
			return 0L;
		}

		@Override
		public int getItemCount() {
			return teams == null ? 0 : teams.size();
		}
	}
}
