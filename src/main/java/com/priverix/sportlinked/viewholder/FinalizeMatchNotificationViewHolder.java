/*
 * Binds a home-feed notification about finalizing a match. It shows the notifying team's logo and
 * name and embeds a ResultViewHolder row for the match. Tapping the match shows a non-cancelable
 * loading dialog, loads the pool's competition data through the cache and searches every round for
 * the match id. If the match is found, it opens ResultDetailsFragment; if it is not, it tries once
 * more and then shows an alert. Every path dismisses the dialog on the UI thread.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.CompetitionDataForPool;
import com.priverix.sportlinked.model.FinalizeMatchNotification;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.Pool;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.results.ResultDetailsFragment;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class FinalizeMatchNotificationViewHolder extends NotificationViewHolder {

    public FinalizeMatchNotificationViewHolder(ViewGroup parent) {
        super(parent, R.layout.home_item_match);
    }

    @Override
    public void fillWith(final Fragment fragment, HomeItem item, boolean cached) {
        // The parent binds the fields common to all notifications before the match-specific views
        // are set here.
        super.fillWith(fragment, item, cached);
        final FinalizeMatchNotification notification = (FinalizeMatchNotification)item;
        // teamId stays 0 when the sender field is not a number, because the parse exception is
        // swallowed.
        int teamId = 0;
        try {
            teamId = Integer.parseInt(notification.getFrom());
        } catch (Exception e) {}

        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);
        ((ImageView)itemView.findViewById(R.id.type)).setImageResource(R.drawable.clubevent_homefeed);

        Team team;
        // The sender is matched against the home team's id and any other value means the away
        // team. Example: a sender of "12" with home id 12 picks the home team, and an unparsable
        // sender picks away unless the home id is 0.
        if (teamId == notification.getMatch().getHomeTeam().getTeamId()) {
            team = notification.getMatch().getHomeTeam();
        } else {
            team = notification.getMatch().getAwayTeam();
        }

        team.fillImageView(fragment.getActivity(), (ImageView)itemView.findViewById(R.id.image), cached);
        ((TextView)itemView.findViewById(R.id.title)).setText(team.getTeamName());

        // A fresh result row is built on each bind; clearing the container first stops rows from
        // piling up when the holder is recycled.
        ResultViewHolder resultViewHolder = new ResultViewHolder((ViewGroup) itemView.findViewById(R.id.match));
        resultViewHolder.fillWith(fragment, notification.getMatch(), false, false, false);
        // add resultViewHolder to inner match
        ((ViewGroup) itemView.findViewById(R.id.match)).removeAllViews();
        ((ViewGroup) itemView.findViewById(R.id.match)).addView(resultViewHolder.itemView);
        resultViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMatchResult(fragment.getActivity(), notification.getPool(), notification.getMatch().getMatchId());
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so only the dismiss calls in findMatchResult close it.
     */
    private void openMatchResult(final Activity activity, final Pool pool, final int matchId) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
        findMatchResult(activity, pool, matchId, true, dialog);
    }

    private void findMatchResult(final Activity activity, final Pool pool, final int matchId, final boolean retry, final ProgressDialog dialog) {
        // The retry flag is passed straight to the cache load; the first attempt uses true and the
        // follow-up uses false.
        Cache.getOrLoad(Cache.CacheType.CompetitionDataForPool, activity, retry, false, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                matchResultsLoaded((CompetitionDataForPool)result);
            }

            @Override
            public void error() {
                // The dialog must be dismissed on the UI thread because the callback may arrive on
                // another thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }

            public void matchResultsLoaded(CompetitionDataForPool result) {
                // A null team asks for the rounds of all teams, so the search covers every match
                // in the pool.
                for (List<Match> round : result.getMatchResults().getMatchesPerRoundForTeam(null)) {
                    for (Match match : round) {
                        if (match.getMatchId() == matchId) {
                            Bundle bundle = new Bundle();
                            bundle.putAll(match.asBundle());

                            final Fragment fragment = new ResultDetailsFragment();
                            fragment.setArguments(bundle);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((NavigationActivity)activity).openFragment(fragment);
                                    dialog.dismiss();
                                }
                            });
                            // The search stops at the first match with this id, so it does not
                            // fall through to the retry below.
                            return;
                        }
                    }
                }
                // The dialog closes before the retry, so the second attempt runs without a visible
                // loading indicator.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
                // Recursion is limited to one extra attempt, because the nested call passes retry
                // as false.
                if (retry) {
                    findMatchResult(activity, pool, matchId, false, dialog);
                } else {
                    Util.showText(activity, R.string.match_not_found, Style.ALERT);
                }
            }
        }, pool);
    }
}
