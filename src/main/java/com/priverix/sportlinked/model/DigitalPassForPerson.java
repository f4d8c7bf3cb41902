/*
 * Holds a person's digital pass as read from the DigitalPass message of a Navajo response: the
 * person's identity, birth date, pass label and trainer licenses. loadFromNavajo fills every
 * field. The name properties are required, while the optional values fall back to defaults and
 * license parsing stops quietly at the first failure.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DigitalPassForPerson implements  Cacheable, Serializable{
	private Person person;
	private List<TrainerLicense> trainerLicenses = new ArrayList<>();
	private String birthDate;
	private String digitalPassLabel;

	public DigitalPassForPerson() {}

	public Person getPerson() {
		return person;
	}

	public String getBirthDate() {
		return birthDate;
	}

	public String getDigitalPassLabel() {
		return digitalPassLabel;
	}

	@Override
	public void loadFromNavajo(Navajo navajo, DataOwner own, Context context, boolean refresh) {
		// The owner is the Person whose pass this is, or these casts throw ClassCastException. These
		// name properties are not guarded, so a failure here aborts the whole load.
		person = new Person(( (HasUnionId) own).getUnionId() , ((Person) own).getPersonId(), Person.readGenderFromMessage(navajo.getMessage("DigitalPass")),
				navajo.getProperty("DigitalPass/Initials").getValue(), navajo.getProperty("DigitalPass/FirstName").getValue(), navajo.getProperty("DigitalPass/Infix").getValue(), navajo.getProperty("DigitalPass/LastName").getValue(), navajo.getProperty("DigitalPass/AgeClass").getValue());

		// A missing or unreadable birth date becomes an empty string rather than failing the load.
		try {
			birthDate = navajo.getProperty("DigitalPass/DateOfBirth").getValue();
		} catch(Exception e ) {
			birthDate = "";
		}

		try {
			// Without a readable label the pass shows a dash.
			digitalPassLabel = navajo.getProperty("DigitalPass/DigitalPassLabel").getValue();
		} catch(Exception e ) {
			digitalPassLabel = "-";
		}

		try {
			// Licenses parsed before a failing element stay in the list, and the stack trace
			// prints only outside production. The list is never cleared, so a repeated load
			// appends to it.
			for( Message licenseMessage : navajo.getMessage("DigitalPass/TrainerLicense").getElements()) {
				trainerLicenses.add(new TrainerLicense(licenseMessage));
			}
		} catch(Exception e ) {
			if(Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}

	public List<TrainerLicense> getTrainerLicenses() {
		return trainerLicenses;
	}

}
