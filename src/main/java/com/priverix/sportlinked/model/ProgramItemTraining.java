/*
 * Builds one training entry of a program from a server message. The base class gets the start as a
 * Unix timestamp, and the raw date-time strings are kept for the cache id and the time getters. A
 * TrainingSchema is built from the same message, and fromServer uses this object as owner when the
 * training group is requested.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.training.TrainingAsync;
import com.priverix.sportlinked.util.DateUtil;

public class ProgramItemTraining extends ProgramItem implements DataOwner {

    private TrainingSchema trainingSchema;
    private String eventUID;
    private String remarks, startDateTime, endDateTime, location, dressingRoom;
    private boolean allDay;

    public ProgramItemTraining(String unionId, Message message) {
        // StartDateTime is read twice: here it is converted for the base class, and below it is
        // kept as text.
        super(unionId, DateUtil.toUnixTimestamp(message.getProperty("StartDateTime").getValue()));
        trainingSchema = new TrainingSchema(unionId, message);
        eventUID = message.getProperty("EventUID").getValue();
        remarks = message.getProperty("Remarks").getValue();
        startDateTime = message.getProperty("StartDateTime").getValue();
        endDateTime = message.getProperty("EndDateTime").getValue();
        location = message.getMessage("Location").getProperty("Name").getValue();
        dressingRoom = message.getMessage("DressingRoom").getProperty("Name").getValue();
        // Any exception while reading IsAllDay leaves allDay at its default of false.
        try {
            allDay = Boolean.parseBoolean(message.getProperty("IsAllDay").getValue());
        }
        catch (Exception e) {
        }
    }

    @Override
    public String getCacheId() {
        // Including the start date-time gives separate occurrences of one event different ids.
        return trainingSchema.getCacheId() + "-" + eventUID + "-" + startDateTime;
    }

    public TrainingSchema getTrainingSchema() {
        return trainingSchema;
    }

    public String getEventUID() {
        return eventUID;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getRemarks() {
        return remarks;
    }

    @Override
    public String getStartTime() {
        // Takes the 8 characters before the trailing fraction, so a value of length 22 that ends
        // in 19:30:00.00 gives substring(11, 19), which is 19:30:00. Strings shorter than 11
        // characters throw StringIndexOutOfBoundsException.
        return startDateTime.substring(startDateTime.length() - "HH:mm:ss.SS".length(), startDateTime.length() - ".SS".length());
    }

    public String getEndTime() {
        return endDateTime.substring(endDateTime.length() - "HH:mm:ss.SS".length(), endDateTime.length() - ".SS".length());
    }

    public boolean isAllDay() {
        return allDay;
    }

    @Override
    public String getLocation() {
        // For example, location "Field A" with dressing room "Room 2" gives "Field A, Room 2". A
        // null room, or one equal to the location, gives the location alone.
        if (dressingRoom == null || dressingRoom.equals(location))
            return location;
        else
            return location + ", " + dressingRoom;
    }

    public String getLocationWithoutDressingRoom() {
        return location;
    }

    public String getDressingRoom() {
        return dressingRoom;
    }

    @Override
    public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
        // Only TrainingGroup starts a request; other cache types start nothing and leave the
        // listener untouched.
        switch (type) {
            case TrainingGroup:
                TrainingAsync.getTrainingGroup(context, this, listener);
                break;
            default:
                break;
        }
    }

    public static ProgramItemTraining fromBundle(Bundle b) {
        // Throws ClassCastException if the bundle held a different ProgramItem subtype.
        return (ProgramItemTraining)ProgramItem.fromBundle(b);
    }
}
