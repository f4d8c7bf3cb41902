/*
 * A list of the attendees of one training, filled from the PresenceList message. Each attendee
 * gets the owner's union id and the club id of the owner's training schema. getTrainers,
 * getUserMember and isTrainer answer by scanning the current list. asBundle wraps the list in an
 * inner TrainingGroupBundle before storing it, and fromBundle unwraps it, giving null when the key
 * is absent.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;

import java.io.Serializable;
import java.util.ArrayList;

public class TrainingGroup extends ArrayList<TrainingAttendee> implements Cacheable, Serializable {
	
	private static final long serialVersionUID = 8130363492614621988L;
	
	protected static final String BUNDLE_TAG = "traininggroup";
	
	private String unionId;
	
	public Bundle asBundle() {
		Bundle b = new Bundle();
		b.putSerializable(BUNDLE_TAG, new TrainingGroupBundle(this));
		return b;
	}

	public TrainingGroup getTrainers() {
		TrainingGroup trainers = new TrainingGroup();
		// The filtered group keeps the same union id and shares the attendee objects rather than
		// copying them.
		trainers.unionId = unionId;
		for (TrainingAttendee member : this) {
			if (member.isTrainer()) {
				trainers.add(member);
			}
		}
		return trainers;
	}
	
	public static TrainingGroup fromBundle(Bundle b) {
		if (!b.containsKey(BUNDLE_TAG)) {
			return null;
		}
		TrainingGroupBundle tgb = (TrainingGroupBundle) b.getSerializable(BUNDLE_TAG);
		return tgb.getGroup();
	}
		
	@Override
	public void loadFromNavajo(Navajo response, DataOwner owner, Context ctx, boolean cacheFlush) {
		// unionId is set before the null check, so a null response still records the union. owner
		// must be both HasUnionId and ProgramItemTraining. Attendees are appended without
		// clearing.
		unionId = ((HasUnionId)owner).getUnionId();
		if (response == null) {
			return;
		}
		for (Message msg : response.getMessage("PresenceList").getElements()) {
			add(new TrainingAttendee(
					unionId,
					msg.getProperty("PersonId").getValue(), 
					Integer.parseInt(msg.getProperty("Sex").getValue()), 
					msg.getProperty("Initials").getValue(), 
					msg.getProperty("FirstName").getValue(), 
					msg.getProperty("Infix").getValue(), 
					msg.getProperty("LastName").getValue(),
					((ProgramItemTraining)owner).getTrainingSchema().getClubId(),
					msg.getProperty("PersonInternalId").getValue(), 
					msg.getProperty("Email").getValue(),
					msg.getProperty("Email2").getValue(),
					msg.getProperty("Mobile").getValue(),
					msg.getProperty("Mobile2").getValue(),
					msg.getProperty("PresenceStatus").getValue(), 
					Boolean.parseBoolean(msg.getProperty("IsTrainer").getValue()),
					Boolean.parseBoolean(msg.getProperty("Locked").getValue())));
		}
	}
	
	/**
	 * As a non-static inner class it also holds a reference to the enclosing TrainingGroup, which
	 * is serialized along with it.
	 */
	class TrainingGroupBundle implements Serializable {
		
		private static final long serialVersionUID = 3454015621910221762L;
		
		private TrainingGroup group;
		
		public TrainingGroupBundle(TrainingGroup group) {
			this.group = group;
		}
		
		public TrainingGroup getGroup() {
			return group;
		}
		
	}
	
	/**
	 * Matching uses TrainingAttendee.equals against the User and returns the first match, or null
	 * if none matches.
	 */
	public TrainingAttendee getUserMember(User user) {
		for (TrainingAttendee m : this) {
			if (m.equals(user)) {
				return m;
			}
		}
		return null;
	}
	
	/**
	 * A match that is not a trainer does not stop the scan, so any matching entry flagged as
	 * trainer gives true.
	 */
	public boolean isTrainer(User user) {
		for (TrainingAttendee member : this) {
			if (member.equals(user)) {
				if (member.isTrainer())
					return true;
			}
		}
		return false;
	}

}
