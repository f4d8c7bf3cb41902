/*
 * Fills AbstractPresenceListFragment's hooks for a training's presence list. The program item
 * comes from the arguments; asyncGetList fetches the group, and loadList caches the result and
 * keeps it in `group`, which the filtering, user lookup, locking and manager checks then read.
 * Updates send either the whole group, when no person is given, or a single attendee through
 * TrainingAsync. The show_staff menu item toggles the shared "presenceShowStaff" preference that
 * also filters trainers here and in the training details totals.
 */
package com.priverix.sportlinked.training;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.ProgramItemTraining;
import com.priverix.sportlinked.model.TrainingAttendee;
import com.priverix.sportlinked.model.TrainingGroup;
import com.priverix.sportlinked.model.User;
import com.priverix.sportlinked.program.AbstractPresenceListFragment;

import java.util.ArrayList;
import java.util.List;

public class TrainingPresenceListFragment extends AbstractPresenceListFragment
{
    /**
     * Null until loadList stores the first result.
     */
    public TrainingGroup group;
    private ProgramItemTraining programItem;

    @Override
    public int getTitle()
    {
        return R.string.presence_list;
    }

    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);

        // The bundle must carry a program item, since every fetch and update is keyed on it.
        programItem = ProgramItemTraining.fromBundle(args);
    }

    @Override
    public void initUIAfterRefresh()
    {
        super.initUIAfterRefresh();
    }

    @Override
    protected int getConfirmPresenceLockMessage()
    {
        return R.string.confirm_presence_lock_message_trainer;
    }

    @Override
    protected int getPresenceLockInfoMessage()
    {
        return R.string.presence_lock_info_message_trainer;
    }

    @Override
    protected void lock()
    {
        // Marks each attendee of the loaded group as locked on the local objects.
        for(TrainingAttendee t : group)
            t.setLocked();
    }

    @Override
    protected boolean isManager()
    {
        // Before the first load, group is null, and nobody counts as trainer yet.
        return group != null && group.isTrainer(getUser());
    }

    @Override
    protected void loadList(Navajo result)
    {
        // The group kept here is the one Cache.save returns, cast to TrainingGroup.
        group = (TrainingGroup) Cache.save(Cache.CacheType.TrainingGroup, result, programItem, getActivity());
    }

    @Override
    protected void asyncUpdateList(Activity activity, PresencePerson presencePerson, Async.WebserviceListener listener)
    {
        // A null person means the whole group is sent; otherwise only that attendee is sent.
        if (presencePerson == null)
            TrainingAsync.updatePresence(activity, programItem, group, listener);
        else
            TrainingAsync.updatePresence(activity, programItem, (TrainingAttendee)presencePerson, listener);
    }

    @Override
    protected void asyncGetList(Activity activity, Async.WebserviceListener listener)
    {
        TrainingAsync.getTrainingGroup(activity, programItem, listener);
    }

    @Override
    protected int getReserveLabelHeader()
    {
        return R.string.maybe_reserve_allcaps;
    }

    @Override
    protected int getPresenceNotAllowedStringId()
    {
        return R.string.change_training_presence_not_allowed;
    }

    /**
     * Defaults to true, so staff are shown until the user turns them off.
     */
    protected boolean shouldShowStaff(Activity activity)
    {
        return activity.getSharedPreferences("GLOBAL", 0).getBoolean("presenceShowStaff", true);
    }

    @Override
    protected boolean isLocked(PresencePerson person)
    {
        return person.isLocked();
    }

    @Override
    protected List<PresencePerson> getFiltered(Activity activity)
    {
        // Trainers are dropped when staff are hidden; the result is an empty list while `group` is
        // null.
        List<PresencePerson> presencePersons = new ArrayList<>();

        if (group != null)
            for (TrainingAttendee attendee : group)
                if (!attendee.isTrainer() || shouldShowStaff(activity))
                    presencePersons.add(attendee);

        return presencePersons;
    }

    @SuppressLint("InflateParams")
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate (R.menu.presence_list_menu, menu);
        menu.findItem(R.id.show_staff).setChecked(shouldShowStaff(getActivity()));
    }

    @Override
    protected PresencePerson getUserPresencePerson(Activity activity)
    {
        if (group != null)
            for (TrainingAttendee attendee : group)
                if (User.getUser(activity).equals(attendee))
                    return attendee;

        return null;
    }

    @Override
    protected String getFunction(PresencePerson person)
    {
        // Labels each person as trainer or attendee.
        return getActivity().getString(((TrainingAttendee)person).isTrainer() ? R.string.trainer : R.string.attendee);
    }

    /**
     * details_menu is consumed without doing anything. show_staff flips its own check state and
     * rewrites the preference before updateUI redraws, and all other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.details_menu:
                result = true;
                break;
            case R.id.show_staff:
                boolean showStaff = !item.isChecked();
                item.setChecked(showStaff);
                // commit() writes the preference synchronously, so the updateUI call that follows
                // already sees the new value.
                getActivity().getSharedPreferences("GLOBAL", 0).edit().putBoolean("presenceShowStaff", showStaff).commit();
                updateUI();
                result = true;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }
}
