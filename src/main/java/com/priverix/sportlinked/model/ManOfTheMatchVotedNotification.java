/*
 * A man-of-the-match notification that also carries the full name of the person voted for.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class ManOfTheMatchVotedNotification extends ManOfTheMatchBaseNotification {
	private String personName;

	public ManOfTheMatchVotedNotification(Message message) {
		super(message);
		
		personName = message.getProperty("Attributes/FullNameOfVotedPerson").getValue();
	}
	
	public String getPersonName() {
		return personName;
	}

}
