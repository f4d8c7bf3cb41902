/*
 * Shows a club event in a program list, on top of ProgramItemViewHolder: a club-event icon, the
 * event name, its location, and an "all day" label when the event has no set time. Events with
 * attendance put a presence pie chart in the away-logo slot. The chart is loaded through Cache as
 * a ClubEventGroup, counted on the callback, and applied to the views on the UI thread. The same
 * load shows the contact-person label when the user is one of the group's managers. Tapping opens
 * ClubEventDetailsFragment through the nearest AnalyticsFragment ancestor.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.club.ClubEventDetailsFragment;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.ClubEventGroup;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
import com.priverix.sportlinked.util.ui.PieChart;

import java.util.ArrayList;
import java.util.List;

public class ProgramItemClubEventViewHolder extends ProgramItemViewHolder {

    public ProgramItemClubEventViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(final Fragment fragment, final ProgramItem programItem, boolean showImage, final boolean highlightHome, final boolean highlightAway) {
        // The base fill runs first; this method then overrides the logo, time, home and away
        // views.
        super.fillWith(fragment, programItem, showImage, highlightHome, highlightAway);

        // The cast holds only for ProgramItemClubEvent items; any other ProgramItem throws
        // ClassCastException.
        final ProgramItemClubEvent programItemClubEvent = (ProgramItemClubEvent) programItem;

        ((ImageView) itemView.findViewById(R.id.home_logo)).setImageResource(R.drawable.program_clubevent);

        // The function container starts hidden. Only the attendance load below can show it, once
        // it finds the user among the group's managers.
        itemView.findViewById(R.id.function_container).setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the logo's space, so rows without attendance keep the
        // same layout.
        itemView.findViewById(R.id.away_logo).setVisibility(programItemClubEvent.hasAttendence() ? View.VISIBLE : View.INVISIBLE);
        if (programItemClubEvent.hasAttendence()) {
            loadAttendanceChart(programItemClubEvent, fragment.getActivity(), (ImageView) itemView.findViewById(R.id.away_logo), ((ProgressBar) itemView.findViewById(R.id.loading)), showImage);
        }

        // All-day events replace the time with a smaller 16sp label. Other events are reset to
        // 24sp, which a recycled row needs after showing an all-day item. Their time text is left
        // as the base fill wrote it.
        if (programItemClubEvent.isAllDay()) {
            ((TextView) itemView.findViewById(R.id.time)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            ((TextView) itemView.findViewById(R.id.time)).setText(R.string.all_day_all_caps);
        } else {
            ((TextView) itemView.findViewById(R.id.time)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        ((TextView) itemView.findViewById(R.id.away)).setText(programItem.getLocation());
        ((TextView) itemView.findViewById(R.id.home)).setText(programItemClubEvent.getName());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment detailFragment = new ClubEventDetailsFragment();
                Bundle bundle = new Bundle();
                if (fragment != null && fragment.getArguments() != null) {
                    // The list fragment's arguments go in first, so the event's bundle, added
                    // after them, wins on any shared key.
                    bundle.putAll(fragment.getArguments());
                }
                bundle.putAll(programItem.asBundle());
                detailFragment.setArguments(bundle);
                Fragment analyticsFragment = fragment;
                // Walks up the parent chain until it reaches an AnalyticsFragment, which opens the
                // details screen.
                while (!(analyticsFragment instanceof AnalyticsFragment)) {
                    analyticsFragment = analyticsFragment.getParentFragment();
                }
                ((AnalyticsFragment) analyticsFragment).openFragment(detailFragment);
            }
        });
    }

    /**
     * Shows a spinner in place of the chart, then fetches the event's group through Cache. Both
     * the success and error paths hide the spinner and show the image again; view changes are
     * posted with runOnUiThread.
     */
    private void loadAttendanceChart(final ProgramItemClubEvent clubEvent, final Activity activity, final ImageView imageView, final ProgressBar progressBar, boolean showImage) {
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
        if (!showImage) {
            // The user is read from the GLOBAL preferences. It picks the highlighted slice, the
            // status icon and whether the contact-person label is shown.
            final Person user = Person.getPerson(activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE));
            // The club event passed as the last argument tells the cache which group to load.
            Cache.getOrLoad(Cache.CacheType.ClubEventGroup, activity, true, false, new Async.CacheListener() {

                @Override
                public void done(Object object) {
                    showGroupAttendance((ClubEventGroup) object);
                }

                @Override
                public void error() {
                    // On error the spinner gives way to an empty image, so the slot does not stay
                    // in a loading state.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            imageView.setImageResource(R.drawable.empty);
                        }
                    });
                }

                public void showGroupAttendance(final ClubEventGroup clubEventGroup) {
                    if (clubEventGroup != null && activity != null) {
                        final List<Integer> presenceValueList = new ArrayList<>();
                        // Math.max keeps the last slice positive for an empty group: zero members
                        // give [0, 0, 0, 1].
                        int size = Math.max(1, clubEventGroup.size());
                        int present = 0, absent = 0, reserve = 0;
                        // Each person is counted at most once, and present is checked first;
                        // people with no status fall into the remainder slice below.
                        for (PresencePerson presencePerson : clubEventGroup) {
                            if (presencePerson.isPresent()) {
                                present++;
                            } else if (presencePerson.isAbsent()) {
                                absent++;
                            } else if (presencePerson.isReserve()) {
                                reserve++;
                            }
                        }

                        // Slice order is fixed: 0 present, 1 reserve, 2 absent, 3 remainder,
                        // matching the values of selected below. For example, 6 members with 3
                        // present, 1 reserve and 1 absent give [3, 1, 1, 1].
                        presenceValueList.add(present);
                        presenceValueList.add(reserve);
                        presenceValueList.add(absent);
                        presenceValueList.add(size - present - absent - reserve);

                        Resources resources = activity.getResources();
                        int selected;
                        // A user who is not in the group, or who has no status, selects the
                        // remainder slice, 3.
                        if (clubEventGroup.getUserMember(user) == null) {
                            selected = 3;
                        } else if (clubEventGroup.getUserMember(user).isPresent()) {
                            selected = 0;
                        } else if (clubEventGroup.getUserMember(user).isReserve()) {
                            selected = 1;
                        } else if (clubEventGroup.getUserMember(user).isAbsent()) {
                            selected = 2;
                        } else {
                            selected = 3;
                        }
                        // The chart is built on the callback's thread; only the view changes are
                        // posted to the UI thread.
                        final PieChart chart = PieChart.create(resources, presenceValueList, selected);
                        // Views may be touched only on the main thread, so all updates go through
                        // runOnUiThread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                imageView.setVisibility(View.VISIBLE);
                                // The chart becomes the background, the user's status icon sits on
                                // top, and the chart's own padding insets that icon inside it.
                                imageView.setBackgroundDrawable(chart);
                                imageView.setPadding(chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage());
                                // Managers get the function container shown with the
                                // contact-person text, overriding the GONE set during the bind.
                                if (clubEventGroup.getManagers().contains(user)) {
                                    itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);
                                    ((TextView) itemView.findViewById(R.id.function)).setText(R.string.contact_person);
                                }
                                // Picks the icon from the user's own status; a missing member or a
                                // missing status shows the empty drawable.
                                if (clubEventGroup.getUserMember(user) == null) {
                                    imageView.setImageResource(R.drawable.empty);
                                } else if (clubEventGroup.getUserMember(user).isPresent()) {
                                    imageView.setImageResource(R.drawable.check_light);
                                } else if (clubEventGroup.getUserMember(user).isAbsent()) {
                                    imageView.setImageResource(R.drawable.cross_light);
                                } else if (clubEventGroup.getUserMember(user).isReserve()) {
                                    imageView.setImageResource(R.drawable.question_light);
                                } else {
                                    imageView.setImageResource(R.drawable.empty);
                                }
                            }
                        });

                    }
                }
            }, clubEvent);
        }
    }

}
