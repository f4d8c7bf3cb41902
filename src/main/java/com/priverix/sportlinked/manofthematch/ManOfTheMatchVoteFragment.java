/*
 * Shows the candidates for one man-of-the-match vote and casts the vote the user confirms.
 * setArguments rebuilds the vote notification from the arguments, and every later step reads its
 * team from it. initUIAfterActionBar sets up the list and asks the cache for the candidates; once
 * they arrive, the candidates field is filled and the list refreshed. Tapping a row asks for
 * confirmation, then castVote sends the vote, resyncs the user's home content, reports success and
 * leaves the screen.
 */
package com.priverix.sportlinked.manofthematch;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsAppCompatFragment;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.dashboard.HomeContentAsync;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.HomeContent;
import com.priverix.sportlinked.model.ManOfTheMatchCandidates;
import com.priverix.sportlinked.model.ManOfTheMatchRequestToVoteNotification;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.UnionAware;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.TeamMemberViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

public class ManOfTheMatchVoteFragment extends AnalyticsAppCompatFragment implements UnionAware, DetailFragment {
    /**
     * Set only by setArguments, yet the other methods dereference it, so arguments must be set
     * before the view is built.
     */
    private ManOfTheMatchRequestToVoteNotification request;
    /**
     * Null until the cache listener delivers a result; the adapter shows no rows until then.
     */
    private ManOfTheMatchCandidates candidates;
    /**
     * True while the list is moving; passed to each row's fillWith.
     */
    private boolean scrolling = false;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        request = ManOfTheMatchRequestToVoteNotification.fromBundle(args);
    }

    @Override
    public void initUIAfterActionBar() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new CandidateAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        findViewById(R.id.warning).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/support/solutions/articles/9000114003"));
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.team_name)).setText(request.getTeam().getTeamName());

        // The notification is passed to the cache call along with the listener. The fragment may
        // be detached by the time the result arrives, so the refresh is posted to the UI thread
        // only when getActivity is non-null. An error leaves candidates null and the list empty.
        Cache.getOrLoad(Cache.CacheType.ManOfTheMatchList, getActivity(), true, true, new Async.CacheListener() {
            @Override
            public void done(Object result) {
                onCandidatesLoaded((ManOfTheMatchCandidates) result);
            }

            public void onCandidatesLoaded(ManOfTheMatchCandidates result) {
                candidates = result;

                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }

            @Override
            public void error() {

            }
        }, request);
    }

    /**
     * Rebinds every row from the current candidates and scrolling values.
     */
    private void refreshList() {
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    @Override
    public int getTitle() {
        return R.string.motm_vote_now;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_man_of_the_match_vote;
    }

    @Override
    public String getUnionId() {
        return request.getTeam().getUnionId();
    }

    /**
     * The user can't dismiss the dialog, so each failure callback and the final success step
     * dismiss it. The user is read once up front and reused for the home content sync. Success
     * takes two requests in sequence, the vote and then syncHomeContentForUser. Only after both
     * does the home content get updated, a confirmation appear and the screen close through
     * NavigationActivity.forceOnBackPressed, which requires the activity to be a
     * NavigationActivity.
     */
    private void castVote(final Activity activity, TeamMember member) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.loading));
        dialog.setCancelable(false);
        dialog.show();
        final User user = getUser();
        ManOfTheMatchAsync.vote(getActivity(), request, member, new Async.WebserviceListener() {
            @Override
            public void onError(int messageId, Style style) {
                dialog.dismiss();
                Util.showText(activity, messageId, style);
            }

            @Override
            public void onConditionErrors(Message message) {
                dialog.dismiss();
                Report.conditionErrors(activity, message);
            }

            @Override
            public void onResult(Navajo result) {
                HomeContentAsync.syncHomeContentForUser(activity, user, new Async.WebserviceListener() {
                    @Override
                    public void onError(int messageId, Style style) {
                        dialog.dismiss();
                        Util.showText(activity, messageId, style);
                    }

                    @Override
                    public void onConditionErrors(Message message) {
                        dialog.dismiss();
                        Report.conditionErrors(activity, message);
                    }

                    @Override
                    public void onResult(final Navajo navajo) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                try {
                                    HomeContent homeContent = HomeContent.getInstance(activity);
                                    homeContent.getFollowString();

                                    homeContent.update(activity, navajo, user);
                                    Util.showText(activity, R.string.motm_vote_success, Style.CONFIRM);

                                    ((NavigationActivity) activity).forceOnBackPressed();
                                } catch(Throwable t) {
                                    // Any failure while updating the home content or closing the
                                    // screen is swallowed, after the dialog is already gone; the
                                    // trace is printed only outside production.
                                    if(Config.DTAP != Config.Dtap.PRODUCTION) t.printStackTrace();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Set on every resume, replacing any earlier listener. State 0 is
     * RecyclerView.SCROLL_STATE_IDLE: any other state marks scrolling, and once the list comes to
     * rest the flag clears and all rows are rebound with it false.
     */
    @Override
    public void onResume() {
        ((RecyclerView) findViewById(R.id.list)).setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if(newState != 0)
                    scrolling = true;
                else {
                    scrolling = false;
                    refreshList();
                }
            }
        });
        super.onResume();
    }

    /**
     * Adapter over the candidates field; it reads that field on each call, so refreshList alone
     * makes new data visible.
     */
    class CandidateAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMember((TeamMemberViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMemberHolder(parent, viewType);
        }

        public TeamMemberViewHolder createMemberHolder(ViewGroup parent, int viewType) {
            return new TeamMemberViewHolder<>(parent, false, false);
        }

        /**
         * The click looks the member up by holder.getAdapterPosition at tap time and again at
         * confirmation, rather than keeping the bound position, so the member used is the one in
         * that row when the user acts.
         */
        public void bindMember(final TeamMemberViewHolder holder, int position) {
            holder.fillWith(ManOfTheMatchVoteFragment.this, (TeamMember) candidates.get(position), scrolling, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.motm_vote_now)
                            .setMessage(getString(R.string.motm_are_you_sure, ((TeamMember) candidates.get(holder.getAdapterPosition())).getFullName(false)))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    castVote(getActivity(), (TeamMember) candidates.get(holder.getAdapterPosition()));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero rows while candidates is still null.
            return candidates == null ? 0 : candidates.size();
        }
    }
}
