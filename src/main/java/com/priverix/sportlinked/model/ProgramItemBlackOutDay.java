/*
 * Wraps an OfficialBlackOutDay built from the same message and exposes it as a schedule item. It
 * is timed by its StartDateTime and has no location.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.DateUtil;

public class ProgramItemBlackOutDay extends ProgramItem {

    private OfficialBlackOutDay officialBlackOutDay;

    public ProgramItemBlackOutDay(String unionId, Message message) {
        super(unionId, DateUtil.toUnixTimestamp(message.getProperty("StartDateTime").getValue()));
        officialBlackOutDay = new OfficialBlackOutDay(message, unionId);

    }

    @Override
    public String getStartTime() {
        // Takes the eight characters before the last three of the date-time string, so a value
        // ending in 18:30:00.00 yields 18:30:00. Strings shorter than eleven characters throw.
        return officialBlackOutDay.getStartDateTime().substring(officialBlackOutDay.getStartDateTime().length() - "HH:mm:ss.SS".length(), officialBlackOutDay.getStartDateTime().length() - ".SS".length());
    }

    /**
     * Applies the same cut to the end date-time.
     */
    public String getEndTime() {
        return officialBlackOutDay.getEndDateTime().substring(officialBlackOutDay.getEndDateTime().length() - "HH:mm:ss.SS".length(), officialBlackOutDay.getEndDateTime().length() - ".SS".length());
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public String getCacheId() {
        return null;
    }

    public OfficialBlackOutDay getOfficialBlackOutDay() {
        return officialBlackOutDay;
    }
}
