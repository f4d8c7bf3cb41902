/*
 * Shows a match's car list as a presence list whose entries carry available seats, and adds a
 * settings menu entry that opens the car preferences screen. loadList takes one server response
 * and fills two views of the team from it: the car list goes into team, and the presence list goes
 * into presenceTeam. It also stores the response's CarPreferences message globally in
 * CarPreferencesManager. updateStatistics then compares the seats offered with the number of
 * people present. asyncUpdateList reads the AvailableSeats preference back from
 * CarPreferencesManager, so that value has to be loaded before an update is sent.
 */
package com.priverix.sportlinked.program;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Cache;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.PresencePerson;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamForMatch;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.TeamMemberCar;
import com.priverix.sportlinked.model.TeamMemberPresence;

import java.util.Iterator;

public class CarListFragment extends AbstractMatchPresenceListFragment
{
	/**
	 * Team built from team and filled from the PresenceList message in loadList. It stays null
	 * until the first load, and updateStatistics does nothing while it is null.
	 */
	private Team presenceTeam;
	/**
	 * Number of present members in presenceTeam, recounted from zero on every loadList.
	 */
	private int presentCount = 0;
	
	@Override
	public int getTitle()
	{
		return R.string.car_list;
	}
	
	@Override
	public int getRootLayout()
	{
		return R.layout.fragment_presence_list_car;
	}

	@Override
	protected void updateStatistics(Activity activity)
	{
		// Without a loaded presence list there is nothing to compare seats against, so the views
		// keep their previous text.
		if (presenceTeam != null)
		{
			int totalPresent = 0;
			// First pass: counts everyone marked present in the presence list, whether or not they
			// drive.
			Iterator<TeamMember> teamMemberIterator  = presenceTeam.iterator();
			while (teamMemberIterator.hasNext())
			{
				TeamMember teamMember = teamMemberIterator.next();
				if (((TeamMemberPresence)teamMember).isPresent())
					totalPresent++;
			}
			
			int totalPresentCarParticipants = 0;
			int totalAvailableSeats = 0;
			// Second pass over the car list: only members marked present as drivers add their
			// seats and count as car participants.
			teamMemberIterator  = team.iterator();
			while (teamMemberIterator.hasNext())
			{
				TeamMember teamMember = teamMemberIterator.next();
				if (((TeamMemberCar)teamMember).isPresent())
				{
					totalAvailableSeats += ((TeamMemberCar) teamMember).getAvailableSeats();
					totalPresentCarParticipants++;
				}
				// Also remembers the logged-in person's own car entry as userMember;
				// asyncUpdateList later matches on that entry's person id.
				if (getUser() instanceof Person)
					if (teamMember.getPersonId().equals(((Person)getUser()).getPersonId()))
	            		userMember = (TeamMemberCar)teamMember;
			}
			
			int seatsPercentage;
			// Seats as a percentage of people present, capped at 100. For example, 6 seats for 10
			// present gives 6*100/10 = 60%, 12 seats for 10 present gives 120, which is capped to
			// 100%, and seats with nobody present gives 100%. Integer division rounds down, so 1
			// seat for 3 present shows 33%.
			if (totalAvailableSeats == 0)
				seatsPercentage = 0;
			else
			{
				if (totalPresent == 0)
					seatsPercentage = 100;
				else
					seatsPercentage = totalAvailableSeats * 100 / totalPresent;
				seatsPercentage = Math.min(100, seatsPercentage);
			}
			((TextView)findViewById(R.id.total_present)).setText(String.valueOf(totalPresentCarParticipants));
			((TextView)findViewById(R.id.total_reserve)).setText(String.valueOf(totalAvailableSeats));
			((TextView)findViewById(R.id.total_absent)).setText(String.valueOf(String.valueOf(seatsPercentage) + "%"));
		}
	}
	
	@Override
	protected void loadList(Navajo response)
	{
		// Caches the raw response under the team and match pair before parsing, so the same
		// payload can be restored later.
		Cache.save(Cache.CacheType.CarList, response, new TeamForMatch(team, match), getActivity());
		team.loadFromCarMessage(response.getMessage("CarList"));
		// Replaces the shared car preferences that CarPreferencesFragment also reads and edits.
		CarPreferencesManager.setCarPreferences(response.getMessage("CarPreferences"));
		presenceTeam = new Team(team);
		presenceTeam.loadFromPresenceMessage(response.getMessage("PresenceList"));
		// Reset before counting so that repeated loads do not add up.
		presentCount = 0;
		for (Iterator<TeamMember> iterator = presenceTeam.iterator();iterator.hasNext();)
		{
			TeamMember teamMember = iterator.next();
			if (((TeamMemberPresence) teamMember).isPresent())
				presentCount++;
		}
	}
	
