/*
 * Binds a Team into a list row showing its image, name and info text, with a click handler that
 * hides the soft keyboard before running the given listener. fillWithPersonStatistics builds on
 * that bind and chains three cached loads: the team's competition data, then each pool's data,
 * then the team's match event statistics. It appends one competition row for each pool where the
 * person is found, or a fallback row when the pool has no member data. A bind counter is raised on
 * every bind and checked on the UI thread before each step, so results that arrive after the
 * holder has been rebound are dropped and never land in another team's row.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForPool;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMatchEventStatistics;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberMatchEventStatistics;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.util.Util;

public class TeamViewHolder extends BaseSearchViewHolder<Team> implements FavoriteViewHolder<Team> {
	/**
	 * Raised by fillWith and fillWithString; each async step captures it and only touches views
	 * while it is unchanged. For example, a bind sets it to 3 and the row is then recycled and
	 * rebound to 4, so a late callback still holding 3 adds nothing.
	 */
	private int bindGeneration;

	public TeamViewHolder(ViewGroup parent) {
		// Uses the default square detail layout; the constructor below also adds an action layout.
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail_square, parent, false));
	}
	
	public TeamViewHolder(int resourceId, ViewGroup parent) {
		super(LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false));
	}
	
	public TeamViewHolder(ViewGroup parent, int actionLayoutResourceId) {
		super(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_detail_square, parent, false));
		// Attaches the action layout as a child of the actionview LinearLayout, so the base layout
		// must contain that id.
		LayoutInflater.from(parent.getContext()).inflate(actionLayoutResourceId, (LinearLayout)itemView.findViewById(R.id.actionview), true);
	}
	
	@Override
	public void fillWith(final AnalyticsAppCompatFragment fragment, final Team team, boolean shortenFirstName) {
		// The default click opens a TeamFragment, with the team's bundle as its arguments, through
		// the hosting fragment.
		this.fillWith(fragment, team, shortenFirstName, new OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle arguments = new Bundle();
				arguments.putAll(team.asBundle());

				Fragment teamFragment = new TeamFragment();
				teamFragment.setArguments(arguments);
				fragment.openFragment(teamFragment);
			}
		});
	}
	
	@Override
	public void fillWith(final Fragment fragment, final Team team, boolean shortenFirstName, final OnClickListener listener) {
		// Raised before the activity check, so pending loads from an earlier bind are cancelled
		// even when nothing new is drawn.
		bindGeneration++;
		final Activity activity = fragment.getActivity();

		// A detached fragment has no activity; the views then keep whatever the previous bind left
		// in them.
		if(activity != null) {
			team.fillImageView(activity, (ImageView)itemView.findViewById(R.id.image), shortenFirstName);
	    	
	    	((TextView)itemView.findViewById(R.id.first_name)).setText(team.getTeamName());
	    	((TextView)itemView.findViewById(R.id.first_name)).setEllipsize(TextUtils.TruncateAt.MIDDLE);
	    	
	    	// last_name and name_separator are absent in some layouts (see the resourceId
	    	// constructor), hence the null checks.
	    	if(itemView.findViewById(R.id.last_name) != null) {
	    		itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
	    	}
	
	    	if(itemView.findViewById(R.id.name_separator) != null) {
	    		itemView.findViewById(R.id.name_separator).setVisibility(View.GONE);
	    	}
	
	    	((TextView)itemView.findViewById(R.id.function)).setText(team.getInfo(activity));
	    	
	    	itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden only for an AnalyticsAppCompatFragment, because its
					// getRoot supplies the window token.
					if(fragment instanceof AnalyticsAppCompatFragment) {
						InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(((AnalyticsAppCompatFragment)fragment).getRoot().getWindowToken(), 0);
					}
					
					// With a null listener, a click only hides the keyboard.
					if(listener != null) {
						listener.onClick(v);
					}
				}});
		}
	}

    /**
     * Removes every child except the first, which drops competition rows appended by an earlier
     * bind. The click handler casts the parent fragment to AnalyticsAppCompatFragment, so this row
     * must sit in a child fragment of one.
     */
    public void fillWithPersonStatistics(final Fragment fragment, final Team team, final Person person, boolean shortenFirstName) {
        ((ViewGroup)itemView).removeViews(1, ((ViewGroup)itemView).getChildCount() - 1);

        fillWith(fragment, team, shortenFirstName, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle arguments = new Bundle();
				arguments.putAll(team.asBundle());

                Fragment teamFragment = new TeamFragment();
                teamFragment.setArguments(arguments);
                ((AnalyticsAppCompatFragment)fragment.getParentFragment()).openFragment(teamFragment);
            }});

        // Captured after fillWith has raised the counter, so it identifies this bind.
        final int generation = bindGeneration;

        // Sets the header icon of each custom statistic column for the person's union.
        for(int statisticId : TeamMatchEventStatistics.CUSTOM_COLUMN_IDS) {
            ((ImageView)itemView.findViewById(statisticId)).setImageResource(TeamMatchEventStatistics.getCustomIconId(statisticId, person.getUnionId()));
        }

        // Loads the team's competition data keyed by the team; errors are ignored, so no
        // competition rows appear.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, fragment.getActivity(), true, false, new Async.CacheListener() {
			@Override
			public void done(Object result) {
				onTeamDataLoaded((CompetitionDataForTeam)result);
			}

			@Override
			public void error() { }

			public void onTeamDataLoaded(final CompetitionDataForTeam data) {
				final Activity activity = fragment.getActivity();

				if(activity != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked on the UI thread, where the counter is compared before any
							// view work.
							if(generation == bindGeneration) {
								loadPools(activity, team, person, data);
							}
						}
					});
				}
			}}, team);
    }

    private void loadPools(final Activity activity, final Team team, final Person person, CompetitionDataForTeam data) {
        // Equal to the caller's value, because this method runs only after that check has passed.
        final int generation = bindGeneration;
        // Each pool gets its own load, so rows may be appended in the order the loads finish
        // rather than the order of getPools.
        for(final Pool pool : data.getPools()) {
			Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, true, false, new Async.CacheListener() {

				@Override
				public void done(Object result) {
					onPoolDataLoaded((CompetitionDataForPool)result);
				}

				@Override
				public void error() {
				}

				public void onPoolDataLoaded(final CompetitionDataForPool poolData) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(generation == bindGeneration) {
								addPoolRows(activity, pool, team, person, poolData);
							}
						}
					});

				}}, pool);
        }
    }

    private void addPoolRows(final Activity activity, final Pool pool, final Team team, final Person person, final CompetitionDataForPool poolData) {
        final int generation = bindGeneration;
        // Loads the team's statistics once per pool; a null result adds no row for that pool.
        Cache.getOrLoad(Cache.CacheType.TeamMatchEventStatistics, activity, true, false, new Async.BaseCacheListener() {
            @Override
            public void done(Object result) {
                onStatisticsLoaded((TeamMatchEventStatistics)result);
            }

            @Override
            public void error() {
            }

            public void onStatisticsLoaded(final TeamMatchEventStatistics statistics) {
                if(statistics != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
							// A rebind since this load started means the views belong to another
							// item, so nothing is added.
							if(generation != bindGeneration) {
								return;
							}
							// Null means the statistics hold no member list for this pool, so a
							// row without a role or personal numbers is shown instead.
							final Team teamForPool = statistics.getTeamForPool(pool);
							if(teamForPool == null) {
								// Only non-production builds log the pool and team ids of the
								// missing data.
								if(Config.DTAP != Config.Dtap.PRODUCTION) {
                                    System.out.println("pool: " + pool.getPoolId() + ", team: " + team.getTeamId());
                                }
                                
                                View competitionView = activity.getLayoutInflater().inflate(R.layout.list_item_competition, (ViewGroup)itemView, false);
                                ((TextView)competitionView.findViewById(R.id.name)).setText(pool.getCompetitionKindName(activity));
                                ((TextView)competitionView.findViewById(R.id.pool)).setText(pool.getClassName() + "-" + pool.getPoolName());
                                ((TextView)competitionView.findViewById(R.id.role)).setVisibility(View.GONE);
                                // With a null member, every column shows "0" on an empty
                                // background, and the team statistics argument is not read.
                                fillStatistics(teamForPool, null, team, competitionView);
                                ((TextView)competitionView.findViewById(R.id.ranking)).setText(
                                        activity.getString(R.string.position_format_string, String.valueOf(poolData.getRanking().getPositionOf(team.getTeamId())))
                                );
                                
                                ((ViewGroup)itemView).addView(competitionView);
                            } else {
                                // Adds one row for every member entry matching the person's id. No
                                // match adds no row, and duplicate entries add duplicate rows.
                                for(final TeamMember member : teamForPool) {
                                    if(person.getPersonId().equals(member.getPersonId())) {
                                        View competitionView = activity.getLayoutInflater().inflate(R.layout.list_item_competition, (ViewGroup)itemView, false);
                                        ((TextView)competitionView.findViewById(R.id.name)).setText(pool.getCompetitionKindName(activity));
                                        ((TextView)competitionView.findViewById(R.id.pool)).setText(pool.getClassName() + "-" + pool.getPoolName());
                                        ((TextView)competitionView.findViewById(R.id.role)).setText(member.getRole().getTextId());
                                        fillStatistics(teamForPool, member, team, competitionView);
                                        ((TextView)competitionView.findViewById(R.id.ranking)).setText(
                                                activity.getString(R.string.position_format_string, String.valueOf(poolData.getRanking().getPositionOf(team.getTeamId())))
                                        );
                                        
                                        ((ViewGroup)itemView).addView(competitionView);
                                    }
                                }
                            }
                        }});
                }
            }
        }, team);
    }
    
    /**
     * For each custom column, the label defaults to "0". With a member, it looks up the statistic
     * key for the team's union, formats the member's value and sets the counter background when
     * that value is the pool's maximum. The member must be a TeamMemberMatchEventStatistics.
     */
    private void fillStatistics(Team teamStatistics, TeamMember member, Team team, View competitionView) {
        for(int statisticId : TeamMatchEventStatistics.CUSTOM_COLUMN_IDS) {
            String label = "0";
            
            
            TextView view = (TextView)competitionView.findViewById(statisticId);
            if(member != null) {
                String statistic = TeamMatchEventStatistics.getCustomStatistic(statisticId, team.getUnionId());
                label = Util.formatStatistic((Float)((TeamMemberMatchEventStatistics)member).getStatistics().get(statistic));
                view.setBackgroundResource(teamStatistics.isMax(statistic, member) ? R.drawable.counter: R.drawable.empty);
            } else {
                view.setBackgroundResource(R.drawable.empty);
            }
            
            view.setText(label);
        }
    }

	/**
	 * Binds a plain text row with an empty image and end ellipsizing. Raising the counter also
	 * cancels statistics loads still pending from a team bind.
	 */
	public void fillWithString(final Fragment fragment, String label, String function) {
		bindGeneration++;
		if(fragment.getActivity() != null) {
			((ImageView)itemView.findViewById(R.id.image)).setImageResource(R.drawable.empty);
			((TextView)itemView.findViewById(R.id.first_name)).setText(label);
			((TextView)itemView.findViewById(R.id.first_name)).setEllipsize(TextUtils.TruncateAt.END);
	    	
	    	if(itemView.findViewById(R.id.last_name) != null) {
	    		itemView.findViewById(R.id.last_name).setVisibility(View.GONE);
	    	}

	    	if(itemView.findViewById(R.id.name_separator) != null) {
	    		itemView.findViewById(R.id.name_separator).setVisibility(View.GONE);
	    	}
	    	
	    	((TextView)itemView.findViewById(R.id.function)).setText(function);
	    	
	    	// An empty listener replaces the previous bind's handler, so a reused row no longer
	    	// opens the old team.
	    	itemView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}});
		}
	}
}
