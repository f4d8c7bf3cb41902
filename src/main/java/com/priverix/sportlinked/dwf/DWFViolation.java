/*
 * Holds one match-form violation read from a Navajo message. The constructor copies six string
 * properties by name, and the getters return them unchanged except the full name.
 */
package com.priverix.sportlinked.dwf;

import com.priverix.navajo.document.Message;

public class DWFViolation {
    private String fullName;
    private String remarks;
    private String chargeId;
    private String statusId;
    private String personId;
    private String mongoId;

    /**
     * getValue is called straight on each getProperty result, with no check for a missing
     * property.
     */
    public DWFViolation(Message message) {
        personId = message.getProperty("PersonId").getValue();
        mongoId = message.getProperty("__id").getValue();
        remarks = message.getProperty("Remarks").getValue();
        chargeId = message.getProperty("ChargeId").getValue();
        statusId = message.getProperty("StatusId").getValue();
        fullName = message.getProperty("FullName").getValue();
    }

    public String getPersonId() {
        return personId;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getChargeId() {
        return chargeId;
    }

    public String getStatusId() {
        return statusId;
    }

    /**
     * Wraps the stored name in double quotes, so a name A B comes back as "A B" with the quote
     * marks included.
     */
    public String getFullName() {
        return "\"" + fullName + "\"";
    }

    public String getMongoId() {
        return mongoId;
    }
}