	@Override
	protected void asyncUpdateList(Activity activity, PresencePerson data, Async.WebserviceListener listener)
	{
		Team totalTeam;
		// A non-null data entry is sent along with the team in a new Team; without it, team itself
		// is sent and has its seat values changed in place.
		if (data != null)
		{
			totalTeam = new Team(team);
			totalTeam.add((TeamMemberPresence) data);
		}
		else
			totalTeam = team;

		// The user's own entry gets its seat count from the AvailableSeats car preference.
		// Integer.parseInt throws NumberFormatException if that value is not a plain integer.
		for (TeamMember teamMember : totalTeam) 
		{
			if (teamMember.getPersonId().equals(userMember.getPersonId()))
			{
				((TeamMemberCar)teamMember).setAvailableSeats(Integer.parseInt(CarPreferencesManager.getCarPreferences().getProperty("AvailableSeats").getValue()));
			}
		}
		PresenceAsync.updateCarList(activity, (Person)getUser(), match, totalTeam, listener);
	}
	
	@Override
	protected void asyncGetList(Activity activity, Async.WebserviceListener listener)
	{
		// With no team, no request is made and the listener is never called.
		if (team != null)
			PresenceAsync.getCarList(activity, new TeamForMatch(team, match), listener);
	}

	@Override
	protected void updateUI()
	{
		super.updateUI();
		
		// Sums available seats per status (present, absent, reserve, no status) over the filtered
		// persons, casting each entry to TeamMemberCar.
		int present = 0;
		for (PresencePerson person : getPresent(getFiltered(getActivity())))
		{
			present += ((TeamMemberCar) person).getAvailableSeats();
		}
				
		int absent = 0;
		for (PresencePerson person : getAbsent(getFiltered(getActivity())))
		{
			absent += ((TeamMemberCar) person).getAvailableSeats();
		}
		
		int reserve = 0;
		for (PresencePerson person : getReserve(getFiltered(getActivity())))
		{
			reserve += ((TeamMemberCar) person).getAvailableSeats();
		}
		
		int noStatus = 0;
		for (PresencePerson person : getNoStatus(getFiltered(getActivity())))
		{
			noStatus += ((TeamMemberCar) person).getAvailableSeats();
		}
	}
	
	@Override
	protected int getPresentLabelHeader()
	{
		return R.string.car_present_allcaps;
	}
	
	@Override
	protected int getAbsentLabelHeader()
	{
		return R.string.car_absent_allcaps;
	}
	
	@Override
	protected int getPresenceNotAllowedStringId()
	{
		return R.string.change_car_presence_not_allowed;
	}
	
	@SuppressLint(value = "InflateParams")
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
		{
			super.onCreateOptionsMenu(menu, inflater);
			// Puts the settings items into the submenu of the first item the superclass added, so
			// that menu must already have a first item with a submenu.
			inflater.inflate(R.menu.settings_menu, menu.getItem(0).getSubMenu());
		}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true;
		// Without an attached activity the item counts as handled and nothing happens.
		if (getActivity() != null)
			switch (item.getItemId()) 
			{
				case R.id.settings:
					openFragment(new CarPreferencesFragment());
					break;
				default:
					// Items other than settings go to the superclass handler.
					retval = super.onOptionsItemSelected(item);
					break;
			} 
		return retval;
	}
	
	@Override
	protected int getConfirmPresenceLockMessage()
	{
		return R.string.confirm_presence_lock_message_car;
	}

	@Override
	protected int getConfirmPresenceLockTitle()
	{
		return R.string.confirm_presence_lock_title_car;
	}

	@Override
	protected int getPresenceLockInfoMessage()
	{
		return R.string.presence_lock_info_message_car;
	}

	@Override
	protected int getPresenceLockInfoTitle()
	{
		return R.string.presence_lock_info_title_car;
	}	
}
