/*
 * Shows and edits the attendance list of one club event by filling in the hooks of
 * AbstractPresenceListFragment. setArguments reads the event from the bundle. asyncGetList
 * requests the event's group, and loadList stores the result through Cache in the group field,
 * which the list, the manager check and the user lookup all read. Updates go through ClubAsync,
 * either for a single attendee or for the whole group. A "presenceShowStaff" flag in the "GLOBAL"
 * shared preferences, toggled from the options menu, decides whether manager attendees are listed.
 */
package com.priverix.sportlinked.club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.ClubAttendee;
import com.priverix.sportlinked.model.ClubEventGroup;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
import com.priverix.sportlinked.program.AbstractPresenceListFragment;

import java.util.ArrayList;
import java.util.List;

public class ClubEventPresenceListFragment extends
		AbstractPresenceListFragment {

	/**
	 * Set only by setArguments and passed to every ClubAsync request, so arguments must be set
	 * before any refresh.
	 */
	private ProgramItemClubEvent clubEvent;
	/**
	 * Null until loadList runs. getFiltered and getUserPresencePerson check for null, while lock
	 * and isManager assume the group has been loaded.
	 */
	public ClubEventGroup group;

	@Override
	protected int getPresenceNotAllowedStringId() {
		return R.string.change_clubevent_presence_not_allowed;
	}
		
	@Override
	public int getTitle() {
		return R.string.presence_list;
	}

	@Override
	protected int getReserveLabelHeader() {
		return R.string.maybe_reserve_allcaps;
	}
	

	@Override
	protected int getPresenceLockInfoMessage() {
		return R.string.presence_lock_info_message_contact;
	}

	@Override
	protected int getConfirmPresenceLockMessage() {
		return R.string.confirm_presence_lock_message_contact;
	}

	
	@Override
	protected boolean isLocked(PresencePerson item) {
		return item.isLocked();
	}
	
	@Override
	protected void lock() {
		// Marks each attendee of the loaded group as locked in memory; this method sends nothing
		// itself.
		for (ClubAttendee clubAttendee : group) {
			clubAttendee.setLocked();
		}
	}


	@Override
	protected boolean isManager() {
		return group.isManager(getUser());
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		clubEvent = ProgramItemClubEvent.fromBundle(args);
	}

	@Override
	public void initUIAfterRefresh() {
		super.initUIAfterRefresh();
	}
	
	@Override
	protected void loadList(Navajo result) {
		// Cache.save turns the Navajo response into the group for this event, and the cast relies
		// on the ClubEventGroup cache type yielding that class.
		group = (ClubEventGroup) Cache.save(Cache.CacheType.ClubEventGroup, result, clubEvent, getActivity());
	}
	
	
	@Override
	protected void asyncUpdateList(Activity activity, PresencePerson item, Async.WebserviceListener webServiceListener) {
		// A null item sends the whole group in one request; otherwise only that attendee's
		// presence is updated.
		if (item == null) {
			ClubAsync.updatePresence(activity, clubEvent, group, webServiceListener);
		}
		else {
			ClubAsync.updatePresence(activity, clubEvent, (ClubAttendee) item, webServiceListener);
		}
	}

	@Override
	protected void asyncGetList(Activity activity, Async.WebserviceListener webServiceListener) {

		ClubAsync.getClubEventGroup(activity, clubEvent, webServiceListener);
	}


	protected boolean shouldShowStaff(Activity activity) {
		// Defaults to true, so staff are shown until the user turns the menu option off.
		return activity.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getBoolean("presenceShowStaff", true);
	}
	
	@Override
	protected List<PresencePerson> getFiltered(Activity activity) {
		// Returns an empty list rather than null while the group is not loaded yet.
		List<PresencePerson> result = new ArrayList<PresencePerson>();
		if (group != null) {
			for (ClubAttendee clubAttendee : group) {
				// Managers are skipped only when the staff option is off; with the default of
				// true, every attendee is kept. The preference is read again for each attendee.
				if (clubAttendee.isManager() && !shouldShowStaff(activity)) {
					continue;
				}
				result.add(clubAttendee);
			}
		}
		return result;
	}

	@Override
	protected PresencePerson getUserPresencePerson(Activity activity) {
		// Returns null when no group is loaded, and also when the user is not a Person, because a
		// ClubAttendee can only be built from a Person.
		if (group == null || !(getUser() instanceof Person)) {
			return null;
		}
		
		// reuse the current instance if it exists
		for (ClubAttendee clubAttendee : group) {
			// A match returns the group's own instance, so changes made to it show up in the
			// listed entry rather than in a detached copy.
			if (getUser().equals(clubAttendee)) {
				return clubAttendee;
			}
		}
		
		// create an instance from the current one otherwise
		return new ClubAttendee((Person) getUser());
	}

	@Override
	protected String getFunction(PresencePerson item) {
		// Managers are labelled as contact person and everyone else as attendee.
		return getActivity().getString(((ClubAttendee) item).isManager() ? R.string.contact_person : R.string.attendee);
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.presence_list_menu, menu);
		// Syncs the checkbox with the stored preference each time the menu is built.
		menu.findItem(R.id.show_staff).setChecked(shouldShowStaff(getActivity()));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Consumed without any action, so the superclass never sees this item.
		case R.id.details_menu:
			break;
		case R.id.show_staff:
			// The new state is the inverse of the current one. It is written with commit, which
			// saves synchronously, before updateUI runs with the new setting.
			boolean isChecked = !item.isChecked();
			item.setChecked(isChecked);
			getActivity().getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).edit().putBoolean("presenceShowStaff", isChecked).commit();
			updateUI();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
