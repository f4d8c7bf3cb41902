/*
 * Models a match official as a Person, parsed from a Message with many optional fields and written
 * back as Navajo messages. The constructor reads the name through the Person constructor, then
 * guards each optional property with a null check or try/catch. On failure a field keeps its
 * default: -1 ids, false flags, an empty search list. toElement marks the message Modify or Insert
 * depending on whether a mongoId is known. toInsertElement builds a NewMatchOfficial at a given
 * position, and toDeleteElement carries only id, status and match id.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.dwf.DWFManager;

public class Official extends Person {

  /**
   * Fixed Java serialization id; serialized instances stay readable only while it is unchanged.
   */
  private static final long serialVersionUID = -509365318242047092L;

  private String officialCode;
  protected String officialTypeDescription;
  /**
   * -1 means no official id; isUnionOfficial treats any value of 0 or above as a union official.
   */
  private int officialId = -1;
  private int teamId = -1;
  private String mongoId;
  private String status;

  private boolean required;
  private boolean searchInClub;
  private boolean searchInUnion;
  /**
   * Starts as an empty string rather than null, so getClubSearchList returns "" when the message
   * has no ClubSearchList.
   */
  private String clubSearchList = "";

  private int officialPosition;
  private boolean awayResponsibility = false;

  /**
   * m must be non-null, because the Person constructor call reads its name properties before any
   * check in this body.
   */
  public Official(String unionId, Message m) {
    super(unionId, null, readGenderFromMessage(m), m.getProperty("Initials").getValue(), m.getProperty("FirstName").getValue(), m
        .getProperty("Infix").getValue(), m.getProperty("LastName").getValue(), null);

    if (m != null) {
      if (m.getProperty("PersonId") != null) {
        personId = m.getProperty("PersonId").getValue();
      }

      // Code and Description are read first as fallbacks. The try block below overwrites them when
      // OfficialCode and OfficialTypeDescription are present.
      if (m.getProperty("Code") != null) {
        officialCode = m.getProperty("Code").getValue();
      }
      if (m.getProperty("Description") != null) {
        officialTypeDescription = m.getProperty("Description").getValue();
      }

      // One exception ends the whole block. For example, a missing __id leaves mongoId null and
      // officialPosition 0, while officialCode and officialTypeDescription have already been
      // overwritten.
      try {
        officialCode = m.getProperty("OfficialCode").getValue();
        officialTypeDescription = m.getProperty("OfficialTypeDescription").getValue();
        mongoId = m.getProperty("__id").getValue();
        officialPosition = Integer.parseInt(m.getProperty("OfficialPosition").getValue());
      } catch (Exception e) {
      }

      // A non-numeric OfficialId resets the id to -1, marking a non-union official.
      if (m.getProperty("OfficialId") != null) {
        try {
          officialId = Integer.parseInt(m.getProperty("OfficialId").getValue());
        } catch (Exception e) {
          officialId = -1;
        }
      }

      // When TeamId cannot be parsed, a non-union official (officialId -1) takes the home team id
      // from DWFManager, and a union official gets -1. For example, a message with neither TeamId
      // nor OfficialId yields the home team's id.
      try {
        teamId = Integer.parseInt(m.getProperty("TeamId").getValue());
      } catch (Exception e) {
        teamId = officialId == -1 ? DWFManager.getHomeTeam().getTeamId() : -1;
      }

      // Boolean.parseBoolean gives false for anything but "true" in any case, so the flag stays
      // false unless the property says true.
      if (m.getProperty("ClubOfficialAllowedForSearch") != null) {
        try {
          searchInClub = Boolean.parseBoolean(m.getProperty("ClubOfficialAllowedForSearch").getValue());
        } catch (Exception e) {

        }
      }

      if (m.getProperty("UnionOfficialAllowedForSearch") != null) {
        try {
          searchInUnion = Boolean.parseBoolean(m.getProperty("UnionOfficialAllowedForSearch").getValue());
        } catch (Exception e) {

        }
      }

      if (m.getProperty("Required") != null) {
        try {
          required = Boolean.parseBoolean(m.getProperty("Required").getValue());
        } catch (Exception e) {

        }
      }

      if (m.getProperty("ClubSearchList") != null) {
        try {
          clubSearchList = m.getProperty("ClubSearchList").getValue();
        } catch (Exception e) {

        }
      }

      if (m.getProperty("AwayResponsibility") != null) {
        try {
          awayResponsibility = Boolean.parseBoolean(m.getProperty("AwayResponsibility").getValue());
        } catch (Exception e) {
        }
      }

      // Status always starts as SCHEDULED, whatever the message holds.
      status = "SCHEDULED";

    }
  }

  public void setOfficialTypeDescription(String officialTypeDescription) {
    this.officialTypeDescription = officialTypeDescription;
  }

  /**
   * Copies only the type, position, search and required settings. Person data, ids, team, mongoId,
   * status and awayResponsibility stay as they were.
   */
  public void copyBaseDetailsFrom(Official o) {
    this.officialCode = o.officialCode;
    this.officialTypeDescription = o.officialTypeDescription;
    this.officialPosition = o.officialPosition;
    this.searchInClub = o.searchInClub;
    this.searchInUnion = o.searchInUnion;
    this.required = o.required;
    this.clubSearchList = o.clubSearchList;
  }

  @Override
  public boolean equals(Object o) {
    // Two officials are equal when their personId values match; any other object is compared by
    // Person.equals.
    if (o instanceof Official) {
      return personId.equals(((Official) o).personId);
    } else {
      return super.equals(o);
    }
  }

  public int getOfficialId() {
    return officialId;
  }

  public String getMongoId() {
    return mongoId;
  }

  public void setMongoId(String mongoId) {
    this.mongoId = mongoId;
  }

  public int getTeamId() {
    return teamId;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isSearchInUnion() {
    return searchInUnion;
  }

  public boolean isSearchInClub() {
    return searchInClub;
  }

  public String getClubSearchList() {
    return clubSearchList;
  }

  public boolean isAwayResponsibility() {
    return awayResponsibility;
  }

  /**
   * Sends the current status as it stands, so callers set it before building the delete message.
   */
  public Message toDeleteElement(NavajoFactory navajoFactory, Navajo navajo, int matchId) {
    Message officialMsg = navajoFactory.createMessage(navajo, "MatchOfficial");
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "__id", "string", getMongoId(), 64, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "Status", "string", status, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "MatchId", "integer", String.valueOf(matchId), 10, "", "out"));
    return officialMsg;
  }

  public Message toElement(NavajoFactory navajoFactory, Navajo navajo) {
    Message officialMsg = navajoFactory.createMessage(navajo, "MatchOfficial", "array_element");
    // IsHomeTeam is true only when teamId equals the home team id from DWFManager at the moment of
    // the call.
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "IsHomeTeam", "boolean", String.valueOf(teamId == DWFManager
        .getHomeTeam().getTeamId()), 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "FirstAssistent", "boolean", String.valueOf(false), 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "PersonId", "string", personId, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "OfficialName", "string", getFullName(false), 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "Initials", "string", initials, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "FirstName", "string", firstName, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "Infix", "string", infix, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "LastName", "string", lastName, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "AgeClassDescription", "string", ageClass, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "Gender", "string", String.valueOf(getGender()), 10, "", "out"));
    // Ids of 0 or below are sent as an empty string, so the default -1 never reaches the server
    // here.
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "OfficialId", "integer", officialId > 0 ? String.valueOf(officialId) : "", 10, "",
        "out"));
    // Only the part of officialCode before the first ';' is sent, for example "A" from "A;B";
    // officialCode must be non-null.
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "OfficialType", "string", officialCode.split(";")[0], 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "Status", "string", status, 10, "", "out"));
    officialMsg.addProperty(navajoFactory.createProperty(navajo, "TeamId", "integer", teamId > 0 ? String.valueOf(teamId) : "", 10, "", "out"));
    // A known mongoId marks an update of an existing record; without one the record is flagged for
    // insert.
    if (getMongoId() != null) {
      officialMsg.addProperty(navajoFactory.createProperty(navajo, "__id", "string", getMongoId(), 64, "", "out"));
      officialMsg.addProperty(navajoFactory.createProperty(navajo, "Modify", "boolean", String.valueOf(true), 64, "", "out"));
    } else {
      officialMsg.addProperty(navajoFactory.createProperty(navajo, "Insert", "boolean", String.valueOf(true), 64, "", "out"));
    }
    return officialMsg;
  }

  /**
   * The position comes from the argument i, not from officialPosition. OfficialId and TeamId are
   * sent raw, so -1 is sent as "-1". Gender goes under the key Sex, and the name uses
   * getFullName(true) rather than false as in toElement.
   */
  public Message toInsertElement(NavajoFactory navajoFactory, Navajo navajo, int i) {
    Message prop = navajoFactory.createMessage(navajo, "NewMatchOfficial");
    prop.addProperty(navajoFactory.createProperty(navajo, "OfficialId", "integer", String.valueOf(officialId), 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "OfficialType", "string", officialCode.split(";")[0], 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "OfficialPosition", "integer", String.valueOf(i), 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "OfficialName", "string", getFullName(true), 10, "", "out"));

    prop.addProperty(navajoFactory.createProperty(navajo, "Initials", "string", initials, 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "FirstName", "string", firstName, 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "Infix", "string", infix, 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "LastName", "string", lastName, 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "AgeClassDescription", "string", ageClass, 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "Sex", "string", String.valueOf(getGender()), 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "TeamId", "integer", String.valueOf(teamId), 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "Status", "string", "SCHEDULED", 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "FirstAssistent", "boolean", String.valueOf(false), 10, "", "out"));
    prop.addProperty(navajoFactory.createProperty(navajo, "PersonId", "string", personId, 10, "", "out"));
    return prop;
  }

  public boolean isUnionOfficial() {
    // For example, the default -1 gives false and a parsed OfficialId of 0 gives true.
    return officialId >= 0;
  }

  public String getOfficialCode() {
    return officialCode;
  }

  public String getOfficialTypeDescription() {
    return officialTypeDescription;
  }

}
