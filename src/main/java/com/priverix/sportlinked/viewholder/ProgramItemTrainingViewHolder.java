/*
 * Binds a training entry in the program list. The base binding sets the time, the highlights and
 * the optional date header. This subclass then shows the training icon, schema name and location,
 * swaps the time for an all-day label when needed, and makes a tap open the training details.
 * Outside detail mode it fetches the training group from the cache in the background. It then
 * draws an attendance pie chart behind the away logo, with an icon for the current person's own
 * state. The spinner and the chart view swap on the UI thread once the fetch ends.
 */
package com.priverix.sportlinked.viewholder;

import android.app.Activity;
import android.content.Context;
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
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.ProgramItem;
import com.priverix.sportlinked.model.ProgramItemTraining;
import com.priverix.sportlinked.model.TrainingGroup;
import com.priverix.sportlinked.training.TrainingDetailsFragment;
import com.priverix.sportlinked.util.ui.PieChart;

import java.util.ArrayList;
import java.util.List;

public class ProgramItemTrainingViewHolder extends ProgramItemViewHolder {

    public ProgramItemTrainingViewHolder(ViewGroup parent) {
        super(parent);
    }

    @Override
    public void fillWith(final Fragment fragment, ProgramItem program, boolean detailMode, boolean opponentTeam, boolean ownTeam) {
        // The shared binding runs first so that the settings below override it for this row type.
        super.fillWith(fragment, program, detailMode, opponentTeam, ownTeam);

        // The cast requires the adapter to give this holder only ProgramItemTraining items.
        final ProgramItemTraining training = (ProgramItemTraining) program;

        ((ImageView) itemView.findViewById(R.id.home_logo)).setImageResource(R.drawable.program_training);
        // The base binding made this container visible. It is hidden here, keeping its space, and
        // is shown again only when the loaded group lists the current person among its trainers.
        itemView.findViewById(R.id.function_container).setVisibility(View.INVISIBLE);

        // This only starts the presence load. The result comes back later through the cache
        // listener and fills the away logo slot.
        loadTrainingPresence(training, fragment.getActivity(), (ImageView)itemView.findViewById(R.id.away_logo),
                (ProgressBar) itemView.findViewById(R.id.loading), detailMode);

        ((TextView)itemView.findViewById(R.id.away)).setText(program.getLocation());

        ((TextView) itemView.findViewById(R.id.home)).setText(training.getTrainingSchema().getName());

        // For an all-day training the formatted start time from the base binding is replaced by a
        // label at 16sp. Otherwise the time stays, and the size is set back to 24sp so a recycled
        // row does not keep 16sp from an earlier all-day item.
        if (training.isAllDay()) {
            ((TextView) itemView.findViewById(R.id.time)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            ((TextView) itemView.findViewById(R.id.time)).setText(R.string.all_day_all_caps);
        } else {
            ((TextView) itemView.findViewById(R.id.time)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment detailFragment = new TrainingDetailsFragment();
                Bundle args = new Bundle();
                // The host fragment's arguments are copied first and the training's bundle after,
                // so on a shared key the training value wins.
                if (fragment != null && fragment.getArguments() != null) {
                    args.putAll(fragment.getArguments());
                }
                args.putAll(training.asBundle());
                detailFragment.setArguments(args);

                // Walks up the parent chain, starting at the host fragment itself, to the nearest
                // AnalyticsFragment, which opens the details screen. The chain must contain one.
                Fragment parent = fragment;
                while (!(parent instanceof AnalyticsFragment)) {
                    parent = parent.getParentFragment();
                }
                ((AnalyticsFragment) parent).openFragment(detailFragment);
            }
        });
    }

