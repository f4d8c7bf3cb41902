/*
 * Extends a notification with volunteer task data read from the message's Attributes properties.
 * It also builds a Club for the sender from the union ID, the inherited sender value and the club
 * name.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;

import com.priverix.navajo.document.Message;

public class VolunteerNotification extends Notification {
    private Club club;
    private String volunteerTaskId, dateFrom, taskName;

    public VolunteerNotification(Message data) {
        super(data);
        this.club = new Club(data.getProperty("UnionId").getValue(), getFrom(), data.getProperty("Attributes/ClubName").getValue(), null);
        this.volunteerTaskId = data.getProperty("Attributes/VolunteerTaskId").getValue();
        this.dateFrom = data.getProperty("Attributes/DateFrom").getValue();
        this.taskName = data.getProperty("Attributes/TaskName").getValue();
    }

    public String getTaskName() {
        return taskName;
    }

    /**
     * Deletes every cached Program entry before the inherited handling runs.
     */
    @Override
    public void handleNotification(Activity activity) {
        Cache.deleteAll(Cache.CacheType.Program, activity);
        super.handleNotification(activity);
    }

    public String getVolunteerTaskId() {
        return volunteerTaskId;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public Club getClub() {
        return club;
    }

}
