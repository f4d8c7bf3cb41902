/*
 * Shows the user's next match on the home screen, taken from HomeContent's competition data. When
 * the fragment is nested in a parent fragment, it draws the match row at once. It then loads
 * CompetitionDataForUser through the cache and redraws the row with flags marking which of the
 * home and away teams are the user's own. The date label and two click targets, the full program
 * and the match details, are set up whether or not the row is drawn.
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
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.program.MatchDetailsFragment;
import com.priverix.sportlinked.program.ProgramFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.viewholder.ProgramItemMatchViewHolder;

public class NextMatchFragment extends AnalyticsFragment {
    @Override
    public int getRootLayout() {
        return R.layout.home_item_competitiondata_program;
    }

    @Override
    public void initUI() {
        final Activity activity = getActivity();

        final ProgramItemMatch match = HomeContent.getInstance(activity).getCompetitionDataForHome().getNext();

        // The match row and the cache load exist only inside a parent fragment; a standalone
        // instance shows only the date and the click targets.
        if (NextMatchFragment.this.getParentFragment() != null) {
            final ProgramItemMatchViewHolder holder = new ProgramItemMatchViewHolder((ViewGroup) findViewById(R.id.next_match), false);
            // The first fill passes false for both own-team flags, so the row appears before the
            // user data arrives.
            holder.fillWith(this, match, false, false, false);
            // function_container is hidden after every fill, here and in the redraw, since filling
            // may show it again.
            holder.itemView.findViewById(R.id.function_container).setVisibility(View.GONE);

            Cache.getOrLoad(Cache.CacheType.CompetitionDataForUser, activity, true, false, new Async.CacheListener() {
                @Override
                public void done(Object result) {
                    updateFromUser((CompetitionDataForUser) result);
                }

                public void updateFromUser(final CompetitionDataForUser user) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Any exception during the redraw is swallowed, which leaves the
                                // first rendering in place; the error callback likewise does
                                // nothing.
                                holder.fillWith(NextMatchFragment.this, match, false, user.isOwnTeam(match.getHomeTeam().getTeamId()), user.isOwnTeam(match.getAwayTeam().getTeamId()));
                                holder.itemView.findViewById(R.id.function_container).setVisibility(View.GONE);
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                @Override
                public void error() {
                }
            }, getUser());

            ((ViewGroup) findViewById(R.id.next_match)).addView(holder.itemView);
        }

        ((TextView) findViewById(R.id.date)).setText(DateUtil.getFormattedDayTextual(match.getTimestamp()) + " " + DateUtil.getFormattedDayNumeric(match.getTimestamp()) + " " + DateUtil.getFormattedMonth(match.getTimestamp()));

        findViewById(R.id.full_program).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NextMatchFragment.this.openFragment(new ProgramFragment());
            }
        });

        findViewById(R.id.list_program_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new MatchDetailsFragment();

                Bundle bundle = new Bundle();
                // The details fragment receives a copy of the match's bundle as its arguments.
                bundle.putAll(match.asBundle());
                fragment.setArguments(bundle);

                NextMatchFragment.this.openFragment(fragment);
            }
        });
    }
}
