/*
 * Holds the attendees of one club event as a list of ClubAttendee, filled from the PresenceList
 * message of a Navajo response. loadFromNavajo appends one attendee per list element, and tags
 * each with the owner's union id and club id. Other code can then pull out the managers or find a
 * given user. asBundle and fromBundle carry the group between Android components under one bundle
 * key by wrapping it in a serializable holder.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;

public class ClubEventGroup extends ArrayList<ClubAttendee> implements Cacheable, Serializable {
	private static final long serialVersionUID = 8130363492614621988L;

	/**
	 * Copied from the owner during loadFromNavajo and carried over by getManagers; stays null
	 * until a load.
	 */
	private String unionId;
	
	protected static final String BUNDLE_TAG = "clubpresencegroup";

	public Bundle asBundle() {
		Bundle result = new Bundle();
		// The group goes in through a holder, and fromBundle expects that same holder type under
		// BUNDLE_TAG.
		result.putSerializable(BUNDLE_TAG, new ClubEventGroupHolder(this));
		return result;
	}
	
	/**
	 * Returns a copy of this object but with all but managers filtered out
	 *
	 */
	public ClubEventGroup getManagers() {
		ClubEventGroup result = new ClubEventGroup();
		result.unionId = unionId;
		// Keeps list order; the result shares the same attendee objects, so changing one changes
		// it in both groups.
		for (ClubAttendee clubMember : this) {
			if (clubMember.isManager()) {
				result.add(clubMember);
			}
		}
		return result;
	}

	/**
	 * Wraps this group so it can be stored in a bundle as a single Serializable
	 *
	 */
	class ClubEventGroupHolder implements Serializable {
		private static final long serialVersionUID = 3454015621910221762L;
		private ClubEventGroup group;
		
		public ClubEventGroupHolder(ClubEventGroup group) {
			this.group = group;
		}
		
		public ClubEventGroup getGroup() {
			return group;
		}
	}

	public static ClubEventGroup fromBundle(Bundle bundle) {
		// Returns null for a bundle that never went through asBundle, instead of failing on the
		// cast.
		if (!bundle.containsKey(BUNDLE_TAG)) {
			return null;
		} else {
			ClubEventGroupHolder h = (ClubEventGroupHolder) bundle.getSerializable(BUNDLE_TAG);
			return h.getGroup();
		}
	}
	
	@Override
	public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
		// The owner must also be a ProgramItemClubEvent, which supplies the club id below; with a
		// null n only the union id is set and nothing is added.
		unionId = ((HasUnionId)parameters).getUnionId();
		if (n != null) {
			Message m = n.getMessage("PresenceList");
			for (Message presenceClubMember : m.getElements()) {
				add(new ClubAttendee(
						unionId, 
						presenceClubMember.getProperty("PersonId").getValue(), 
						Integer.parseInt(presenceClubMember.getProperty("Sex").getValue()), 
						presenceClubMember.getProperty("Initials").getValue(), 
						presenceClubMember.getProperty("FirstName").getValue(), 
						presenceClubMember.getProperty("Infix").getValue(), 
						presenceClubMember.getProperty("LastName").getValue(), 
						((ProgramItemClubEvent)parameters).getClub().getClubId(),
						presenceClubMember.getProperty("PersonInternalId").getValue(), 
						presenceClubMember.getProperty("Email").getValue(), 
						presenceClubMember.getProperty("Email2").getValue(), 
						presenceClubMember.getProperty("Mobile").getValue(), 
						presenceClubMember.getProperty("Mobile2").getValue(),
						presenceClubMember.getProperty("PresenceStatus").getValue(),
						Boolean.parseBoolean(presenceClubMember.getProperty("IsManager").getValue()),
						Boolean.parseBoolean(presenceClubMember.getProperty("Locked").getValue())
				));
			}
		}
	}

	/**
	 * Returns a reference to the club member that corresponds to the passed user
	 */
	public ClubAttendee getUserMember(User me) {
		// Returns the first attendee that ClubAttendee's equals matches against the user, or null
		// when none does.
		for (ClubAttendee clubMember : this) {
			if (clubMember.equals(me)) {
				return clubMember;
			}
		}
		return null;
	}

	/**
	 * Returns true if passed user is found in this list and is a manager
	 */
	public boolean isManager(User user) {
		for (ClubAttendee clubMember : this) {
			if (clubMember.equals(user) && clubMember.isManager()) {
				return true;
			}
		}
		return false;
	}

}
