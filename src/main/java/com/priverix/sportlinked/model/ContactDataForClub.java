package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.DateUtil;

import java.io.Serializable;

public class ContactDataForClub implements Cacheable, Serializable {
    // Social
    private String email;
    private String website;
    // Contact
    private String phoneNumber;
    private String founded;
    // Facility
    private String facilityName;
    private String facilityCity;
    private String facilityAddress;
    private String facilityZipCode;
    private String facilityPhoneNumber;

    public ContactDataForClub() {
        super();
    }

    /**
     * @param n           The Navajo.
     * @param parameters  Not used here
     * @param ctx        Context
     * @param saveToCache Not used here
     */
    @Override
    public void loadFromNavajo(Navajo n, DataOwner parameters, Context ctx, boolean saveToCache) {
        // ContactData and these four properties are required; any missing one throws out of the
        // method.
        Message contactData = n.getMessage("ContactData");
        email = contactData.getProperty("Email").getValue();
        website = contactData.getProperty("Website").getValue();
        phoneNumber = contactData.getProperty("PhoneNumber").getValue();
        founded = contactData.getProperty("Founded").getValue();

        // Facility fields are optional. The first missing one stops the block, leaving it and the
        // later ones null while the earlier ones keep their values.
        try {
            facilityName = contactData.getProperty("FacilityName").getValue();
            facilityCity = contactData.getProperty("FacilityCity").getValue();
            facilityAddress = contactData.getProperty("FacilityAddress").getValue();
            facilityZipCode = contactData.getProperty("FacilityZipCode").getValue();
            facilityPhoneNumber = contactData.getProperty("FacilityPhoneNumber").getValue();
        } catch (Exception e) {
        	if (Config.DTAP!=Config.Dtap.PRODUCTION) {
        		e.printStackTrace();
        	}
        }
    }

    /**
     * Prefers the facility name, then the city, else an empty string.
     */
    protected String getLocation() {
        String location = "";
        if (facilityName != null) {
            location = facilityName;
        } else if(facilityCity!=null){
        	location = facilityCity;
        }
        return location;
    }

    /**
     * Compiles a string with the address field: location, street address,
     * and zip code with city, each on its own line.
     * 
     * @return string
     */
    public String getAddress() {
        // Missing parts are left empty, and the city is not repeated when it already serves as the
        // location. Always three lines, the third never empty (it keeps the space), because
        // BaseLocationFragment.updateUI reads split("\n")[2].
        String address = facilityAddress != null ? facilityAddress : "";
        String zipCode = facilityZipCode != null ? facilityZipCode : "";
        String city = facilityCity != null && facilityName != null ? facilityCity : "";
        return getLocation() + "\n" + address + "\n" + zipCode + " " + city;
    }

    public String getFacilityPhoneNumber() {
        return facilityPhoneNumber;
    }

    public String getFacilityAddress() {
        return facilityAddress;
    }

    public String getFacilityName() {
        return facilityName;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getFacilityCity() {
        return facilityCity;
    }

    public String getFacilityZipCode() {
        return facilityZipCode;
    }

    public String getFounded() {
        // Reformats the stored yyyy-MM-dd value as day, short month name and four-digit year.
        return DateUtil.convertString(founded, "yyyy-MM-dd", "d MMM yyyy");
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
