/*
 * Shows the person's volunteer availability as one list row per availability entry and saves every
 * edit to the server right away. Data arrives through refreshImpl, which loads the user's
 * volunteer data and hands it to update; update stores it in volunteerData and refreshes the list.
 * Toggling a row or picking a from or to time changes the matching VolunteerAvailability entry in
 * place, and then saveAvailability sends the whole VolunteerDataForPerson. A successful save
 * replaces volunteerData with the cached response, while a failed save reloads through
 * refreshImpl.
 */
package com.priverix.sportlinked.volunteer;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.VolunteerDataForPerson;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.WeekDayViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

public class VolunteerAvailabilityPositiveFragment extends RefreshFragment implements DetailFragment {

    /**
     * Null until the first load completes, and the adapter reports zero rows while it is null.
     * After each successful save it is replaced by the object returned from the cache.
     */
    private VolunteerDataForPerson volunteerData;

    @Override
    public int getTitle() {
        return R.string.volunteer_availability_title;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_volunteer_availability_positive;
    }

    /**
     * Sets up the list; the adapter reads volunteerData directly, so later data changes only need
     * notifyDataSetChanged.
     */
    @Override
    public void initUIAfterRefresh() {
        ((RecyclerView) findViewById(R.id.list)).setNestedScrollingEnabled(false);
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new WeekDayAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    public void update(VolunteerDataForPerson volunteerData) {
        this.volunteerData = volunteerData;
        refreshList();
    }

    private void refreshList() {
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    private void saveAvailability(final Activity activity) {
        // The progress dialog cannot be cancelled, and each of the three listener callbacks
        // dismisses it.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.saving));
        dialog.setCancelable(false);
        dialog.show();

        final Person person = (Person) getUser();
        // Sends the full availability list, including the entry just edited in place, not only the
        // changed day.
        VolunteerAsync.updateVolunteerAvailability(activity, person, volunteerData, new Async.WebserviceListener() {
            @Override
            public void onError(int res, Style style) {
                Util.showText(activity, res, style);
                dialog.dismiss();
                // After a failure the data is reloaded without forcing a refresh, on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshImpl(false, activity);
                    }
                });
            }

            @Override
            public void onConditionErrors(Message m) {
                Report.conditionErrors(activity, m);
                dialog.dismiss();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshImpl(false, activity);
                    }
                });
            }

            @Override
            public void onResult(final Navajo n) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the cached program and rebuilds the navigation menu after a save;
                        // the cast requires the host activity to be a NavigationActivity.
                        Cache.delete(Cache.CacheType.Program, activity, person);
                        ((NavigationActivity) activity).updateMenuWithProgram();
                        // The response is saved to the cache, and the object Cache.save returns
                        // becomes the new volunteerData, so the list shows what the response holds
                        // rather than the local edits.
                        volunteerData = (VolunteerDataForPerson) Cache.save(Cache.CacheType.VolunteerDataForPerson, n, person, activity);
                        refreshList();
                    }
                });
                dialog.dismiss();
            }
        });
    }

    /**
     * A loaded result goes through update and then ends the refresh indicator. An error only ends
     * the indicator and leaves the current list unchanged.
     */
    @Override
    public void refreshImpl(boolean forceRefresh, final Activity activity) {
        ((Person) getUser()).getOrLoadVolunteerData(activity, forceRefresh, new Async.BaseCacheListener() {
            @Override
            public void done(Object data) {
                showData((VolunteerDataForPerson) data);
            }

            public void showData(final VolunteerDataForPerson data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update(data);
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        doneRefreshing();
                    }
                });
            }
        });
    }

    /**
     * Binds rows straight from the enclosing fragment's volunteerData, one row for each
     * availability entry.
     */
    class WeekDayAdapter extends RecyclerView.Adapter {

        private WeekDayAdapter() {}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindWeekDay((WeekDayViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createWeekDayHolder(viewGroup, i);
        }

        @Override
        public int getItemCount() {
            return volunteerData == null ? 0 : volunteerData.getAvailability().size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public WeekDayViewHolder createWeekDayHolder(ViewGroup parent, int viewType) {
            return new WeekDayViewHolder(parent);
        }

        public void bindWeekDay(final WeekDayViewHolder holder, int position) {
            holder.fillWith(volunteerData.getAvailability().get(position), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Acts only when the switch or its parent row is pressed, so checked changes
                    // made in code, such as while a row is bound, do not trigger a save.
                    if(buttonView.isPressed() || ((ViewGroup) (buttonView).getParent()).isPressed()) {
                        // Uses getAdapterPosition at event time rather than the position captured
                        // at binding, which can be stale by the time the user taps.
                        volunteerData.getAvailability().get(holder.getAdapterPosition()).setActive(isChecked);

                        saveAvailability(getActivity());
                    }
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The from picker opens at 00:00 and the to picker at 23:00, in 12- or 24-hour
                    // mode following the device setting. The chosen time is formatted, stored on
                    // the entry and saved at once.
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            volunteerData.getAvailability().get(holder.getAdapterPosition()).setFromHours(DateUtil.formatTime(hourOfDay, minute, true));

                            saveAvailability(getActivity());
                        }
                    }, 0, 0, DateFormat.is24HourFormat(getActivity()));

                    tpd.setTitle(R.string.from);
                    tpd.show();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            volunteerData.getAvailability().get(holder.getAdapterPosition()).setToHours(DateUtil.formatTime(hourOfDay, minute, true));

                            saveAvailability(getActivity());
                        }
                    }, 23, 0, DateFormat.is24HourFormat(getActivity()));

                    tpd.setTitle(R.string.to);
                    tpd.show();
                }
            });
        }

    }

}
