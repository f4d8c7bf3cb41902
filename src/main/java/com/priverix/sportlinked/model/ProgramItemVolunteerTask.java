/*
 * Wraps a volunteer task scheduled in the program and read from one server message. The start date
 * and TimeFrom give the base-class timestamp, and the same message builds the VolunteerTask, which
 * also supplies the location. Participants are loaded through Cache with this object as owner, and
 * fromServer serves the VolunteerGroup type.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.volunteer.VolunteerAsync;

public class ProgramItemVolunteerTask extends ProgramItem implements DataOwner, HasVolunteerGroup {

	private static final long serialVersionUID = 7363334963791371682L;

	private VolunteerTask task;
	private String startDate, startTime, endTime, eventUID;

	public ProgramItemVolunteerTask(String unionId, Message message) {
		super(unionId, DateUtil.toUnixTimestamp(message.getProperty("StartDate").getValue(), message.getProperty("TimeFrom").getValue()));
		startDate = message.getProperty("StartDate").getValue();
		startTime = message.getProperty("TimeFrom").getValue();
		endTime = message.getProperty("TimeTo").getValue();
		eventUID = message.getProperty("EventUID").getValue();
		task = new VolunteerTask(unionId, message.getProperty("ClubId").getValue(), message);
	}

	@Override
	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	@Override
	public String getLocation() {
		return task.getDefaultLocation();
	}

	@Override
	public String getCacheId() {
		// Both the date and the start time are included, so occurrences of one event on different
		// days or at different times get separate ids.
		return "volunteerTask-" + eventUID + "-" + startDate + "-" + startTime;
	}

	public VolunteerTask getTask() {
		return task;
	}

	@Override
	public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
		switch (type) {
		case VolunteerGroup:
			// The person passed on is read from the "GLOBAL" shared preferences, opened in private
			// mode (0).
			VolunteerAsync.getVolunteerParticipants(context, Person.getPerson(context.getSharedPreferences("GLOBAL", 0)), this, listener);
			break;
		default:
			break;
		}
	}

	@Override
	public void getOrLoadVolunteerParticipants(Activity activity, boolean resume, String username, Async.CacheListener<VolunteerGroup> listener) {
		// Loads through Cache under the VolunteerGroup type with this item as owner; the
		// VolunteerGroup case of fromServer above is the one that answers that type.
		Cache.getOrLoad(Cache.CacheType.VolunteerGroup, activity, resume, false, listener, this);
	}

	public static ProgramItemVolunteerTask fromBundle(Bundle b) {
		// Throws ClassCastException if the bundle held a different ProgramItem subtype.
		return (ProgramItemVolunteerTask) ProgramItem.fromBundle(b);
	}

	public String getEventUID() {
		return eventUID;
	}

	public String getStartDate() {
		return startDate;
	}

}
