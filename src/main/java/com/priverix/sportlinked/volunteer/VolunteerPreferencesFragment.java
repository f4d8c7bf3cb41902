/*
 * Serves as the entry screen for volunteer settings: one row opens the task list and another opens
 * the availability screen. A refresh loads the person's volunteer data and shows its status text
 * in progress_text.
 */
package com.priverix.sportlinked.volunteer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.VolunteerDataForPerson;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.fragments.RefreshFragment;

public class VolunteerPreferencesFragment extends RefreshFragment implements DetailFragment {

    @Override
    public int getTitle() {
        return R.string.volunteer_settings;
    }

    @Override
    public void initUIAfterRefresh() {
        findViewById(R.id.tasks).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates a new fragment instance, which loads its own data through its
                // own refreshImpl.
                openFragment(new VolunteerTaskListFragment());
            }
        });

        findViewById(R.id.availability).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFragment(new VolunteerAvailabilityPositiveFragment());
            }
        });
    }

    @Override
    public int getRootLayout() {
        return R.layout.fragment_volunteer_preferences;
    }

    /**
     * On success, writes data.getStatusString to progress_text on the UI thread and then ends the
     * refresh indicator. On error, the status text stays as it was and only the indicator stops.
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
                        ((TextView) findViewById(R.id.progress_text)).setText(data.getStatusString(activity));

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

}
