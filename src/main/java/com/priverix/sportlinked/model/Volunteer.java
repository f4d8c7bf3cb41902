/*
 * Extends a club person with contact data by adding a volunteering status, an activity ID and a
 * manager flag. The status string drives the isSubscribed, isWithdraw and isAssigned checks.
 * toDeleteElement turns the volunteer into a Navajo array element that requests removal from the
 * activity.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;

public class Volunteer extends ClubPersonWithContact {
    private static final long serialVersionUID = -4230784400475039771L;

    private String status, activityId;
    private boolean manager;

    public Volunteer(String unionId, String personId, int sex, String initials, String firstName, String infix, String lastName,
                     String clubId, String personInternalId, String email, String email2, String mobile, String mobile2, String status, String activityId, boolean manager) {
        super(unionId, personId, sex, initials, firstName, infix, lastName, clubId, personInternalId, email, email2, mobile, mobile2);
        this.activityId = activityId;
        this.status = status;
        this.manager = manager;
    }

    /**
     * Each status check is an exact, case-sensitive match, and a null status makes all three
     * checks false.
     */
    public boolean isSubscribed() {
        return "subscribed".equals(status);
    }

    public boolean isWithdraw() {
        return "withdraw".equals(status);
    }

    public boolean isAssigned() {
        return "assigned".equals(status);
    }

    /**
     * Sends the activity ID and both email addresses with the fixed status remove; no other person
     * fields are included.
     */
    public Message toDeleteElement(NavajoFactory factory, Navajo messages) {
        Message m = factory.createMessage(messages, "VolunteerActivity", "array_element");
        m.addProperty(factory.createProperty(messages, "ActivityId", "integer", activityId, 10, "", "out"));
        m.addProperty(factory.createProperty(messages, "EmailAddress1", "string", email, 10, "", "out"));
        m.addProperty(factory.createProperty(messages, "EmailAddress2", "string", email2, 10, "", "out"));
        m.addProperty(factory.createProperty(messages, "Status", "string", "remove", 10, "", "out"));
        return m;
    }

    /**
     * Volunteers with different manager flags are never equal; otherwise the inherited comparison
     * decides.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof Volunteer && manager != ((Volunteer) o).manager) ? false : super.equals(o);
    }

    public boolean isManager() {
        return manager;
    }

}
