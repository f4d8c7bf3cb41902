/*
 * Schedule item for a club calendar event, read field by field from one message. Its timestamp and
 * its start and end time strings all come from the raw StartDateTime and EndDateTime values. As a
 * DataOwner, it lets the cache request the event's group data through ClubAsync.
 */
package com.priverix.sportlinked.model;

import android.content.Context;
import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.club.ClubAsync;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.DateUtil;

public class ProgramItemClubEvent extends ProgramItem implements DataOwner {

    private String clubId;
    private String calendarId;
    private String name;
    private String eventUID;
    private String startDateTime;
    private String endDateTime;
    private String remarks;
    private String location;
    private boolean everybodyInvited;
    private boolean hasAttendence;
    private boolean isAllDay;
    private String url;

    public ProgramItemClubEvent(String unionId , Message message) {
        super(unionId, DateUtil.toUnixTimestamp(message.getProperty("StartDateTime").getValue()));
        clubId = message.getProperty("ClubId").getValue();
        calendarId = message.getProperty("CalendarId").getValue();
        name = message.getProperty("Name").getValue();
        eventUID = message.getProperty("EventUID").getValue();
        remarks = message.getProperty("Remarks").getValue();
        startDateTime = message.getProperty("StartDateTime").getValue();
        endDateTime = message.getProperty("EndDateTime").getValue();
        location = message.getMessage("Location").getProperty("Name").getValue();
        // Boolean.parseBoolean gives true only for "true" in any letter case; anything else,
        // including null, gives false.
        everybodyInvited = Boolean.parseBoolean(message.getProperty("EverybodyInvited").getValue());
        // Only these two flag reads are guarded. HasAttendence is read first, so a failure there
        // leaves both flags false, while a failure on IsAllDay leaves only isAllDay false.
        try {
            hasAttendence = Boolean.parseBoolean(message.getProperty("HasAttendence").getValue());
            isAllDay = Boolean.parseBoolean(message.getProperty("IsAllDay").getValue());
        } catch (Exception e) {
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }

        url = message.getProperty("URL").getValue();

    }

    @Override
    public String getCacheId() {
        // Joins union, club, calendar, event UID and start date-time with dashes. The same event
        // at another start therefore counts as a different item in equals.
        return getUnionId() + "-" + clubId + "-" + calendarId + "-" + eventUID + "-" + startDateTime;
    }

    public String getName() {
        return name;
    }

    public String getEventUID() {
        return eventUID;
    }

    /**
     * Builds a fresh Club carrying only the union and club ids, with its other two values null.
     */
    public Club getClub() {
        return new Club(getUnionId(), clubId, null, null);
    }

    public String getCalendarId() {
        return calendarId;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public String getRemarks() {
        return remarks;
    }

    public boolean hasAttendence() {
        return hasAttendence;
    }

    public boolean isAllDay() {
        return isAllDay;
    }

    @Override
    public String getStartTime() {
        // Uses the same eleven-character cut as the black-out item: a value ending in 09:15:00.00
        // gives 09:15:00.
        return startDateTime.substring(startDateTime.length() - "HH:mm:ss.SS".length(), startDateTime.length() - ".SS".length());
    }

    public String getEndTime() {
        return endDateTime.substring(endDateTime.length() - "HH:mm:ss.SS".length(), endDateTime.length() - ".SS".length());
    }

    @Override
    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEverybodyInvited() {
        return everybodyInvited;
    }

    @Override
    public void fromServer(Context context, Cache.CacheType type, Async.WebserviceListener listener) {
        switch (type) {
            case ClubEventGroup:
                ClubAsync.getClubEventGroup(context, this, listener);
                break;
            default:
                break;
        }
    }

    public static ProgramItemClubEvent fromBundle(Bundle bundle) {
        return (ProgramItemClubEvent) ProgramItem.fromBundle(bundle);
    }

}
