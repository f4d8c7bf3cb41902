/*
 * VolunteerSearchFragment fills in BaseSearchFragment's hooks for one task occurrence.
 * setArguments reads the occurrence and any first results from the bundle. Each search sends only
 * the query to VolunteerAsync.searchVolunteers and parses the reply into a fresh VolunteerGroup. A
 * row click sends the "assigned" status for that volunteer, saves the reply in the cache under the
 * task and pops the back stack, all behind a blocking progress dialog.
 */
package com.priverix.sportlinked.volunteer;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.analytics.Report;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.Searchable;
import com.priverix.sportlinked.model.Volunteer;
import com.priverix.sportlinked.model.VolunteerGroup;
import com.priverix.sportlinked.util.Util;
import com.priverix.sportlinked.util.fragments.BaseSearchFragment;
import com.priverix.sportlinked.util.fragments.DetailFragment;
import com.priverix.sportlinked.util.ui.ProgressDialog;
import com.priverix.sportlinked.viewholder.VolunteerViewHolder;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the task manager find a volunteer for an open slot of a task occurrence. The arguments
 * carry the occurrence and the first results; picking a volunteer assigns them and closes the
 * screen.
 */
public class VolunteerSearchFragment extends BaseSearchFragment implements DetailFragment {

    /**
     * setArguments sets this, and getUnionId, doSearch, loadResultsFromNavajo and assign all read
     * it, so setArguments must run before any of them.
     */
    private ProgramItemVolunteerTask task;

    @Override
    public void setArguments(Bundle arguments) {
        super.setArguments(arguments);
        task = ProgramItemVolunteerTask.fromBundle(arguments);
        VolunteerGroup found = VolunteerGroup.fromBundle(arguments);
        // Without a group in the bundle, setSearchResults is not called and the list starts empty
        // until a search runs.
        if (found != null) {
            setSearchResults(new ArrayList<Object>(found));
        }
    }

    @Override
    public String getUnionId() {
        return task.getUnionId();
    }

    @Override
    public RecyclerView.ViewHolder getViewHolder(ViewGroup parent) {
        return new VolunteerViewHolder(parent);
    }

    /**
     * Only the query is sent; the person filters do not apply.
     */
    @Override
    protected boolean filtersEnabled() {
        return false;
    }

    @Override
    protected void doSearch(Activity activity, String query, String initial, String birthYear, String teamName, Async.WebserviceListener listener) {
        // The initial, birth year and team name arguments are dropped, in line with filtersEnabled
        // returning false.
        VolunteerAsync.searchVolunteers(activity, (Person) getUser(), task, query, listener);
    }

    @Override
    protected int getHint() {
        return R.string.search_help;
    }

    @Override
    protected List<Object> loadResultsFromNavajo(Navajo navajo) {
        VolunteerGroup found = new VolunteerGroup();
        found.loadFromNavajo(navajo, task.getTask(), getActivity(), false);
        // Each reply builds a new group, so the results replace the earlier ones rather than being
        // appended to them.
        return new ArrayList<Object>(found);
    }

    @Override
    public View.OnClickListener getOnClickListener(final Searchable searchable) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds only as long as every result shown is a Volunteer.
                assign(getActivity(), (Volunteer) searchable);
            }
        };
    }

    /**
     * Assigns the volunteer to the occurrence. The reply holds the new participants, which replace
     * the cached group before the screen closes.
     */
    private void assign(final Activity activity, Volunteer volunteer) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.saving));
        // The dialog cannot be cancelled, so the user stays on the screen until one of the three
        // callbacks dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        VolunteerAsync.updateVolunteerStatus(activity, (Person) getUser(), task, volunteer, null, "assigned", false, new Async.WebserviceListener() {
            @Override
            public void onError(int id, Style style) {
                Util.showText(activity, id, style);
                progressDialog.dismiss();
            }

            @Override
            public void onConditionErrors(Message condition) {
                Report.conditionErrors(activity, condition);
                progressDialog.dismiss();
            }

            @Override
            public void onResult(final Navajo navajo) {
                // All three steps run on the UI thread, which the dialog and the fragment
                // transaction need.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Saving before popBackStack means the cached group already holds the new
                        // participants by the time this screen closes.
                        Cache.save(Cache.CacheType.VolunteerGroup, navajo, task, activity);
                        progressDialog.dismiss();
                        getFragmentManager().popBackStack();
                    }
                });
            }
        });
    }

}
