/*
 * Shows a team's detail screen: a header with the team's name and image, a details line for the
 * default competition, and a pager of tabs. setArguments builds the team from the bundle and adds
 * six tabs in a fixed order. initUIAfterRefresh gives each tab the same arguments and binds the
 * pager and tab strip. For a Person user who is not a ClubPerson and whose own team this is, it
 * appends one internal statistics tab. View changes made from cache callbacks are posted with
 * runOnUiThread. A "tab" argument picks the starting page by class name. setArguments must run
 * before anything else, because the other methods read team.
 */
package com.priverix.sportlinked.team;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.CompetitionDataForTeam;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.ranking.RankingParentFragment;
import com.priverix.sportlinked.util.fragments.BaseFavoriteFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;

import java.util.ArrayList;
import java.util.List;

public class TeamFragment extends BaseFavoriteFragment implements UnionAware, DetailFragment {
    /**
     * Set from the arguments bundle in setArguments; null before that call.
     */
    private Team team;

    /**
     * Tabs in pager order. May hold nulls, which the loops and getSubFragments skip; the internal
     * statistics tab can be appended at the end.
     */
    private List<Fragment> subFragments = new ArrayList<>();
    /**
     * Ensures the page change listener is added on the first initUIAfterRefresh only, so repeated
     * refreshes do not stack listeners.
     */
    private boolean firstRefresh = true;

    @Override
    public Favoritable getFavoritable() {
        return team;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        team = Team.fromBundle(args);

        // Pager order: general, ranking, results, program, win statistics, then match event
        // statistics.
        subFragments.add(new TeamGeneralFragment());
        subFragments.add(new RankingParentFragment());
        subFragments.add(new TeamResultsFragment());
        subFragments.add(new TeamProgramFragment());
        subFragments.add(new TeamWinStatisticsFragment());
        subFragments.add(new TeamMatchEventStatisticsFragment());
    }

    @Override
    public String getUnionId() {
        return team.getUnionId();
    }

    @Override
    public int getTitle() {
        return R.string.team_details;
    }

    @Override
    public void initUIAfterRefresh() {
        final Activity activity = getActivity();

        ((TextView) findViewById(R.id.title)).setText(team.getTeamName());
        team.fillImageView(activity, ((ImageView) findViewById(R.id.image)), false);

        // Each pool marked as default competition posts an update that shows the details line with
        // the team info and the pool's class name. With no default pool the line is left as it
        // was; with several, the last one posted stays.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForTeam, activity, true, false, new Async.BaseCacheListener() {
                    @Override
                    public void done(Object result) {
                        showPoolDetails((CompetitionDataForTeam) result);
                    }

                    public void showPoolDetails(CompetitionDataForTeam result) {
                        for (final Pool pool : result.getPools()) {
                            if (pool.isDefaultCompetition()) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        findViewById(R.id.details).setVisibility(View.VISIBLE);
                                        ((TextView) findViewById(R.id.details)).setText(team.getInfo(activity) + "\n" + pool.getClassName());
                                    }
                                });
                            }

                        }
                    }
                }, team
        );

        // Tabs still without arguments get this fragment's bundle, so every tab reads the same
        // team. Tabs that already have arguments keep them.
        for (Fragment f : subFragments) {
            if (f != null && f.getArguments() == null) {
                f.setArguments(getArguments());
            }
        }
        ((ViewPager) findViewById(R.id.pager)).setAdapter(new DetailsPagerAdapter(getChildFragmentManager(), subFragments));
        ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(subFragments.size());
        // Set the limit to the tab count so every tab stays alive. The page change listener is
        // added once, guarded by firstRefresh.
        if (firstRefresh) {
            ((ViewPager) findViewById(R.id.pager)).addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Pull-to-refresh is enabled only while the pager is idle, so a horizontal
                    // drag or settle cannot start a refresh.
                    findViewById(R.id.swipeContainer).setEnabled(state == (ViewPager.SCROLL_STATE_IDLE));
                }
            });
            firstRefresh = false;
        }

        // Only a Person that is not a ClubPerson can have an own team here, so other users never
        // get the internal statistics tab.
        if (getUser() instanceof Person && !(getUser() instanceof ClubPerson)) {
            Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, true, false, new Async.BaseCacheListener() {
                        @Override
                        public void done(Object result) {
                            showOwnTeamStatistics((CompetitionDataForUser) result);
                        }

                        public void showOwnTeamStatistics(CompetitionDataForUser result) {
                            if (result.isOwnTeam(team.getTeamId())) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Add internal statistics if not already there
                                        for (Fragment fragment : subFragments) {
                                            // Returning here ends the runnable, so a later refresh
                                            // does not add a second internal statistics tab.
                                            if (fragment instanceof TeamInternalStatisticsFragment) {
                                                return;
                                            }
                                        }
                                        Fragment fragment = new TeamInternalStatisticsFragment();
                                        // Given the arguments directly, because it is added after
                                        // the argument loop above has already run.
                                        fragment.setArguments(getArguments());
                                        subFragments.add(fragment);
                                        ((ViewPager) findViewById(R.id.pager)).getAdapter().notifyDataSetChanged();
                                        ((ViewPager) findViewById(R.id.pager)).setOffscreenPageLimit(subFragments.size());
                                    }
                                });
                            }
                        }
                    }, getUser()
            );
        }
        // Runs later on the UI thread, after this method returns, with the adapter already set.
        // Example: a tab value of "class com.priverix.sportlinked.team.TeamProgramFragment"
        // selects page 3.
        findViewById(R.id.indicator).post(new Runnable() {
            @Override
            public void run() {
                ((TabLayout) findViewById(R.id.indicator)).setupWithViewPager((ViewPager) findViewById(R.id.pager));

                // If argument "tab" then try to select that one.
                String tab = getArguments().getString("tab");
                if (tab != null) {
                    for (int i = 0; i < subFragments.size(); i++) {
                        // Matches Class.toString(), which has the form "class
                        // com.priverix.sportlinked.team.TeamProgramFragment". Only tabs present when
                        // this runs can match; with no match the current page stays.
                        if (subFragments.get(i) != null && subFragments.get(i).getClass().toString().equals(tab)) {
                            ((ViewPager) findViewById(R.id.pager)).setCurrentItem(i);
                            return;
                        }
                    }

                }
            }
        });
    }

    @Override
    public void refreshImpl(boolean forced, Activity activity) {
        // Nothing to refresh here; simply report that refreshing is done.
        doneRefreshing();
    }

    @Override
    public List<Fragment> getSubFragments() {
        // Returns a new list without null entries, so callers that change it leave subFragments
        // untouched.
        List<Fragment> result = new ArrayList<>();

        for (Fragment f : subFragments) {
            if (f != null) {
                result.add(f);
            }
        }
        return result;
    }
}
