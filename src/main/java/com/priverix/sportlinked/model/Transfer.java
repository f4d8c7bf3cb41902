/*
 * Holds one transfer read from a message: status ids for the union, source and target sides, dates
 * and remarks as raw strings, and the source and target clubs. The clubs are built from the From/
 * and To/ sub-properties under the caller's union id. The getters return the stored values
 * unchanged.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

import java.io.Serializable;

public class Transfer implements Serializable {

	private String unionStatusId, fromStatusId, toStatusId;
	private String createDate, startDate, sportDescription, fromRemarks, toRemarks,
			unionRemarks, dispensations, sticky;
	/**
	 * Each club is built only from an id, a name and a city.
	 */
	private Club fromClub, toClub;
	
	public Transfer(HasUnionId caller, Message message) {
		unionStatusId = message.getProperty("unionstatusid").getValue();
		fromStatusId = message.getProperty("fromstatusid").getValue();
		toStatusId = message.getProperty("tostatusid").getValue();
		createDate = message.getProperty("createdate").getValue();
		startDate = message.getProperty("startdate").getValue();
		// The four reads of remarks and dispensations are optional: any exception leaves the field
		// null, whereas an exception from any other read here leaves the constructor.
		try {fromRemarks = message.getProperty("fromremarks").getValue();} catch(Exception e) {}
		try {toRemarks = message.getProperty("toremarks").getValue();} catch(Exception e) {}
		try {unionRemarks = message.getProperty("unionremarks").getValue();} catch(Exception e) {}
		try {dispensations = message.getProperty("Dispensations").getValue();} catch(Exception e) {}
		sportDescription = message.getProperty("SportDescription").getValue();
		sticky = message.getProperty("sticky").getValue();
		
		fromClub = new Club(
				caller.getUnionId(), 
				message.getProperty("From/ClubId").getValue(), 
				message.getProperty("From/ClubName").getValue(), 
				message.getProperty("From/City").getValue());
		toClub = new Club(
				caller.getUnionId(), 
				message.getProperty("To/ClubId").getValue(), 
				message.getProperty("To/ClubName").getValue(), 
				message.getProperty("To/City").getValue());
	}

	public String getSportDescription() {
		return sportDescription;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getSticky() {
		return sticky;
	}

	public Club getFrom() {
		return fromClub;
	}

	public Club getTo() {
		return toClub;
	}

	public String getFromStatusId() {
		return fromStatusId;
	}

	public String getToStatusId() {
		return toStatusId;
	}

	public String getUnionStatusId() {
		return unionStatusId;
	}

	public String getFromRemarks() {
		return fromRemarks;
	}

	public String getToRemarks() {
		return toRemarks;
	}

	public String getUnionRemarks() {
		return unionRemarks;
	}

	public String getDispensations() {
		return dispensations;
	}

}
