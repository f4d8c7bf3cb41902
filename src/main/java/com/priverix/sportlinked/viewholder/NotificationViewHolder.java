/*
 * Base holder for notification cards in the home feed. fillWith draws a generic card (sticky or
 * normal background, red text background when hidden, the item's class name as title, creation
 * time, default image) and clears the click listener; the subclass shown calls it first and then
 * overwrites title, text, image and click. showMatchDetailsScreen runs under a blocking progress
 * dialog: it loads the user's program, finds the match with the given id, loads competition data
 * to decide which team to highlight, and opens MatchDetailsFragment on the given tab.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.CompetitionDataForUser;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.Notification;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.program.MatchDetailsFragment;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.ui.ProgressDialog;

import java.util.Iterator;

public class NotificationViewHolder extends BaseHomeItemViewHolder {
    public NotificationViewHolder(ViewGroup itemView, int layout) {
        super(itemView, layout);
    }

    /**
     * The dialog is dismissed on every path: program error, competition data error, success, or no
     * match with this id. The activity is captured up front for use in the later callbacks.
     */
    protected void showMatchDetailsScreen(final Fragment fragment, final int matchId, final int tab) {
        final Activity activity = fragment.getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getActivity().getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        final User user = User.getUser(fragment.getActivity());

        user.getOrLoadProgram(fragment.getActivity(), true, false, new Async.CacheListener() {
            @Override
            public void done(Object object) {
                // onProgramLoaded is a helper on this anonymous listener, called only from done.
                onProgramLoaded((Program) object);
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissal is skipped once the activity is destroyed.
                        if (!activity.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            public void onProgramLoaded(Program program) {
                // Linear scan; the first ProgramItemMatch whose id equals matchId is used and any
                // later one with the same id is ignored.
                Iterator iterator = program.iterator();

                while (iterator.hasNext()) {
                    final ProgramItem item = (ProgramItem) iterator.next();

                    if (item instanceof ProgramItemMatch) {
                        if (((ProgramItemMatch) item).getMatchId() == matchId) {
                            // Competition data is loaded only after a match is found; it tells
                            // whether each side is one of the user's own teams.
                            user.getOrLoadCompetitionData(activity, true, new Async.CacheListener() {
                                @Override
                                public void done(Object object) {
                                    onCompetitionDataLoaded((CompetitionDataForUser) object);
                                }

                                @Override
                                public void error() {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (!activity.isDestroyed()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                }

                                public void onCompetitionDataLoaded(final CompetitionDataForUser userCompetitionData) {
                                    final Fragment matchFragment = new MatchDetailsFragment();

                                    Bundle bundle = new Bundle();
                                    // The match's own bundle is copied first, so tab and the
                                    // highlight flags are added on top of it.
                                    bundle.putAll(item.asBundle());
                                    bundle.putInt("tab", tab);
                                    // The highlight flags are computed in the callback; only
                                    // opening the fragment and dismissing the dialog are posted to
                                    // the UI thread.
                                    bundle.putBoolean("highlightHome", userCompetitionData.isOwnTeam(((ProgramItemMatch) item).getHomeTeam().getTeamId()));
                                    bundle.putBoolean("highlightAway", userCompetitionData.isOwnTeam(((ProgramItemMatch) item).getAwayTeam().getTeamId()));
                                    matchFragment.setArguments(bundle);

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Opening happens only while the calling fragment is
                                            // still added, and the cast requires it to be an
                                            // AnalyticsFragment; the dialog is dismissed either
                                            // way.
                                            if (fragment.isAdded()) {
                                                ((AnalyticsFragment) fragment).openFragment(matchFragment);
                                            }
                                            if (!activity.isDestroyed()) {
                                                progressDialog.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                            // Returning leaves dismissal to the competition data callbacks; the
                            // code after the loop runs only when no match had this id.
                            return;
                        }
                    }
                }

                // No matching match: the dialog is dismissed without navigating.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void fillWith(Fragment fragment, HomeItem item, boolean fromHome) {
        // The cast requires the adapter to bind only Notification items here.
        final Notification notification = (Notification) item;

        // Both branches set a background, so a recycled cell never keeps a sticky look from an
        // earlier item.
        itemView.setBackgroundResource(notification.isSticky()? R.drawable.card_background_sticky: R.drawable.card_background);

        // Layouts without a text view skip this; hidden notifications get a dark red text
        // background, others transparent, and any link movement method from a previous binding is
        // cleared.
        if (itemView.findViewById(R.id.text) != null) {
            itemView.findViewById(R.id.text).setBackgroundColor(fragment.getActivity().getResources().getColor(notification.isHidden() ? R.color.red_dark : R.color.transparent));
            ((TextView) itemView.findViewById(R.id.text)).setMovementMethod(null);
        }
        ((TextView) itemView.findViewById(R.id.title)).setText(item.getClass().toString());
        ((TextView) itemView.findViewById(R.id.time)).setText(DateUtil.getShortTimeString(DateUtil.toUnixTimestamp(notification.getCreated())));
        ((ImageView)itemView.findViewById(R.id.image)).setImageResource(R.drawable.goal);
        // The base card does nothing on tap; a subclass sets its own listener after calling this.
        itemView.setOnClickListener(null);
    }
}
