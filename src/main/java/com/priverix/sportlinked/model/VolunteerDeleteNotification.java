/*
 * Marks a volunteer notification about a deletion; it adds no data of its own.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class VolunteerDeleteNotification extends VolunteerNotification {

    public VolunteerDeleteNotification(Message data) {
        super(data);
    }

}
