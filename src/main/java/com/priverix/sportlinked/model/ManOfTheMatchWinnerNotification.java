/*
 * A man-of-the-match notification that carries the winners listed under Attributes/Winners, each
 * built as a person with this notification's union id.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

import java.util.ArrayList;
import java.util.List;

public class ManOfTheMatchWinnerNotification extends ManOfTheMatchBaseNotification {

	private ArrayList<Person> winners = new ArrayList<Person>();
	
	public ManOfTheMatchWinnerNotification(Message message) {
		super(message);
		
		Message messageWinners = message.getMessage("Attributes/Winners");
		for (Message messageWinner : messageWinners.getElements()) {
			// Gender comes from Person.readGenderFromMessage, and the last person argument is left
			// null.
			winners.add(new Person(getUnionId(), messageWinner.getProperty("PersonId").getValue(), Person.readGenderFromMessage(messageWinner), messageWinner.getProperty("Initials").getValue(), messageWinner.getProperty("FirstName").getValue(), messageWinner.getProperty("Infix").getValue(), messageWinner.getProperty("LastName").getValue(), null));
		}
	}
	
	public List<Person> getWinners() {
		return winners;
	}

}
