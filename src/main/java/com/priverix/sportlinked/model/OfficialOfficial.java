/*
 * Extends an official with an optional visited official. The visited official is a Person built
 * from the Visited sub-message, and it stays null when that sub-message is absent.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class OfficialOfficial extends Official {

	private Person visitedOfficial;
	
	public OfficialOfficial(String unionId, Message m) {
		
		super(unionId, m);
		
		Message visited = m.getMessage("Visited");
		if (visited != null) {
			// No age class is available here, so it is passed as null.
			visitedOfficial = new Person(unionId,
					visited.getProperty("PersonId").getValue(),
					readGenderFromMessage(visited),
					visited.getProperty("Initials").getValue(),
					visited.getProperty("FirstName").getValue(),
					visited.getProperty("Infix").getValue(),
					visited.getProperty("LastName").getValue(),
					null);
		}
		
	}
	
	public Person getVisitedOfficial() {
		return visitedOfficial;
	}

}
