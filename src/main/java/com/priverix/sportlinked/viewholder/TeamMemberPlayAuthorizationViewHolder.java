/*
 * Shows a team member's play authorization in a reusable row. fillWithPlayAuthorization puts the
 * authorization action layout into the row's action area. loadPlayAuthorization then fetches the
 * authorization through Cache and, on the UI thread, draws a pie chart of matches per team with a
 * status icon on top. Tapping the chart toggles a detail panel whose list, built by
 * PlayAuthorizationAdapter, holds one row per MatchCount. That one MatchCount list feeds both the
 * chart slices and the detail rows, so their order is the same: the row's own team first, other
 * teams next, remaining matches last.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.PlayAuthorization;
import com.priverix.sportlinked.model.PlayAuthorizationInput;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.AdvancedRecyclerViewAdapter;
import com.priverix.sportlinked.util.ui.PieChart;

import java.util.ArrayList;
import java.util.List;

public class TeamMemberPlayAuthorizationViewHolder extends TeamMemberViewHolder {

    public TeamMemberPlayAuthorizationViewHolder(int viewType, ViewGroup parent) {
        super(viewType, parent);
    }

    public TeamMemberPlayAuthorizationViewHolder(ViewGroup parent, int layout, boolean displayRoundImage, boolean showShirtNumber) {
        super(parent, layout, displayRoundImage, showShirtNumber);
    }

    public TeamMemberPlayAuthorizationViewHolder(ViewGroup parent, boolean displayRoundImage, boolean showShirtNumber) {
        super(parent, displayRoundImage, showShirtNumber);
    }

    public void fillWithPlayAuthorization(Fragment fragment, Team team, TeamMember teamMember, ProgramItemMatch programItem, boolean showImage, View.OnClickListener refresh) {
        // If the action area has no pie chart view, it holds another action layout or none, so it
        // is cleared and the play authorization layout is inflated into it. A recycled row that
        // already has the chart layout keeps it.
        if (((LinearLayout)itemView.findViewById(R.id.actionview)).findViewById(R.id.play_authorization_piechart) == null) {
            ((LinearLayout)itemView.findViewById(R.id.actionview)).removeAllViews();
            LayoutInflater.from(itemView.getContext()).inflate(R.layout.actions_play_authorization, ((LinearLayout)itemView.findViewById(R.id.actionview)), true);
        }
        ((LinearLayout)itemView.findViewById(R.id.actionview)).findViewById(R.id.play_authorization_container).setVisibility((teamMember.isStaff())?View.GONE:View.VISIBLE);
        // Only non-staff members load an authorization. For staff the whole container was hidden
        // on the line above, so neither spinner nor chart shows.
        if (!teamMember.isStaff()) {
            // showImage is passed as force1: when it is true, the loader only shows the spinner
            // and returns without fetching.
            loadPlayAuthorization(fragment, team, teamMember, programItem, (Activity)itemView.getContext(), (ImageView)((LinearLayout)itemView.findViewById(R.id.actionview)).findViewById(R.id.play_authorization_piechart), (ProgressBar)((LinearLayout)itemView.findViewById(R.id.actionview)).findViewById(R.id.loading), showImage);
        }
    }

    /**
     * Mind the parameter names: loading is the pie chart ImageView and finished is the
     * ProgressBar. The spinner is shown and the chart hidden first, so a recycled row does not
     * show the previous member's chart while the new one loads.
     */
    private void loadPlayAuthorization(final Fragment fragment, final Team team, TeamMember teamMember, final ProgramItemMatch programItem, final Activity activity, final ImageView loading, final ProgressBar finished, boolean force1) {
        finished.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
        if (force1) {
            return;
        }
        // The request is keyed by a PlayAuthorizationInput of member, team and match. done and
        // error post all view changes through activity.runOnUiThread, so they may be called from
        // any thread.
        Cache.getOrLoad(Cache.CacheType.PlayAuthorization, activity, true, false, new Async.CacheListener() {
            @Override
            public void done(final Object result) {
                onAuthorizationLoaded((PlayAuthorization) result);
            }

            public void onAuthorizationLoaded(final PlayAuthorization authorization) {
                // A null result returns before the runnable is posted, so the spinner stays
                // visible.
                if (authorization == null || activity == null) {
                    return;
                }
                int maxMatches = authorization.getMaxMatches();
                int countedMatches = 0;

                final List<MatchCount> counts = new ArrayList<>();
                // Sums the matches of every team and makes one slice per team. An entry equal to
                // the shown team is inserted at index 0, so the first slice and first detail row
                // are the current team. Other teams follow in the map's iteration order.
                for (Team countedTeam : authorization.getNrMatchesPerTeam().keySet()) {
                    int count = authorization.getNrMatchesPerTeam().get(countedTeam);
                    countedMatches += count;
                    if (countedTeam.equals(team)) {
                        counts.add(0, new MatchCount(countedTeam, count, R.color.primary));
                    } else {
                        counts.add(new MatchCount(countedTeam, count, R.color.grey_text_secondary_johan));
                    }
                }
                // The last slice holds the matches still allowed, clamped at zero. Example: max
                // 10, own team 3 and another team 2 give values [3, 2, 5]. If 12 had been counted,
                // the last slice would be 0 instead of -2.
                counts.add(new MatchCount(null, Math.max(0, maxMatches - countedMatches), R.color.grey_separator_johan));

                // values and colors are parallel lists copied from counts, so slice i takes
                // counts.get(i).colorRes.
                final List<Integer> values = new ArrayList<>();
                final List<Integer> colors = new ArrayList<>();
                for (MatchCount match : counts) {
                    values.add(match.count);
                    colors.add(match.colorRes);
                }

                // Adds one colour more than there are values: the status colour. Its index,
                // colors.size() - 1, is passed to PieChart.create. An unknown status gets the
                // neutral grey.
                if ("OK".equals(authorization.getStatus())) {
                    colors.add(R.color.green_alert);
                } else if ("SPECIAL".equals(authorization.getStatus())) {
                    colors.add(R.color.yellow_dark);
                } else if ("NOT_OK".equals(authorization.getStatus())) {
                    colors.add(R.color.red_alert);
                } else {
                    colors.add(R.color.grey_separator_johan);
                }

                // The chart is built here, before the runnable. The runnable then only touches
                // views.
                final PieChart chart = PieChart.create(activity.getResources(), values, colors, colors.size() - 1);
                final ViewGroup group = (ViewGroup) itemView.findViewById(R.id.detailview);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Tapping the chart toggles the detail panel, which is hidden again every
                        // time this result is applied.
                        loading.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                group.setVisibility(group.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                            }
                        });
                        // Swaps the spinner for the chart and picks the icon drawn over it, using
                        // the same status strings as the colour choice above. The padding reported
                        // by the chart insets the icon.
                        finished.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        if ("OK".equals(authorization.getStatus())) {
                            loading.setImageResource(R.drawable.check_light);
                        } else if ("SPECIAL".equals(authorization.getStatus())) {
                            loading.setImageResource(R.drawable.question_light);
                        } else if ("NOT_OK".equals(authorization.getStatus())) {
                            loading.setImageResource(R.drawable.cross_light);
                        } else {
                            loading.setImageResource(R.drawable.empty);
                        }
                        loading.setBackgroundDrawable(chart);
                        loading.setPadding(chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage());
                        // Rebuilds the detail panel from scratch so repeated binds do not stack
                        // layouts, then hides it until the chart is tapped.
                        group.removeAllViews();
                        View detailview = activity.getLayoutInflater().inflate(R.layout.details_play_authorization, group, true);
                        group.setVisibility(View.GONE);
                        // The special text shows only for a non-empty code. A code other than the
                        // three known ones keeps the text the layout gives it.
                        group.findViewById(R.id.special_text).setVisibility(!Util.isEmpty(authorization.getSpecialTextCode()) ? View.VISIBLE : View.GONE);
                        if ("DISPENSATION".equals(authorization.getSpecialTextCode())) {
                            ((TextView) group.findViewById(R.id.special_text)).setText(R.string.play_authorization_dispensation);
                        } else if ("TOO_OLD".equals(authorization.getSpecialTextCode())) {
                            ((TextView) group.findViewById(R.id.special_text)).setText(R.string.play_authorization_too_old);
                        } else if ("PLAYED_WITH_FIRST".equals(authorization.getSpecialTextCode())) {
                            ((TextView) group.findViewById(R.id.special_text)).setText(R.string.play_authorization_played_with_first);
                        }
                        ((RecyclerView) detailview.findViewById(R.id.list)).setNestedScrollingEnabled(true);
                        ((RecyclerView) detailview.findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(activity));
                        ((RecyclerView) detailview.findViewById(R.id.list)).setAdapter(new PlayAuthorizationAdapter(fragment, counts));
                    }
                });
            }

            @Override
            public void error() {
                // On failure the spinner is replaced by the empty image. No chart and no click
                // handler are set.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finished.setVisibility(View.GONE);
                        loading.setVisibility(View.VISIBLE);
                        loading.setImageResource(R.drawable.empty);
                    }
                });
            }

        }, new PlayAuthorizationInput(teamMember, team, programItem));
    }

    /**
     * One pie slice and one detail row: a team (null for the remaining-matches slot), its match
     * count, and the colour resource used by both.
     */
    class MatchCount {
        private int colorRes;
        private Team team;
        private int count;

        MatchCount(Team team, int count, int colorRes) {
            this.colorRes = colorRes;
            this.team = team;
            this.count = count;
        }
    }

    /**
     * Lists the same counts list the chart was built from, in the same order.
     */
    class PlayAuthorizationAdapter extends AdvancedRecyclerViewAdapter {
        private List<MatchCount> items;
        private Fragment fragment;

        public PlayAuthorizationAdapter(Fragment fragment, List<MatchCount> items) {
            super(false, false);
            this.items = items;
            this.fragment = fragment;
        }

        public TeamViewHolder createNumberViewHolder(ViewGroup parent, int viewType) {
            return new TeamViewHolder(parent, R.layout.actions_number);
        }

        public void bindNumberRow(TeamViewHolder viewHolder, MatchCount item) {
            // The row without a team holds the number of matches still to play
            if (item.team == null) {
                viewHolder.fillWithString(fragment, itemView.getContext().getString(R.string.play_authorization_nr_matches_to_play), itemView.getContext().getString(R.string.play_authorization_nr_matches_to_play_sub));
            } else {
                // The fragment must be an AnalyticsAppCompatFragment here, or the cast fails.
                viewHolder.fillWith((AnalyticsAppCompatFragment) fragment, item.team, false);
            }
            ((TextView) viewHolder.itemView.findViewById(R.id.number)).setText(String.valueOf(item.count));
            viewHolder.itemView.findViewById(R.id.color).setBackgroundResource(item.colorRes);
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, Object o) {
            // Every content row is a MatchCount bound into a TeamViewHolder created with the
            // actions_number layout.
            bindNumberRow((TeamViewHolder)viewHolder, (MatchCount)o);
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            return (RecyclerView.ViewHolder)createNumberViewHolder(parent, viewType);
        }

        @Override
        public List<MatchCount> getItems() {
            return items;
        }
    }
}
