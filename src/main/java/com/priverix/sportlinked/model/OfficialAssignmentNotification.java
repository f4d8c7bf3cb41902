/*
 * Subclass for OFFICIAL_ASSIGNMENT notifications that also reads match details from the message's
 * Attributes submessage.
 */
package com.priverix.sportlinked.model;

import com.priverix.navajo.document.Message;

public class OfficialAssignmentNotification extends Notification implements PrimaryNotification {

  private boolean assignment;
  private String calendarDate;
  private String homeTeamName;
  private String awayTeamName;
  private int matchId;

  /**
   * IsAssignment is true only for the text "true"; Integer.parseInt throws on a non-numeric
   * MatchId, which aborts construction and so also aborts Notification.from.
   */
  public OfficialAssignmentNotification(Message msg) {
    super(msg);

    assignment = Boolean.parseBoolean(msg.getProperty("Attributes/IsAssignment").getValue());
    calendarDate = msg.getProperty("Attributes/CalendarDate").getValue();
    homeTeamName = msg.getProperty("Attributes/HomeTeam").getValue();
    awayTeamName = msg.getProperty("Attributes/AwayTeam").getValue();
    matchId = Integer.parseInt(msg.getProperty("Attributes/MatchId").getValue());
  }

  public boolean isAssignment() {
    return assignment;
  }

  public String getCalendarDate() {
    return calendarDate;
  }

  public String getHomeTeamName() {
    return homeTeamName;
  }

  public String getAwayTeamName() {
    return awayTeamName;
  }

  public int getMatchId() {
    return matchId;
  }

}
