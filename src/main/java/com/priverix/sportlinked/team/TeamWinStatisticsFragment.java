/*
 * Shows a team's win, draw and loss percentages as text and a pie chart, plus separate lists of
 * hard and easy opponents. refreshImpl asks Cache for the team's TeamWinStatistics, and the
 * listener stores the result in the shared statistics field on the UI thread. The listener then
 * switches the loading and empty-state views and calls updateUI, which fills the labels, the chart
 * and both opponent lists. Both OpponentsAdapter instances read that one field, so they are
 * notified after every change. Tapping the "since" label opens a date picker, after a help dialog
 * the user can turn off. The picked date is saved to the "GLOBAL" preferences and triggers a
 * refresh with dateChanged set.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamWinStatistics;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.fragments.RefreshableSubFragment;
import com.priverix.sportlinked.util.ui.PieChart;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TeamWinStatisticsFragment extends RefreshableSubFragment {

	/**
	 * Team parsed from the fragment arguments in setArguments and passed to Cache.getOrLoad as the
	 * parameter for the statistics request.
	 */
	private Team team;
	/**
	 * Null until the first successful load. While it is null the adapters report no items and the
	 * error path shows the empty state; after a load, a later error leaves these results on
	 * screen.
	 */
	private TeamWinStatistics statistics;
	/**
	 * Set when the user picks a new start date, passed to the next getOrLoad call, then cleared at
	 * once so only that one request sees it.
	 */
	private boolean dateChanged = false;

	@Override
	public int getTitle() {
		return R.string.statistics_allcaps;
	}

	@Override
	public int getRootLayout() {
		return R.layout.fragment_team_win_statistics;
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		// Arguments must arrive before the first refresh, because refreshImpl passes this team to
		// the cache request.
		team = Team.fromBundle(args);
	}

	@Override
	public String[] refreshFor() {
		return new String[] { "FINALIZE" };
	}

	@Override
	public void refreshImpl(boolean newInstance, final Activity activity) {
		// The newInstance and dateChanged flags go straight to the cache. Both callbacks wrap
		// their view work in runOnUiThread because they are not assumed to arrive on the main
		// thread.
		Cache.getOrLoad(Cache.CacheType.TeamWinStatistics,
				activity, newInstance, dateChanged,
				new Async.CacheListener() {

					@Override
					public void done(Object re) {
						setStatistics((TeamWinStatistics) re);
					}

					protected void setStatistics(final TeamWinStatistics statistics) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TeamWinStatisticsFragment.this.statistics = statistics;

								findViewById(R.id.match_event_win_statistics).setVisibility(View.VISIBLE);
                                // The opponents card counts as empty only when both lists are
                                // empty. For example, 0 easy plus 0 hard shows no_results there
                                // and hides the opponents section, while 0 plus 2 shows the lists.
                                boolean empty = TeamWinStatisticsFragment.this.statistics.getEasyOpponents().size() + TeamWinStatisticsFragment.this.statistics.getHardOpponents().size() == 0;
                                findViewById(R.id.opponents_card).findViewById(R.id.no_results).setVisibility(empty ? View.VISIBLE : View.GONE);
                                findViewById(R.id.opponents).setVisibility(empty ? View.GONE : View.VISIBLE);

								// Data has arrived, so both spinners go away and the statistics
								// card's no_results is hidden regardless of content.
								findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.loading).setVisibility(View.GONE);
								findViewById(R.id.opponents_card).findViewById(R.id.loading).setVisibility(View.GONE);
								findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.no_results).setVisibility(View.GONE);

								// updateUI must run after the field is assigned above, since it
								// and the adapters read statistics.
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
								// On error the statistics card stays visible only if an earlier
								// load already filled statistics; otherwise its no_results message
								// is shown instead.
								findViewById(R.id.match_event_win_statistics).setVisibility(
											statistics != null ? View.VISIBLE : View.GONE);

                                // The null test comes first and short-circuits, so no list sizes
                                // are read when nothing has ever loaded.
                                boolean empty = statistics == null || TeamWinStatisticsFragment.this.statistics.getEasyOpponents().size() + TeamWinStatisticsFragment.this.statistics.getHardOpponents().size() == 0;
                                findViewById(R.id.opponents).setVisibility(empty ? View.GONE : View.VISIBLE);

								findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.loading).setVisibility(View.GONE);
								findViewById(R.id.opponents_card).findViewById(R.id.loading).setVisibility(View.GONE);
								findViewById(R.id.match_event_win_statistics_card).findViewById(R.id.no_results).setVisibility(
										statistics != null ? View.GONE : View.VISIBLE);
								findViewById(R.id.opponents_card).findViewById(R.id.no_results).setVisibility(empty ? View.VISIBLE : View.GONE);

								doneRefreshing();
							}
						});
					}
				}, team);
		// Cleared right after the request is issued, not in a callback, so a date change affects
		// only this one request.
		dateChanged = false;
	}

	@Override
	public void initUI() {
		super.initUI();
		initUIAfterSuper();
	}

	/**
	 * Disabling nested scrolling lets both lists scroll with the enclosing layout. Each list gets
	 * its own adapter, told by its flag which list to show. updateUI calls this again when the
	 * adapters are missing.
	 */
	public void initUIAfterSuper() {
		((RecyclerView) findViewById(R.id.hard_opponents)).setNestedScrollingEnabled(false);
		((RecyclerView) findViewById(R.id.hard_opponents)).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView) findViewById(R.id.hard_opponents)).setAdapter(new OpponentsAdapter(true));
		((RecyclerView) findViewById(R.id.hard_opponents)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
		((RecyclerView) findViewById(R.id.easy_opponents)).setNestedScrollingEnabled(false);
		((RecyclerView) findViewById(R.id.easy_opponents)).setLayoutManager(new LinearLayoutManager(getActivity()));
		((RecyclerView) findViewById(R.id.easy_opponents)).setAdapter(new OpponentsAdapter(false));
		((RecyclerView) findViewById(R.id.easy_opponents)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));

		findViewById(R.id.statistics_since).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final Activity activity = getActivity();
				// Taps are ignored until statistics with a first match exist, because the picker
				// is seeded from the statistics date.
				if (activity != null && statistics != null && statistics.getFirstMatch() != null) {
					SharedPreferences preferences = activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
					// The help dialog shows until the user chooses the don't-show button, since
					// the preference defaults to true. Both buttons continue to the date picker.
					if (preferences.getBoolean("statisticsSinceHelp", true)) {
						new AlertDialog.Builder(activity)
								.setTitle(R.string.club_statistics_help_title)
								.setMessage(R.string.club_statistics_help_message)
								.setNegativeButton(R.string.dontshow, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("statisticsSinceHelp", false).commit();
										showDatePicker(activity);
									}
								})
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										showDatePicker(activity);
									}
								})
								.create().show();
					} else
						showDatePicker(activity);
				}
			}

			private void showDatePicker(final Activity activity) {
				LayoutInflater inflater = LayoutInflater.from(activity);
				View dialogLayout = inflater.inflate(R.layout.dialog_date, null, false);
				final DatePicker datePicker = (DatePicker) dialogLayout.findViewById(R.id.datepicker);
				// The picker opens on the date taken from the loaded statistics.
				datePicker.updateDate(statistics.getYear(), statistics.getMonth(), statistics.getDay());
				new AlertDialog.Builder(activity)
						.setView(dialogLayout)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {	// on dialog close
								// Calendar.getInstance starts at the current time and only the
								// date fields are replaced, so the stored time of day is the
								// moment of the tap.
								Calendar calendar = Calendar.getInstance();
								calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
								// The picked date is stored as a Navajo date string under
								// "statisticsSince" in the same "GLOBAL" preferences file.
								activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit()
										.putString("statisticsSince", DateUtil.toNavajoDate(calendar.getTimeInMillis()))
										.commit();
								// The flag must be set before refresh so the next refreshImpl
								// forwards it to the cache.
								dateChanged = true;
								refresh(false);
							}
						})
						.create().show();
			}
		});
	}

	/**
	 * Does nothing without statistics or once the fragment has no activity, since getString and
	 * getResources need an attached fragment.
	 */
	public void updateUI() {
		if (statistics != null && getActivity() != null) {
			String firstDate = statistics.getFirstMatch();
			// Without a first match the label shows no_results instead of a date.
			if (firstDate != null)
				((TextView) findViewById(R.id.statistics_since)).setText(getString(R.string.statistics_since, DateUtil.getFormattedBirthDayShort(firstDate)));
			else
				((TextView) findViewById(R.id.statistics_since)).setText(getString(R.string.no_results));

			// If statistics arrive before the lists were set up, they are set up here so the
			// notify calls below have adapters.
			if (((RecyclerView) findViewById(R.id.hard_opponents)).getAdapter() == null)
				initUIAfterSuper();

			((RecyclerView) findViewById(R.id.hard_opponents)).getAdapter().notifyDataSetChanged();
			((RecyclerView) findViewById(R.id.easy_opponents)).getAdapter().notifyDataSetChanged();

			((TextView) findViewById(R.id.total_matches)).setText(String.valueOf(statistics.getTotalMatches()));
			((TextView) findViewById(R.id.wins)).setText(statistics.getWins() + "%");
			((TextView) findViewById(R.id.draws)).setText(statistics.getDraws() + "%");
			((TextView) findViewById(R.id.losses)).setText(statistics.getLosses() + "%");

			// Each percentage is multiplied by 100 and truncated to an int sector weight, so a
			// value of 42.37 becomes 4237, in the order wins, draws, losses.
			List<Integer> sectors = new ArrayList<>();
			sectors.add((int) (statistics.getWins()*100));
			sectors.add((int) (statistics.getDraws()*100));
			sectors.add((int) (statistics.getLosses()*100));
			PieChart chart = PieChart.create(getResources(), sectors, 4, 16);
			findViewById(R.id.piechart).setBackgroundDrawable(chart);
		}
	}

	/**
	 * Serves both opponent lists; the hard flag picks between the hard and easy lists of the
	 * shared statistics field.
	 */
	class OpponentsAdapter extends RecyclerView.Adapter {

		private boolean hard;

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			fillTeamViewHolder((TeamViewHolder) viewHolder, position);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createTeamViewHolder(parent, viewType);
		}

		public OpponentsAdapter(boolean hard) {
			this.hard = hard;
		}

		public TeamViewHolder createTeamViewHolder(ViewGroup parent, int viewType) {
			return new TeamViewHolder(R.layout.list_item_detail_square_below, parent);
		}

		public void fillTeamViewHolder(final TeamViewHolder holder, int position) {
			// Looks the opponent up by getAdapterPosition rather than the bound position argument,
			// and does so again at click time.
			holder.fillWith(TeamWinStatisticsFragment.this,
					hard ? statistics.getHardOpponents().get(holder.getAdapterPosition()) : statistics.getEasyOpponents().get(holder.getAdapterPosition()),
					false,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Copies this fragment's arguments and then overlays the opponent
							// team's bundle, so the opponent's keys replace the current team's.
							// The "tab" entry carries this class's toString name.
							Bundle newBundle = new Bundle(getArguments());
							newBundle.putAll(hard ? statistics.getHardOpponents().get(holder.getAdapterPosition()).asBundle()
									: statistics.getEasyOpponents().get(holder.getAdapterPosition()).asBundle());
							newBundle.putString("tab", TeamWinStatisticsFragment.class.toString());
							Fragment teamFragment = new TeamFragment();
							teamFragment.setArguments(newBundle);
							openFragment(teamFragment);
						}
					});
		}

		@Override
		public int getItemCount() {
			// Zero items while statistics is null, so the lists stay empty until the first load.
			return statistics == null ? 0 : (hard ? statistics.getHardOpponents().size() : statistics.getEasyOpponents().size());
		}
	}
}
