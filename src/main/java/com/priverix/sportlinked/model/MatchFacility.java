/*
 * Venue details for a match, read from the Facility properties of a Navajo response and formatted
 * as a location line and a three-line address. Every field starts as "", so a failed load leaves
 * empty text rather than null, unless the server itself sends null.
 */
package com.priverix.sportlinked.model;

import android.content.Context;

import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class MatchFacility implements Cacheable, Serializable {

    private String facilityName = "";
    private String facilityCity = "";
    private String facilityAddress = "";
    private String facilityZipCode = "";
    private String facilityPhoneNumber = "";
    private String subFacilityName = "";

    public String getFacilityName () {
        return facilityName;
    }

    public String getFacilityCity () {
        return facilityCity;
    }

    public String getFacilityAddress () {
        return facilityAddress;
    }

    public String getFacilityZipCode () {
        return facilityZipCode;
    }

    public String getFacilityPhoneNumber () {
        return facilityPhoneNumber;
    }

    public String getSubFacilityName () {
        return subFacilityName;
    }

    public String getLocation()
    {
        String location = "";

        // Uses the facility name, plus ", " and the sub-facility when that is non-empty, and falls
        // back to the city only when the name is null. For example, "Sportpark" and "Field 2" give
        // "Sportpark, Field 2".
        if (getFacilityName() != null)
        {
            location = getFacilityName();
            if (getSubFacilityName() != null && !getSubFacilityName().isEmpty())
                location += ", " + getSubFacilityName();
        }
        else if (getFacilityCity() != null)
        {
            location = getFacilityCity();
        }
        return location;
    }

    public String getAddress()
    {
        // The lines are location, then street address, then zip code and city.
        return getLocation() + "\n" + getFacilityAddress() + "\n" + getFacilityZipCode() + " " + getFacilityCity();
    }

    @Override
    public void loadFromNavajo (Navajo navajo, DataOwner owner, Context context, boolean showCommunicationErrors) {
        // One try covers all reads, so the first missing property stops the rest. Fields already
        // read keep their new values and the others keep their old ones.
        try {
            // The appendix is added without a space. For example, "Main Street", "12" and "a" give
            // "Main Street 12a".
            facilityAddress = navajo.getProperty("Facility/Address/StreetName").getValue() + " " + navajo.getProperty("Facility/Address/AddressNumber").getValue();
            if (!Util.isEmpty(navajo.getProperty("Facility/Address/AddressNumberAppendix").getValue()))
                facilityAddress += navajo.getProperty("Facility/Address/AddressNumberAppendix").getValue();
            facilityCity = navajo.getProperty("Facility/Address/City").getValue();
            facilityName = navajo.getProperty("Facility/Name").getValue();
            // The sub-facility is optional and is checked for null, so its absence does not abort
            // the remaining reads.
            Property subFacilityNameProperty = navajo.getProperty("Facility/SubFacility/Name");
            if (subFacilityNameProperty != null)
                subFacilityName = subFacilityNameProperty.getValue();
            facilityPhoneNumber = navajo.getProperty("Facility/Communication/Telephone").getValue();
            facilityZipCode = navajo.getProperty("Facility/Address/ZipCode").getValue();
        } catch (Exception e) {
            // Errors are printed only outside production and are otherwise swallowed.
            if (Config.DTAP != Config.Dtap.PRODUCTION)
                e.printStackTrace();
        }
    }

}
