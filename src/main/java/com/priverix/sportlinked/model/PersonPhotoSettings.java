/*
 * Parses a message into a photo-change window, with begin and end held as timestamps, and a flag
 * saying whether changes are allowed.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;

public class PersonPhotoSettings implements Serializable {

	private long begin;
	private long end;
	private boolean changeAllowed;
	
	public PersonPhotoSettings(Message m) {
		this.begin = DateUtil.toUnixTimestamp(m.getProperty("Begin").getValue());
		this.end = DateUtil.toUnixTimestamp(m.getProperty("End").getValue());
		// Boolean.parseBoolean returns true only for "true" in any letter case, so any other value
		// or null gives false.
		this.changeAllowed = Boolean.parseBoolean(m.getProperty("IsChangeAllowed").getValue());
	}
	
	public long getBegin() {
		return begin;
	}
	
	public long getEnd() {
		return end;
	}
	
	public boolean isChangeAllowed() {
		return changeAllowed;
	}
	
}
