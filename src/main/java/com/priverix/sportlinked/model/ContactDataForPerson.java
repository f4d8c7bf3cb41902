/*
 * Reads a person's identity and contact details from the ContactData message into a Person plus
 * separate email, mobile and phone strings.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;

import java.io.Serializable;

public class ContactDataForPerson implements Cacheable, Serializable {
	private String email;
	private String mobile;
	private String phone;
	private Person person;
	
	public ContactDataForPerson() {
		super();
	}
	public Person getPerson() {
		return person;
	}
	/**
	 * @param n The Navajo.
	 * @param parameters HasUnionId object.
	 * @param ctx Context
	 * @param saveToCache Not used here
	 */
	@Override
	public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
		// The owner must implement HasUnionId; the Person is built from ContactData's name fields,
		// its gender and AgeClass.
		person = new Person(((HasUnionId)parameters).getUnionId(),
				n.getProperty("ContactData/FirstName").getValue(),
				Person.readGenderFromMessage(n.getMessage("ContactData")),
				n.getProperty("ContactData/Initials").getValue(),
				n.getProperty("ContactData/FirstName").getValue(),
				n.getProperty("ContactData/Infix").getValue(),
				n.getProperty("ContactData/LastName").getValue(),
				n.getProperty("ContactData/AgeClass").getValue()
				);
		// The contact strings are taken as given from the EmailData, MobileData and TelephoneData
		// properties, and each of these properties must be present.
		email = n.getProperty("ContactData/EmailData").getValue();
		mobile = n.getProperty("ContactData/MobileData").getValue();
		phone = n.getProperty("ContactData/TelephoneData").getValue();
	}
	public String getEmail() {
		return email;
	}
	public String getMobile() {
		return mobile;
	}
	public String getPhone() {
		return phone;
	}

}
