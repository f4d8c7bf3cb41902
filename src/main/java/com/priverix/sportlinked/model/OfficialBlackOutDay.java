/*
 * Holds one official's blackout period as start and end date-time strings, plus free info text,
 * tied to a union id. An instance comes either from a server Message or as a new period set to
 * today at midnight. It is then edited through the date and time update methods and written back
 * with addToMessage. The Bundle helpers pass the whole object between screens under one key
 * through Serializable, and compareTo sorts periods by start, then by end.
 */
package com.priverix.sportlinked.model;

import android.os.Bundle;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;
import java.util.Calendar;

public class OfficialBlackOutDay implements HasUnionId, Serializable, Comparable<OfficialBlackOutDay> {

	private String unionId;
	
	private String startDateTime;
	private String endDateTime;
	private String info;
	private String unionInfo;
	
	public OfficialBlackOutDay(String unionId) {
		
		this.unionId = unionId;
		
		// Start and end both become today at 00:00:00.000 in the default time zone, so a new
		// period begins as a single day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// Every update method appends the same suffix, so all stored date strings share one shape.
		startDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		endDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		info = "";
		unionInfo = "";
		
	}
	
	/**
	 * Copies every field by reference, and the strings are immutable, so later edits on the copy
	 * leave the source untouched.
	 */
	public OfficialBlackOutDay(OfficialBlackOutDay officialBlackOutDay){
		this.unionId = officialBlackOutDay.unionId;
		
		this.startDateTime = officialBlackOutDay.startDateTime;
		this.endDateTime = officialBlackOutDay.endDateTime;
		this.info = officialBlackOutDay.info;
		this.unionInfo = officialBlackOutDay.unionInfo;
		
	}
	
	public OfficialBlackOutDay(Message m, String unionId) {
		
		// The union id comes from the caller, not from the message.
		this.unionId = unionId;
		
		startDateTime = m.getProperty("StartDateTime").getValue();
		endDateTime = m.getProperty("EndDateTime").getValue();
		info = m.getProperty("Info").getValue();
		unionInfo = m.getProperty("UnionInfo").getValue();
		
	}
	
	@Override
	public String getUnionId() {
		return unionId;
	}
	
	public Bundle asBundle() {
		
		Bundle result = new Bundle();
		// The key must match the one read in fromBundle.
		result.putSerializable("officialBlackOutDay", this);
		return result;
		
	}
	
	public static OfficialBlackOutDay fromBundle(Bundle extras) {
		
        // Bundle.getSerializable returns null when the key is absent, and the cast then passes the
        // null on.
        return (OfficialBlackOutDay)extras.getSerializable("officialBlackOutDay");
        
	}

	@Override
	public int compareTo(OfficialBlackOutDay another) {
		
		// Only the sign of the long difference is returned, so a large gap is never truncated to
		// int. Equal starts fall through to comparing end times.
		long d = (DateUtil.toUnixTimestamp(startDateTime) - DateUtil.toUnixTimestamp(another.startDateTime));
		if (d > 0) {
			return 1;
		}
		else if (d < 0) {
			return -1;
		}
		else {
			d = DateUtil.toUnixTimestamp(endDateTime) - DateUtil.toUnixTimestamp(another.endDateTime);
			if (d > 0) {
				return 1;
			}
			else if (d < 0) {
				return -1;
			}
		}
		return 0;
	}
	
	public boolean isOneDay() {
		// Compares the text before the first space of each string, so two times on the same date
		// count as one day.
		return startDateTime.split(" ")[0].equals(endDateTime.split(" ")[0]);
	}

	public String getInfo() {
		return info;
	}
	
	public String getUnionInfo() {
		return unionInfo;
	}
	
	public String getStartDateTime() {
		return startDateTime;
	}
	
	public String getEndDateTime() {
		return endDateTime;
	}

	/**
	 * month uses Calendar's zero-based numbering, where 0 is January. The time of day already
	 * stored in startDateTime is kept.
	 */
	public void updateStartDateTime(int year, int month, int day) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(startDateTime));
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		startDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		
		// The strings are compared lexically. When the new start is after the end, the end is
		// moved to match, so the period never runs backwards.
		if (startDateTime.compareTo(endDateTime) > 0) {
			endDateTime = startDateTime;
		}
		
	}
	
	public void updateEndDateTime(int year, int month, int day) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(endDateTime));
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		endDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		
	}
	
	/**
	 * Only hour and minute change. The date and the seconds parsed from the stored value are kept.
	 */
	public void updateStartDateTime(int hour, int minute) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(startDateTime));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		startDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		
	}
	
	public void updateEndDateTime(int hour, int minute) {

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(DateUtil.toUnixTimestamp(endDateTime));
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		endDateTime = DateUtil.toNavajoDate(c.getTimeInMillis()) + ".00";
		
	}
	
	public void setInfo(String info) {
		this.info = info;
	}
	
	public void addToMessage(NavajoFactory factory, Navajo n, Message m) {
		
		// Writes start, end and info as outgoing properties, and unionInfo is not sent.
		m.addProperty(factory.createProperty(n, "StartDateTime", "date", startDateTime, 10, "", "out"));
		m.addProperty(factory.createProperty(n, "EndDateTime", "date", endDateTime, 10, "", "out"));
		m.addProperty(factory.createProperty(n, "Info", "string", info, 10, "", "out"));

	}

}
