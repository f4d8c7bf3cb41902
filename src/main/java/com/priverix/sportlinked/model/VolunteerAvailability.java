/*
 * Holds one weekday's availability window for a volunteer, read from a Navajo availability
 * message. Its property names are built from the English weekday abbreviation. The window and
 * active flag can be edited and then written back with addPropertiesToMessage under the same
 * names. A round trip therefore touches only that day's properties plus Remarks.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class VolunteerAvailability implements Serializable {
    private static final long serialVersionUID = 1414008359582375043L;
    private String unionId;
    private int dayIndex;
    private String weekDayAbbreviation, fromHours, toHours;
    private boolean active;

    /**
     * The message must carry all three properties for the day, for example MonFrom, MonTo and
     * AvailableMon when the abbreviation is Mon. The active flag is true only for the text true,
     * in any letter case.
     */
    public VolunteerAvailability(String unionId, Message availability, int dayIndex) {
        this.unionId = unionId;
        this.dayIndex = dayIndex;
        Calendar.getInstance();
        this.weekDayAbbreviation = DateUtil.getWeekDay(dayIndex, "EEE", Locale.ENGLISH);
        this.fromHours = availability.getProperty(weekDayAbbreviation + "From").getValue();
        this.toHours = availability.getProperty(weekDayAbbreviation + "To").getValue();
        this.active = Boolean.parseBoolean(availability.getProperty("Available" + weekDayAbbreviation).getValue());
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Bundle asBundle() {
        Bundle result = new Bundle();
        result.putSerializable("volunteerAvailability", this);
        return result;
    }

    public static VolunteerAvailability fromBundle(Bundle bundle) {
        return (VolunteerAvailability) bundle.getSerializable("volunteerAvailability");
    }

    /**
     * Distinct per day, so the seven entries for one person get seven different keys. The union is
     * not part of the key.
     */
    public String getCacheId() {
        return "volunteer-availability-" + this.dayIndex;
    }

    public String getUnionId() {
        return unionId;
    }

    /**
     * Uses the full day-name pattern with a null locale, unlike the English abbreviation used for
     * property names.
     */
    public String getWeekDay() {
        return DateUtil.getWeekDay(dayIndex, "EEEE", null);
    }

    public String getFromHours() {
        return fromHours;
    }

    public void setFromHours(String fromHours) {
        this.fromHours = fromHours;
    }

    public void setToHours(String toHours) {
        this.toHours = toHours;
    }

    public String getToHours() {
        return toHours;
    }

    /**
     * Remarks is always added with an empty value alongside the three day properties.
     */
    public void addPropertiesToMessage(Message message, NavajoFactory fact, Navajo msgs) {
        message.addProperty(fact.createProperty(msgs, "Available" + weekDayAbbreviation, "boolean", String.valueOf(active), 10, "", "out"));
        message.addProperty(fact.createProperty(msgs, weekDayAbbreviation + "From", "clocktime", String.valueOf(fromHours), 10, "", "out"));
        message.addProperty(fact.createProperty(msgs, weekDayAbbreviation + "To", "clocktime", String.valueOf(toHours), 10, "", "out"));
        message.addProperty(fact.createProperty(msgs, "Remarks", "string", "", 10, "", "out"));
    }
}
