/*
 * Shows one match's details: a header with team names, logos, date, time and pool title, optional
 * pool rankings and recent-form ratings, and a tabbed pager of child fragments that all get this
 * fragment's arguments. setArguments decodes the match and the tab and highlight flags.
 * initUIAfterActionBar starts the pool stats load and, for a Person user, the competition data
 * load, then calls populateViews. populateViews rebuilds the tab list each time, so it runs again
 * once competition data arrives, because the presence and cars tabs depend on it. The pager
 * adapter, onResume and the page listener all read the shared fragments list.
 */
package com.priverix.sportlinked.program;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.AnalyticsTitleFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dwf.DWFFragment;
import com.priverix.sportlinked.dwf.DWFManager;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForPool;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.team.TeamFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Shareable;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the union-aware, shareable detail screen for a single match; the match comes only from
 * the arguments bundle.
 */
public class MatchDetailsFragment extends AnalyticsAppCompatFragment implements UnionAware, Shareable, DetailFragment {
    private ProgramItemMatch match;
    private CompetitionDataForUser competitionData;
    /**
     * Tab fragments in pager order, replaced by a new list on every populateViews call; null until
     * the first call.
     */
    private List<AnalyticsTitleFragment> fragments;
    /**
     * Pager index selected once tabs are attached, read from the "tab" key with 0 as default; it
     * counts positions in the rebuilt list, so its meaning shifts when the live tab is present.
     */
    private int initialTab = 0;
    /**
     * Team-name emphasis flags; an absent key reads as false.
     */
    private boolean highlightHome = false;
    private boolean highlightAway = false;

    /**
     * Enabling the options menu makes the framework call onCreateOptionsMenu, which empties the
     * menu for this screen.
     */
    public MatchDetailsFragment() {
        setHasOptionsMenu(true);
    }