    private void loadTrainingPresence(final ProgramItemTraining training, final Activity activity, final ImageView presenceView, final ProgressBar progressBar, final boolean detailMode) {
        // The chart slot starts hidden behind a spinner. In detail mode no load is started, so
        // this state stays as set here.
        progressBar.setVisibility(View.VISIBLE);
        presenceView.setVisibility(View.GONE);

        if (!detailMode) {
            // The current person is read from the "GLOBAL" shared preferences. The callbacks below
            // compare it with group members and trainers.
            final Person person = Person.getPerson(activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE));

            // Asks the cache for the TrainingGroup of the training passed as the last argument.
            // The listener then gets either done with the item or error.
            Cache.getOrLoad(Cache.CacheType.TrainingGroup, activity, true, false, new Async.CacheListener() {
                @Override
                public void done(Object item) {
                    showPresenceChart((TrainingGroup) item);
                }

                public void showPresenceChart(final TrainingGroup group) {
                    if (group != null) {
                        // Taking the max with 1 keeps the total above zero. An empty group gives
                        // the chart [0, 0, 0, 1] instead of all zeros.
                        int size = Math.max(1, group.size());
                        int present = 0, reserve = 0, absent = 0;
                        // Each member is counted in the first state that matches, checked as
                        // present, then absent, then reserve. A member in none of these states
                        // ends up only in notPresented.
                        for (PresencePerson presencePerson : group) {
                            if (presencePerson.isPresent()) {
                                present++;
                            } else if (presencePerson.isAbsent()) {
                                absent++;
                            } else if (presencePerson.isReserve()) {
                                reserve++;
                            }
                        }
                        // Example: 10 members with 6 present, 1 reserve and 2 absent leave 10 - 2
                        // - 1 - 6 = 1 without a reply.
                        int notPresented = size - absent - reserve - present;

                        // The order here is present, reserve, absent, none, matching the slice
                        // indices passed to PieChart.create.
                        List<Integer> values = new ArrayList<>();
                        values.add(present);
                        values.add(reserve);
                        values.add(absent);
                        values.add(notPresented);

                        // the last argument selects the slice of the current user: 0 present, 1 reserve, 2 absent, 3 none
                        final PieChart chart = PieChart.create(activity.getResources(), values,
                                group.getUserMember(person) == null ? 3 : group.getUserMember(person).isPresent() ? 0 : group.getUserMember(person).isReserve() ? 1 : group.getUserMember(person).isAbsent() ? 2 : 3);
                        // The view updates are posted to the UI thread because the cache callback
                        // may arrive on another thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                presenceView.setVisibility(View.VISIBLE);
                                // The chart is set as the background and the state icon as the
                                // foreground image. The icon is inset by the padding the chart
                                // reports.
                                presenceView.setBackgroundDrawable(chart);
                                presenceView.setPadding(chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage(), chart.getPaddingForImage());
                                // The function label is shown as trainer only when the group's
                                // trainer list contains the current person.
                                if (group.getTrainers().contains(person)) {
                                    itemView.findViewById(R.id.function_container).setVisibility(View.VISIBLE);
                                    ((TextView)itemView.findViewById(R.id.function)).setText(R.string.trainer);
                                }
                                // The icon uses the same order of checks as the chart slice. No
                                // membership, or a member with none of the three states, gives the
                                // empty image.
                                if (group.getUserMember(person) == null) {
                                    presenceView.setImageResource(R.drawable.empty);
                                } else if (group.getUserMember(person).isPresent()) {
                                    presenceView.setImageResource(R.drawable.check_light);
                                } else if (group.getUserMember(person).isAbsent()) {
                                    presenceView.setImageResource(R.drawable.cross_light);
                                } else if (group.getUserMember(person).isReserve()) {
                                    presenceView.setImageResource(R.drawable.question_light);
                                } else {
                                    presenceView.setImageResource(R.drawable.empty);
                                }

                            }
                        });
                    }
                }

                @Override
                public void error() {
                    // On failure the spinner is replaced by an empty image so the row stops
                    // showing a load.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            presenceView.setVisibility(View.VISIBLE);
                            presenceView.setImageResource(R.drawable.empty);
                        }
                    });
                }
            }, training);
        }
    }
}
