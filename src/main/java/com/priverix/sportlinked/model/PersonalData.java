/*
 * Holds one person's profile (names, address, contact details, birth date, gender, privacy level
 * and mailing opt-ins). loadFromNavajo reads it from a Navajo document, and toMessage writes it
 * back as a "Person" message. Between those two calls, the setters let callers edit the values
 * that toMessage sends. The relation type read at load decides the account checks, and a guest
 * account also sends its name, birth date and gender. toMessage reads the country property that
 * only loadFromNavajo sets, so an object must be loaded before it is serialized.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class PersonalData implements Cacheable, Serializable {
    private String personId;
    private String email;
    private String mobile;
    private String phone;
    private String privacyLevel;
    private String birthDate;
    private String gender;
    private String streetName;
    private String addressNumber;
    private String addressNumberAppendix;
    private String city;
    private String zipcode;
    /**
     * Kept as the whole Property rather than a string, because toMessage sends the value of its
     * selected option; it must be set before toMessage runs.
     */
    private Property country;
    /**
     * Both opt-in flags are read and sent only when Util.isVoetbalnlApp() returns true; otherwise
     * they keep their last value, false by default.
     */
    private boolean soccerPartnerMailing;
    private boolean optInSoccerNewsletter;
    private String firstName;
    private String infix;
    private String initials;
    private String lastName;

    /**
     * Holds the raw relation type from the server, which the three account checks compare against
     * fixed strings; a null value makes all three checks false.
     */
    private String relationType;

    private PersonPhotoSettings personPhotoSettings;

    /**
     * Starts true but is overwritten on any load that reaches that step; Boolean.parseBoolean
     * turns any value other than "true" (in any case), including null, into false.
     */
    private boolean memberChangeAllowed = true;
	/**
	 * Stays false unless the loaded document has a PrivacyLevelOwnerSet property; toMessage does
	 * not read this field.
	 */
	private boolean privacyLevelOwnerSet = false;

    public boolean isUnionAccount() {
        return "KERNELMEMBER".equals(relationType);
    }

    public boolean isClubOnlyAccount() {
        return "CLUBMEMBER".equals(relationType) || "CLUBRELATION".equals(relationType);
    }

    public boolean isGuestAccount() {
        return "GUEST".equals(relationType);
    }

    public boolean getMemberChangeAllowed() {
        return memberChangeAllowed;
    }

    /**
     * @return the email
     */
    public String getEmail() {
        return email;
    }

    /**
	 * @param email the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
     * @return the mobile
     */
    public String getMobile() {
        return mobile;
    }

	/**
	 * @param mobile the mobile to set
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
     * @return the phone
     */
    public String getPhone() {
        return phone;
    }

	/**
	 * @param phone the phone to set
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
     * @return the birthDate
     */
    public String getBirthDate() {
        return birthDate;
    }

    public String getPersonId() {
        return personId;
    }

    /**
     * @param day the day of birth
     * @param month the month of birth
     * @param year the year of birth
     */
    public void setBirthDate(String day, String month, String year) {
        // Left-pads each part with zeros. For example, day "5", month "3" and year "98" give
        // "0098-03-05 00:00:00.000". Parts that are already long enough are kept as given, and a
        // null part throws a NullPointerException.
        while (year.length() < 4) {
            year = "0" + year;
        }
        while (month.length() < 2) {
            month = "0" + month;
        }
        while (day.length() < 2) {
            day = "0" + day;
        }

        // The time part is always midnight, so only the date carries information.
        this.birthDate = year + "-" + month + "-" + day + " 00:00:00.000";
    }

    /**
     * @return the gender
     */
    public String getGender() {
        return gender;
    }

	/**
	 * @param gender the gender to set
	 */
	public void setGender(String gender) {
		this.gender = gender;
	}

    /**
     * @return the city
     */
    public String getCity() {
        return city;
    }

	/**
	 * @param city the city to set
	 */
	public void setCity(String city) {
		this.city = city;
	}

	/**
     * @return the country
     */
    public Property getCountry() {
        return country;
    }

    /**
	 * @return the firstname
	 */
	public String getFirstName() {
		return firstName;
	}

	/**
	 * @return the addressNumber
	 */
	public String getAddressNumber() {
		return addressNumber;
	}

	/**
	 * @param addressNumber the addressNumber to set
	 */
	public void setAddressNumber(String addressNumber) {
		this.addressNumber = addressNumber;
	}


	/**
	 * @return the infix
	 */
	public String getInfix() {
		return infix;
	}

	/**
	 * @return the initials
	 */
	public String getInitials() {
		return initials;
	}

	/**
	 * @return the lastname
	 */
	public String getLastName() {
		return lastName;
	}

	/**
	 * @return the addressNumberAppendix
	 */
	public String getAddressNumberAppendix() {
		return addressNumberAppendix;
	}

	/**
	 * @param addressNumberAppendix the addressNumberAppendix to set
	 */
	public void setAddressNumberAppendix(String addressNumberAppendix) {
		this.addressNumberAppendix = addressNumberAppendix;
	}

    /**
     * @return the privacyLevel of this person
     */
    public String getPrivacyLevel() {
        return privacyLevel;
    }

    /**
     * Setter for the privacyLevel property.
     * @param privacyLevel the new value for the privacyLevel property of this person.
     */
    public void setPrivacyLevel(String privacyLevel) {
        this.privacyLevel = privacyLevel;
    }

    public boolean getPrivacyLevelOwnerSet() {
        return privacyLevelOwnerSet;
    }
    
    public void setPrivacyLevelOwnerSet(boolean privacyLevelOwnerSet) {
        this.privacyLevelOwnerSet = privacyLevelOwnerSet;
    }

    /**
     * @return the streetName
     */
    public String getStreetName() {
        return streetName;
    }

	/**
	 * @param streetName the streetName to set
	 */
	public void setStreetName(String streetName) {
		this.streetName = streetName;
	}

    /**
     * @return the zipcode
     */
    public String getZipcode() {
        return zipcode;
    }

	/**
	 * @param zipcode the zipcode to set
	 */
	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public boolean isSoccerPartnerMailing() {
		return soccerPartnerMailing;
	}

	public void setSoccerPartnerMailing(boolean soccerPartnerMailing) {
		this.soccerPartnerMailing = soccerPartnerMailing;
	}

	public boolean isOptInSoccerNewsletter() {
		return optInSoccerNewsletter;
	}

	public void setOptInSoccerNewsletter(boolean optInSoccerNewsletter) {
		this.optInSoccerNewsletter = optInSoccerNewsletter;
	}

	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @param infix the infix to set
	 */
	public void setInfix(String infix) {
		this.infix = infix;
	}

	/**
	 * @param initials the initials to set
	 */
	public void setInitials(String initials) {
		this.initials = initials;
	}

    public PersonPhotoSettings getPersonPhotoSettings() {
        return personPhotoSettings;
    }

    /**
     * Reads each field from a fixed path in the document, in the order shown. The whole body sits
     * in one try, so if a lookup returns null, getValue() throws: fields read before that point
     * are already replaced, and every later field keeps its previous value. The owner, context and
     * fromCache arguments are not used.
     */
    @Override
    public void loadFromNavajo(Navajo navajo, DataOwner owner, Context context,
                               boolean fromCache) {
        try {
            // PersonId is optional: when it is absent the id stays as it was instead of aborting
            // the load.
            if (navajo.getProperty("Person/PersonId") != null) {
                personId = navajo.getProperty("Person/PersonId").getValue();
            }

            memberChangeAllowed = Boolean.parseBoolean(navajo.getProperty("Person/MemberChangeAllowed").getValue());

            relationType = navajo.getProperty("Person/RelationType").getValue();

            // The Property object itself is kept, not its value, so toMessage can later read its
            // selected option.
            country = navajo.getProperty("Person/Address/CountryCode");
            email = navajo.getProperty("Person/Communication/Email").getValue();
            privacyLevel = navajo.getProperty("Person/PrivacyLevel").getValue();

            // Optional like PersonId; without it, the owner-set flag keeps its current value.
            Property privacyLevelOwnerSetProperty = navajo.getProperty("Person/PrivacyLevelOwnerSet");
            if(privacyLevelOwnerSetProperty != null) {
            	privacyLevelOwnerSet = Boolean.parseBoolean(privacyLevelOwnerSetProperty.getValue());
            }

            // The opt-in paths have their own try, so a missing opt-in aborts only this block and
            // loading goes on with the names. If the newsletter lookup fails, partner mailing is
            // also left unchanged.
            if (Util.isVoetbalnlApp()) {
				try {
					optInSoccerNewsletter = Boolean.parseBoolean(navajo.getProperty("Person/OptIn/SoccerNewsletter").getValue());
					soccerPartnerMailing = Boolean.parseBoolean(navajo.getProperty("Person/OptIn/SoccerPartnerMailing").getValue());
				} catch (Exception e) {
					// missing opt-in properties are ignored
				}
			}
            firstName = navajo.getProperty("Person/FirstName").getValue();
            lastName = navajo.getProperty("Person/LastName").getValue();
            infix = navajo.getProperty("Person/Infix").getValue();
            initials = navajo.getProperty("Person/Initials").getValue();
            streetName = navajo.getProperty("Person/Address/StreetName").getValue();
            addressNumber = navajo.getProperty("Person/Address/AddressNumber").getValue();
            addressNumberAppendix = navajo.getProperty("Person/Address/AddressNumberAppendix").getValue();
            city = navajo.getProperty("Person/Address/City").getValue();
            zipcode = navajo.getProperty("Person/Address/ZipCode").getValue();
            gender = navajo.getProperty("Person/Gender").getValue();
            mobile = navajo.getProperty("Person/Communication/Mobile").getValue();
            phone = navajo.getProperty("Person/Communication/Telephone").getValue();
            birthDate = navajo.getProperty("Person/DateOfBirth").getValue();

            // Photo settings are built only when the message exists; otherwise any earlier
            // settings object is kept.
            if (navajo.getMessage("Person/PersonPhotoSettings") != null) {
                personPhotoSettings = new PersonPhotoSettings(navajo.getMessage("Person/PersonPhotoSettings"));
            }

        } catch (Exception e) {
            // Load failures are swallowed in every build. The stack trace is printed only when
            // Config.DTAP is not PRODUCTION, so in production a partial load is silent.
            if (Config.DTAP != Config.Dtap.PRODUCTION) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Composes a Navajo Message holding the person data.
     * @param navajoFactory the navajo factory in the current action
     * @param outputNavajo the navajo in the current action
     * @return the Message representing the person
     */
    public Message toMessage(NavajoFactory navajoFactory, Navajo outputNavajo) {
		// Builds a Person message with Address and Communication submessages, plus OptIn under the
		// same app check used when loading. All values come from the current fields, so earlier
		// setter calls are reflected.
		Message msg = navajoFactory.createMessage(outputNavajo, "Person");

        // Only guest accounts send name, infix, initials, birth date and gender; for other
        // accounts these fields are left out of the message.
        if(isGuestAccount()) {
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "FirstName", "string", this.firstName, 10, "", "out"));
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "LastName", "string", this.lastName, 10, "", "out"));
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "Infix", "string", this.infix, 10, "", "out"));
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "Initials", "string", this.initials, 10, "", "out"));
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "DateOfBirth", "date", this.birthDate, 10, "", "out"));
			msg.addProperty(navajoFactory.createProperty(outputNavajo, "Gender", "string", this.gender, 10, "", "out"));
		}

		msg.addProperty(navajoFactory.createProperty(outputNavajo, "PrivacyLevel", "string", this.privacyLevel, 10, "", "out"));
		// This flag is sent as the literal "true", not taken from privacyLevelOwnerSet.
		msg.addProperty(navajoFactory.createProperty(outputNavajo, "PrivacyLevelOwnerSet", "boolean", "true", 10, "", "out"));

		Message msgAddress = navajoFactory.createMessage(outputNavajo, "Address");
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "StreetName", "string", this.streetName, 10, "", "out"));
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "AddressNumber", "string", this.addressNumber, 10, "", "out"));
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "AddressNumberAppendix", "string", this.addressNumberAppendix, 10, "", "out"));
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "ZipCode", "string", this.zipcode, 10, "", "out"));
		// Throws a NullPointerException if country was never loaded; the value sent is the
		// selected option of the loaded property.
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "CountryCode", "string", country.getSelected().getValue(), 10, "", "out"));
		msgAddress.addProperty(navajoFactory.createProperty(outputNavajo, "City", "string", this.city, 10, "", "out"));
		msg.addMessage(msgAddress);

		Message msgCommunication = navajoFactory.createMessage(outputNavajo, "Communication");
		msgCommunication.addProperty(navajoFactory.createProperty(outputNavajo, "Email", "string", this.email, 10, "", "out"));
		msgCommunication.addProperty(navajoFactory.createProperty(outputNavajo, "Mobile", "string", this.mobile, 10, "", "out"));
		msgCommunication.addProperty(navajoFactory.createProperty(outputNavajo, "Telephone", "string", this.phone, 10, "", "out"));
		msg.addMessage(msgCommunication);

		// The booleans are sent as "true" or "false" text through String.valueOf.
		if (Util.isVoetbalnlApp()) {
			Message msgOptins = navajoFactory.createMessage(outputNavajo, "OptIn");
			msgOptins.addProperty(navajoFactory.createProperty(outputNavajo, "SoccerNewsletter", "boolean", String.valueOf(this.optInSoccerNewsletter), 10, "", "out"));
			msgOptins.addProperty(navajoFactory.createProperty(outputNavajo, "SoccerPartnerMailing", "boolean", String.valueOf(this.soccerPartnerMailing), 10, "", "out"));
			msg.addMessage(msgOptins);
		}

		return msg;
    }
}
