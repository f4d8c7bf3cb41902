/*
 * Binds a volunteer task entry in the program list on top of the shared program row. It shows the
 * task title, location and icon, labels the current person as task manager or volunteer, and makes
 * a tap open the task details. Outside detail mode it fetches the task's volunteer group from the
 * cache. From that group it draws a pie chart of active and withdrawn volunteers against the
 * required minimum, with an icon for the current person's own state. The view changes are posted
 * to the UI thread.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.AnalyticsFragment;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.VolunteerGroup;
import com.priverix.sportlinked.util.ui.PieChart;
import com.priverix.sportlinked.volunteer.VolunteerTaskDetailsFragment;

import java.util.ArrayList;
import java.util.List;

public class ProgramItemVolunteerTaskViewHolder extends ProgramItemViewHolder {

    public ProgramItemVolunteerTaskViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(final Fragment fragment, ProgramItem program, boolean detailMode, boolean opponentTeam, boolean ownTeam) {
        // The shared binding runs first. That binding already makes the function container
        // visible, and this class sets it again below.
        super.fillWith(fragment, program, detailMode, opponentTeam, ownTeam);

        // The cast requires the adapter to give this holder only ProgramItemVolunteerTask items.
        final ProgramItemVolunteerTask volunteerTask = (ProgramItemVolunteerTask) program;

        // The current person comes from the "GLOBAL" shared preferences. It decides the function
        // label here and the chart slice and icon after loading.
        final Person person = Person.getPerson(fragment.getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE));

        ((ImageView) itemView.findViewById(R.id.home_logo)).setImageResource(R.drawable.program_volunteer);

        loadVolunteerState(volunteerTask, person, fragment.getActivity(), (ImageView) itemView.findViewById(R.id.away_logo), (ProgressBar) itemView.findViewById(R.id.loading), detailMode);

        // The label reads manager when the task's manager equals the current person by equals, and
        // volunteer otherwise.
        itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);
        ((TextView)itemView.findViewById(R.id.function)).setText(volunteerTask.getTask().getTaskManager().equals(person) ? R.string.volunteer_manager : R.string.volunteer);

        ((TextView) itemView.findViewById(R.id.away)).setText(program.getLocation());
        ((TextView) itemView.findViewById(R.id.home)).setText(volunteerTask.getTask().getTitle());

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment detailFragment = new VolunteerTaskDetailsFragment();
                Bundle args = new Bundle();
                // Unlike the training row, only the task's own bundle is passed on. The host
                // fragment's arguments are not copied.
                args.putAll(volunteerTask.asBundle());
                detailFragment.setArguments(args);

                // Walks up from the host fragment to the nearest AnalyticsFragment, which opens
                // the details screen. The chain must contain one.
                Fragment parent = fragment;
                while (!(parent instanceof AnalyticsFragment)) {
                    parent = parent.getParentFragment();
                }
                ((AnalyticsFragment) parent).openFragment(detailFragment);
            }
        });
    }

    private void loadVolunteerState(final ProgramItemVolunteerTask volunteer, final Person person, final Activity activity, final ImageView volunteerStateView, final ProgressBar progressBar, final boolean detailMode) {
        progressBar.setVisibility(View.VISIBLE);
        // The slot waits behind a spinner. In detail mode nothing is loaded, so it stays that way.
        volunteerStateView.setVisibility(View.GONE);

        if (!detailMode) {
            Cache.getOrLoad(Cache.CacheType.VolunteerGroup, activity, true, false, new Async.CacheListener() {
                @Override
                public void done(Object item) {
                    showVolunteerChart((VolunteerGroup) item);
                }

                public void showVolunteerChart(final VolunteerGroup group) {
                    // The total is at least the task's minimum participants. Example: a minimum of
                    // 5 with 2 active and 1 withdrawn gives 5 - 1 - 2 = 2 open places.
                    int size = Math.max(volunteer.getTask().getMinimumParticipants(), group.size());
                    int present = group.getActive().size();
                    int absent = group.getWithdraw().size();
                    int notPresented = size - absent - present;

                    List<Integer> values = new ArrayList<>();
                    values.add(present);
                    // The reserve slot is always 0. This keeps the four-value order present,
                    // reserve, absent, none that the training chart uses, so slice index 2 still
                    // means withdrawn.
                    values.add(0);
                    values.add(absent);
                    values.add(notPresented);

                    // the last argument selects the slice of the current user: 0 active, 2 withdrawn, 3 none
                    final PieChart chart = PieChart.create(activity.getResources(), values,
                            group.getActive().contains(person) ? 0 : group.getWithdraw().contains(person) ? 2 : 3);
                    // The callback may run off the UI thread, so the view changes are posted to
                    // it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            volunteerStateView.setVisibility(View.VISIBLE);
                            volunteerStateView.setBackgroundDrawable(chart);
                            volunteerStateView.setPadding(chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage());
                            // Active membership is checked before withdrawal. The checks match the
                            // chart slice chosen above.
                            if (group.getActive().contains(person)) {
                                volunteerStateView.setImageResource(R.drawable.check_light);
                            } else if (group.getWithdraw().contains(person)) {
                                volunteerStateView.setImageResource(R.drawable.switch_light);
                            } else {
                                volunteerStateView.setImageResource(R.drawable.empty);
                            }

                        }
                    });
                }

                @Override
                public void error() {
                    // On failure the spinner gives way to an empty image.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            volunteerStateView.setVisibility(View.VISIBLE);
                            volunteerStateView.setImageResource(R.drawable.empty);
                        }
                    });
                }
            }, volunteer);
        }
    }
}
