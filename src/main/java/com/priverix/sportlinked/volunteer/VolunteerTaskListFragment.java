/*
 * Shows the user's volunteer tasks in a list and saves each preference change to the server
 * straight away. refreshImpl loads the person's volunteer data and passes it to update, which
 * stores it in volunteerData; TaskAdapter reads that field for each row and for the row count. A
 * checkbox change goes through savePreferredTask, which blocks the screen with a dialog and calls
 * VolunteerAsync. Every callback closes the dialog and calls reload, which forces a new load, so
 * the rows are always redrawn from loaded data.
 */
package com.priverix.sportlinked.volunteer;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.dashboard.NavigationActivity;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.VolunteerDataForPerson;
import com.priverix.sportlinked.model.VolunteerTask;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.util.ui.SimpleDividerItemDecoration;
import com.priverix.sportlinked.viewholder.VolunteerTaskViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Lists the volunteer tasks with a checkbox for the ones the user prefers. Every change saves at
 * once; a row opens the task details.
 */
public class VolunteerTaskListFragment extends RefreshFragment implements DetailFragment {

    /**
     * Null until the first load finishes; until then getItemCount reports zero rows.
     */
    private VolunteerDataForPerson volunteerData;

    @Override
    public int getTitle() {
        return R.string.volunteer_tasks_title;
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_recycleview;
    }

    /**
     * The adapter reads volunteerData directly, so rows appear only once update has stored data.
     */
    @Override
    public void initUIAfterRefresh() {
        ((RecyclerView) findViewById(R.id.list)).setLayoutManager(new LinearLayoutManager(getActivity()));
        ((RecyclerView) findViewById(R.id.list)).setAdapter(new TaskAdapter());
        ((RecyclerView) findViewById(R.id.list)).addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
    }

    /**
     * Stores the data and redraws every row; refreshImpl calls this inside runOnUiThread, because
     * it touches the list view.
     */
    public void update(VolunteerDataForPerson volunteerData) {
        this.volunteerData = volunteerData;
        ((RecyclerView) findViewById(R.id.list)).getAdapter().notifyDataSetChanged();
    }

    /**
     * Sends the new preference and blocks the screen until a callback arrives. Either way the
     * list is then loaded again, because a task's active flag only changes through new data.
     */
    private void savePreferredTask(final Activity activity, VolunteerTask task, boolean active) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.saving));
        dialog.setCancelable(false);
        dialog.show();

        // getUser is cast to Person here, in reload and in refreshImpl, since VolunteerAsync,
        // Cache and getOrLoadVolunteerData take a Person.
        final Person person = (Person) getUser();
        // Only onResult passes saved as true, so only a successful save clears the cached data and
        // rebuilds the menu; errors still reload the list.
        VolunteerAsync.setVolunteerData(activity, person, task, active, new Async.WebserviceListener() {
            @Override
            public void onError(int res, Style style) {
                Util.showText(activity, res, style);
                dialog.dismiss();
                reload(activity, false);
            }

            @Override
            public void onConditionErrors(Message m) {
                Report.conditionErrors(activity, m);
                dialog.dismiss();
                reload(activity, false);
            }

            @Override
            public void onResult(Navajo n) {
                dialog.dismiss();
                reload(activity, true);
            }
        });
    }

    /**
     * After a save, the cached program and volunteer data are dropped and the menu is rebuilt, so
     * the reload comes from the server.
     */
    private void reload(final Activity activity, final boolean saved) {
        // Posted to the UI thread because the menu update and the refresh both touch views.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (saved) {
                    Cache.delete(Cache.CacheType.Program, activity, (Person) getUser());
                    Cache.delete(Cache.CacheType.VolunteerDataForPerson, activity, (Person) getUser());
                    ((NavigationActivity) activity).updateMenuWithProgram();
                }
                // Forces a new load, so each checkbox shows the loaded state again, also after a
                // failed save has left a box changed.
                refresh(true);
            }
        });
    }

    @Override
    public void refreshImpl(boolean forceRefresh, final Activity activity) {
        ((Person) getUser()).getOrLoadVolunteerData(activity, forceRefresh, new Async.BaseCacheListener() {
            @Override
            public void done(Object data) {
                // The listener gets an untyped object; showData casts it to the volunteer data
                // before it posts the update.
                showData((VolunteerDataForPerson) data);
            }

            public void showData(final VolunteerDataForPerson data) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        update(data);
                        // Called after update, and also in error, so the refreshing state ends
                        // whether the load succeeds or fails.
                        doneRefreshing();
                    }
                });
            }

            @Override
            public void error() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error the list keeps the data it had; only the refreshing state ends.
                        doneRefreshing();
                    }
                });
            }
        });
    }

    class TaskAdapter extends RecyclerView.Adapter {

        /**
         * Private, so only this fragment creates the adapter, in initUIAfterRefresh.
         */
        private TaskAdapter() {}

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new VolunteerTaskViewHolder(viewGroup);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The position indexes the same task list that getItemCount counts, so it stays within
            // range.
            final VolunteerTask task = volunteerData.getTasks().get(position);
            ((VolunteerTaskViewHolder) holder).fillWith(VolunteerTaskListFragment.this, task, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The view holder sets the checkbox before it replaces the listener, so a
                    // rebound row reaches this listener too. Only a pressed checkbox or row is a
                    // change by the user.
                    if (buttonView.isPressed() || ((ViewGroup) buttonView.getParent()).isPressed()) {
                        // getActivity is read when the user presses the box, not when the row was
                        // bound.
                        savePreferredTask(getActivity(), task, isChecked);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero rows when no data has been loaded yet or the data holds no task list.
            return volunteerData == null || volunteerData.getTasks() == null ? 0 : volunteerData.getTasks().size();
        }
    }

}