    /**
     * Must run before any lifecycle method, since getUnionId, populateViews and loadPoolStats all
     * dereference match; the bundle must be non-null.
     */
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        match = ProgramItemMatch.fromBundle(bundle);
        initialTab = bundle.getInt("tab", 0);
        highlightHome = bundle.getBoolean("highlightHome");
        highlightAway = bundle.getBoolean("highlightAway");
    }

    @Override
    public String getUnionId() {
        return match.getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.match_details;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_match_details;
    }

    /**
     * Order matters: populateViews is posted right away, while competitionData is usually still
     * null, so the first pass shows no presence or cars tabs; the listener's second populateViews
     * call adds them when the user owns one of the teams.
     */
    @Override
    public void initUIAfterActionBar() {
        // Pool stats are skipped in the Wedstrijdzaken variant, where populateViews also hides the
        // stats view.
        if (!Util.isWedstrijdzakenApp()) {
            loadPoolStats();
        }
        final Activity activity = getActivity();
        if (getUser() instanceof Person) {
            ((Person) getUser()).getOrLoadCompetitionData(getActivity(), true, new Async.BaseCacheListener() {
                @Override
                public void done(Object o) {
                    setCompetitionData((CompetitionDataForUser) o);
                }

                public void setCompetitionData(CompetitionDataForUser competitionData) {
                    MatchDetailsFragment.this.competitionData = competitionData;
                    // Uses the activity captured when initialisation started, and skips the update
                    // when that was null or the screen has been left by then.
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    populateViews();
                                }
                            }
                        });
                    }
                }
            });
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                populateViews();
            }
        });
    }

    /**
     * Refreshes the presence and cars tabs on each return to the screen; fragments is still null
     * before the first populateViews, so nothing runs then.
     */
    @Override
    public void onResume() {
        if (fragments != null) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) instanceof MatchDetailsPresenceFragment) {
                    ((MatchDetailsPresenceFragment) fragments.get(i)).refresh();
                }
                if (fragments.get(i) instanceof MatchDetailsCarsFragment) {
                    ((MatchDetailsCarsFragment) fragments.get(i)).refresh();
                }
            }
        }
        super.onResume();
    }

    @Override
    public View getShareView() {
        return findViewById(R.id.share);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu before handing it to the superclass.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads pool competition data for this match's pool and fills the ranking positions and form
     * ratings on the UI thread; it does nothing if the fragment is detached at call time.
     */
    private void loadPoolStats() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, true, false, new Async.BaseCacheListener() {
            @Override
            public void done(Object o) {
                setPoolData((CompetitionDataForPool) o);
            }

            public void setPoolData(final CompetitionDataForPool data) {
                // A null result leaves the position and mood views as the layout defines them.
                if (data == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.home_position).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.home_position)).setText(activity.getString(R.string.position_format_string, String.valueOf(data.getRanking().getPositionOf(match.getHomeTeam().getTeamId()))));
                        findViewById(R.id.away_position).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.away_position)).setText(activity.getString(R.string.position_format_string, String.valueOf(data.getRanking().getPositionOf(match.getAwayTeam().getTeamId()))));

                        // The home bar's star count is N for both teams' last-N-matches score; for
                        // example, with 5 stars each team's score over its last 5 matches becomes
                        // that bar's progress.
                        int moodRating = ((RatingBar) findViewById(R.id.home_mood)).getNumStars();
                        findViewById(R.id.home_mood).setVisibility(View.VISIBLE);
                        // Each touch event is consumed, and only the finger lift opens the help
                        // dialog, so one tap gives exactly one dialog.
                        findViewById(R.id.home_mood_container).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    showMoodHelp(activity);
                                }
                                return true;
                            }
                        });
                        findViewById(R.id.away_mood_container).setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    showMoodHelp(activity);
                                }
                                return true;
                            }
                        });
                        findViewById(R.id.away_mood).setVisibility(View.VISIBLE);
                        int homeMood = data.getMatchResults().getLastNMatchesScore(match.getHomeTeam().getTeamId(), moodRating);
                        ((RatingBar) findViewById(R.id.home_mood)).setProgress(homeMood);
                        int awayMood = data.getMatchResults().getLastNMatchesScore(match.getAwayTeam().getTeamId(), moodRating);
                        ((RatingBar) findViewById(R.id.away_mood)).setProgress(awayMood);
                    }
                });

            }

        }, match.getPool());
    }

    /**
     * Informational dialog only; the OK button has no listener and just closes it.
     */
    private void showMoodHelp(Activity activity) {
        new AlertDialog.Builder(activity)
          .setTitle(R.string.mood_help_title)
          .setMessage(R.string.mood_help_message)
          .setPositiveButton(android.R.string.ok, null)
          .create()
          .show();
    }

    /**
     * Fills the header, wires the DWF and team clicks, then rebuilds the tab list and a fresh
     * pager adapter; it may run twice, so each step overwrites the previous state.
     */
    private void populateViews() {
        // Title combines the lowercased competition kind, class and pool, for example "competitie
        // - A-01", plus the external match id; no pool leaves the layout's title.
        if (match.getPool() != null) {
            ((TextView) findViewById(R.id.match_title)).setText(getActivity().getString(R.string.match_details_with_competition_subtitle, match.getPool().getCompetitionKindName(getActivity()).toLowerCase() + " - " + match.getPool().getClassName() + "-" + match.getPool().getPoolName(), String.valueOf(match.getExternalMatchId())));
        }

        findViewById(R.id.stats).setVisibility(Util.isWedstrijdzakenApp() ? View.GONE : View.VISIBLE);

        match.getHomeTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.home_logo), false);
        match.getAwayTeam().fillImageView(getActivity(), (ImageView) findViewById(R.id.away_logo), false);

        ((TextView) findViewById(R.id.match_day)).setText(Util.firstCharAsCap(DateUtil.getFormattedDayNameWithNumberAndMonth(match.getTimestamp())));
        ((TextView) findViewById(R.id.time)).setText(DateUtil.getFormattedTime(match.getStartTime()));
        ((TextView) findViewById(R.id.home)).setText(match.getHomeTeam().getTeamName());
        Util.highlight(highlightHome, (TextView) findViewById(R.id.home), getResources());
        ((TextView) findViewById(R.id.away)).setText(match.getAwayTeam().getTeamName());
        Util.highlight(highlightAway, (TextView) findViewById(R.id.away), getResources());
        // The DWF entry point is hidden only in the voetbalnl variant.
        findViewById(R.id.dwf_button_container).setVisibility(Util.isVoetbalnlApp() ? View.GONE : View.VISIBLE);

        findViewById(R.id.dwf_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Fragment dwfFragment = new DWFFragment();
                            // The match is registered with DWFManager before the DWF fragment
                            // opens; the fragment gets the same arguments as this screen.
                            DWFManager.setMatch(match);
                            dwfFragment.setArguments(getArguments());
                            openFragment(dwfFragment);
                        }
                    });
                }
            }
        });
        // Logo taps open the team screen with this screen's arguments plus the team bundle; putAll
        // lets team keys override any matching match keys.
        if (!Util.isWedstrijdzakenApp()) {
            findViewById(R.id.home_logo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle(getArguments());
                    b.putAll(match.getHomeTeam().asBundle());
                    Fragment teamFragment = new TeamFragment();
                    teamFragment.setArguments(b);
                    openFragment(teamFragment);
                }
            });

            findViewById(R.id.away_logo_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle(getArguments());
                    b.putAll(match.getAwayTeam().asBundle());
                    Fragment teamFragment = new TeamFragment();
                    teamFragment.setArguments(b);
                    openFragment(teamFragment);
                }
            });
        }

        fragments = new ArrayList<AnalyticsTitleFragment>();

        // The live tab comes first only for KNZB matches; for example, a KNZB match has live at 0,
        // location at 1 and officials at 2, while any other match starts with location at 0.
        if(Util.isKNZB(match)) {
            MatchDetailsLiveFragment matchDetailsLiveFragment = new MatchDetailsLiveFragment();
            matchDetailsLiveFragment.setArguments(getArguments());
            fragments.add(matchDetailsLiveFragment);
        }

        MatchDetailsLocationFragment matchDetailsLocationFragment = new MatchDetailsLocationFragment();
        matchDetailsLocationFragment.setArguments(getArguments());
        fragments.add(matchDetailsLocationFragment);

        MatchDetailsOfficialsFragment matchDetailsOfficialsFragment = new MatchDetailsOfficialsFragment();
        matchDetailsOfficialsFragment.setArguments(getArguments());
        fragments.add(matchDetailsOfficialsFragment);

        // Presence and cars tabs need every one of these: not the Wedstrijdzaken variant,
        // competition data loaded, and the home or away team being one of the user's own teams.
        if (!Util.isWedstrijdzakenApp() && !(competitionData == null || (!competitionData.isOwnTeam(match.getHomeTeam().getTeamId()) && (!competitionData.isOwnTeam(match.getAwayTeam().getTeamId()))))) {

            MatchDetailsPresenceFragment matchDetailsPresenceFragment = new MatchDetailsPresenceFragment();
            matchDetailsPresenceFragment.setArguments(getArguments());
            fragments.add(matchDetailsPresenceFragment);

            MatchDetailsCarsFragment matchDetailsCarsFragment = new MatchDetailsCarsFragment();
            matchDetailsCarsFragment.setArguments(getArguments());
            fragments.add(matchDetailsCarsFragment);

        }

        ((TabLayout) findViewById(R.id.indicator)).setTabMode(fragments.size() < 3 ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new MatchDetailsPagerAdapter(getChildFragmentManager()));
        // Attaching the tabs and selecting initialTab are posted to the indicator's queue, so they
        // run after the adapter assignment above.
        findViewById(R.id.indicator).post(new Runnable() {
            @Override
            public void run() {
                ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager((ViewPager) findViewById(R.id.pager));
                ((ViewPager) findViewById(R.id.pager)).setCurrentItem(initialTab);
            }
        });

        ((ViewPager) findViewById(R.id.pager)).setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // When the cars tab is selected, it is refreshed if the presence tab's
            // hasChangedClearFlag returns true.
            @Override
            public void onPageSelected(int position) {
                if (fragments.get(position) instanceof MatchDetailsCarsFragment) {
                    for (AnalyticsTitleFragment fragment : fragments) {
                        if (fragment instanceof MatchDetailsPresenceFragment && ((MatchDetailsPresenceFragment) fragment).hasChangedClearFlag()) {
                            ((MatchDetailsCarsFragment) fragments.get(position)).refresh();
                        }
                    }
                }
            }
        });
    }

    /**
     * Serves tabs straight from the fragments list through the child fragment manager.
     */
    class MatchDetailsPagerAdapter extends FragmentPagerAdapter {
        public MatchDetailsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        /**
         * Matches by identity: a fragment still in the list keeps its index, and any other gets
         * POSITION_NONE.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < fragments.size(); i++) {
                if (fragments.get(i) == object) {
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns an empty title while the fragment is detached, because the title resource
            // needs an activity.
            Activity activity = getActivity();
            if (activity == null) return "";
            return activity.getString(fragments.get(position).getTitle());
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
