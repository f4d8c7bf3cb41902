/*
 * Adds the new status and the volunteer's full name, both read from the notification attributes,
 * to a volunteer notification.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class VolunteerChangeNotification extends VolunteerNotification {
    private String status, fullName;

    VolunteerChangeNotification(Message data) {
        super(data);
        this.status = data.getProperty("Attributes/Status").getValue();
        this.fullName = data.getProperty("Attributes/FullName").getValue();
    }

    public String getStatus() {
        return status;
    }

    public String getFullName() {
        return fullName;
    }
}
