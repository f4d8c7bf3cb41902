/*
 * Binds volunteer notifications into the news-card layout and opens the matching volunteer task
 * when a card is tapped. fillWith lets NotificationViewHolder bind first, then shows the club
 * image and name, a volunteer icon, and a message chosen by notification subclass and status. A
 * tap calls openTaskDetails. It shows a blocking progress dialog, loads the user's program through
 * a callback, searches it for the task, and opens VolunteerTaskDetailsFragment on the UI thread.
 * Each exit from the callback dismisses the dialog while the activity is alive.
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
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.HomeItem;
import com.priverix.sportlinked.model.Program;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.model.VolunteerChangeNotification;
import com.priverix.sportlinked.model.VolunteerDeleteNotification;
import com.priverix.sportlinked.model.VolunteerNotification;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.volunteer.VolunteerTaskDetailsFragment;

public class VolunteerNotificationViewHolder extends NotificationViewHolder {

    public VolunteerNotificationViewHolder(ViewGroup viewGroup) {
        super(viewGroup, R.layout.home_item_news);
    }


    @Override
    public void fillWith(final Fragment fragment, final HomeItem item, boolean marked) {
        super.fillWith(fragment, item, marked);

        final VolunteerNotification notification = (VolunteerNotification) item;

        notification.getClub().fillImageView(fragment.getActivity(), (ImageView) itemView.findViewById(R.id.image), marked);

        itemView.findViewById(R.id.type).setVisibility(View.VISIBLE);

        ((TextView) itemView.findViewById(R.id.title)).setText(notification.getClub().getClubName());

        // The removed and assigned messages take the task name, day and time; withdraw and
        // subscribed also put the volunteer's full name first. Status matching ignores case, so
        // "Assigned" matches too. Any other status, or any other VolunteerNotification subclass,
        // sets no text here and leaves the view as it was.
        if (notification instanceof VolunteerDeleteNotification) {
            ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_volunteer_removed,
                    notification.getTaskName(), DateUtil.getFormattedDayNameWithNumberAndMonth(notification.getDateFrom()),
                    DateUtil.getFormattedTimeFromDate(notification.getDateFrom())));
        } else if (notification instanceof VolunteerChangeNotification) {
            if (((VolunteerChangeNotification) notification).getStatus().equalsIgnoreCase("assigned")){
                ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_volunteer_assigned,
                        notification.getTaskName(), DateUtil.getFormattedDayNameWithNumberAndMonth(notification.getDateFrom()),
                        DateUtil.getFormattedTimeFromDate(notification.getDateFrom())));
            } else if (((VolunteerChangeNotification) notification).getStatus().equalsIgnoreCase("withdraw")) {
                ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_volunteer_withdraw,
                        ((VolunteerChangeNotification) notification).getFullName(),
                        notification.getTaskName(), DateUtil.getFormattedDayNameWithNumberAndMonth(notification.getDateFrom()),
                        DateUtil.getFormattedTimeFromDate(notification.getDateFrom())));
            } else if (((VolunteerChangeNotification) notification).getStatus().equalsIgnoreCase("subscribed")) {
                ((TextView) itemView.findViewById(R.id.text)).setText(fragment.getString(R.string.home_item_volunteer_subscribed,
                        ((VolunteerChangeNotification) notification).getFullName(),
                        notification.getTaskName(), DateUtil.getFormattedDayNameWithNumberAndMonth(notification.getDateFrom()),
                        DateUtil.getFormattedTimeFromDate(notification.getDateFrom())));
            }
        }

        ((ImageView) itemView.findViewById(R.id.type)).setImageResource(R.drawable.volunteer_homefeed);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task id is read from the item only at tap time.
                openTaskDetails(fragment, ((VolunteerNotification)item).getVolunteerTaskId());
            }
        });
    }

    private void openTaskDetails(final Fragment fragment, final String taskKey) {
        // The activity is captured now because getActivity returns null once the fragment is
        // detached, which may happen before the callback runs.
        final Activity activity = fragment.getActivity();
        final ProgressDialog progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setMessage(fragment.getString(R.string.loading));
        // The user cannot dismiss the dialog, so every path through the listener below must close
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        User.getUser(fragment.getActivity()).getOrLoadProgram(fragment.getActivity(), true, false, new Async.CacheListener() {

            @Override
            public void done(Object object) {
                findMatchingTask((Program) object);
            }

            public void findMatchingTask(Program program) {
                for (ProgramItem item : program) {
                    if (item instanceof ProgramItemVolunteerTask) {
                        // The key is eventUID, "-", then startDate; for example, "abc" and 1500
                        // give "abc-1500". It must equal the notification's task id exactly.
                        if ((((ProgramItemVolunteerTask) item).getEventUID() + "-" + ((ProgramItemVolunteerTask) item).getStartDate()).equals(taskKey)) {
                            final android.support.v4.app.Fragment detailsFragment = new VolunteerTaskDetailsFragment();
                            Bundle arg = new Bundle();
                            arg.putAll(item.asBundle());
                            detailsFragment.setArguments(arg);
                            // runOnUiThread makes the UI work run on the main thread whichever
                            // thread delivers done. The details fragment opens only if the host is
                            // still added, and the cast requires the host to be an
                            // AnalyticsFragment.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (fragment.isAdded()) {
                                        ((AnalyticsFragment) fragment).openFragment(detailsFragment);
                                    }
                                    // Skipped when the activity is already destroyed; in that case
                                    // the dialog goes with its window.
                                    if (!activity.isDestroyed()) {
                                        progressDialog.dismiss();
                                    }
                                }
                            });
                            // Stops at the first matching task, so any later duplicates are
                            // ignored.
                            return;
                        }
                    }
                }
                // When no task matches, only the dialog is closed; nothing opens and no message is
                // shown.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isDestroyed()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void error() {
                // On load failure, too, the only result is that the dialog closes.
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


}
