/*
 * Base model for server notifications. The constructor reads the fields common to every type, and
 * the static from factory maps the Type property to a subclass. handleNotification broadcasts a
 * local intent whose action is the type string. Two notifications are equal when their created
 * string and type match. getTimestamp returns Long.MAX_VALUE for sticky ones, so they compare
 * later than any real timestamp. hide only sets a flag that isHidden reports.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.constants.Config;
import com.priverix.sportlinked.util.DateUtil;
import com.priverix.sportlinked.util.Util;

import java.io.Serializable;

public class Notification implements HasUnionId, HideableHomeItem, Serializable {

  /**
   * These values are compared against the message's Type property in from and become the broadcast
   * action in handleNotification.
   */
  public static final String NOTIFICATION_TYPE_VOLUNTEER_CHANGE = "VOLUNTEER_CHANGE";
  public static final String NOTIFICATION_TYPE_VOLUNTEER_DELETE = "VOLUNTEER_DELETE";
  public static final String NOTIFICATION_TYPE_MATCH_UPDATED = "UPDATEMATCH";
  public static final String NOTIFICATION_TYPE_MATCH_FINALIZED = "FINALIZE";
  public static final String NOTIFICATION_TYPE_MAN_OF_THE_MATCH_REQUEST_TO_VOTE = "MOTM_RTV";
  public static final String NOTIFICATION_TYPE_MAN_OF_THE_MATCH_VOTED = "MOTM_VOTED";
  public static final String NOTIFICATION_TYPE_MAN_OF_THE_MATCH_WINNER = "MOTM_WINNER";
  public static final String NOTIFICATION_TYPE_PRESENCE_TEAM_MANAGER = "PRESENCE_TEAMMANAGER";
  public static final String NOTIFICATION_TYPE_PRESENCE_PERSON = "PRESENCE_PERSON";
  public static final String NOTIFICATION_TYPE_CAR_TEAMANAGER = "CAR_TEAMMANAGER";
  public static final String NOTIFICATION_TYPE_CAR_PERSON = "CAR_PERSON";
  public static final String NOTIFICATION_TYPE_CLUB_MESSAGE = "CLUB";
  public static final String NOTIFICATION_TYPE_UPDATE_APPROVAL = "UPDATEAPPROVAL";
  public static final String NOTIFICATION_TYPE_OFFICIAL_ASSIGNMENT = "OFFICIAL_ASSIGNMENT";
  public static final String NOTIFICATION_TYPE_TRANSFER = "TRANSFER";

  private String from;
  private String created;
  private String expires;
  private String type;
  private String unionId;
  private boolean sticky = false;
  private boolean hidden = false;

  /**
   * Package-private, so subclasses build the common fields through super(msg).
   */
  Notification(Message msg) {
    type = msg.getProperty("Type").getValue();
    from = msg.getProperty("From").getValue();
    created = msg.getProperty("Created").getValue();
    expires = msg.getProperty("Expires").getValue();
    unionId = msg.getProperty("UnionId").getValue();

    // Any exception while reading Sticky leaves it false. Boolean.parseBoolean itself returns
    // false instead of throwing for null or any text other than a case-insensitive "true".
    try {
      sticky = Boolean.parseBoolean(msg.getProperty("Sticky").getValue());
    } catch (Exception e) {
    }
  }

  /**
   * Checks the types in a fixed order and the first match wins. Both a null type and an unmatched
   * type end in null, so callers must handle null.
   */
  public static Notification from(Message msg) {
    String type = msg.getProperty("Type").getValue();
    if (null != type) {
      // The three man-of-the-match types map to subclasses only when Util.isVoetbalnlApp() is
      // true; otherwise they fall through to null.
      if (Notification.NOTIFICATION_TYPE_MAN_OF_THE_MATCH_REQUEST_TO_VOTE.equals(type) && Util.isVoetbalnlApp()) {
        return new ManOfTheMatchRequestToVoteNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_MAN_OF_THE_MATCH_VOTED.equals(type) && Util.isVoetbalnlApp()) {
        return new ManOfTheMatchVotedNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_MAN_OF_THE_MATCH_WINNER.equals(type) && Util.isVoetbalnlApp()) {
        return new ManOfTheMatchWinnerNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_MATCH_FINALIZED.equals(type)) {
        return new FinalizeMatchNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_PRESENCE_TEAM_MANAGER.equals(type)) {
        return new PresenceTeamManagerNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_PRESENCE_PERSON.equals(type)) {
        return new PresencePersonNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_CAR_TEAMANAGER.equals(type)) {
        return new CarTeamManagerNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_CAR_PERSON.equals(type)) {
        return new CarPersonNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_MATCH_UPDATED.equals(type)) {
        return new MatchChangeNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_VOLUNTEER_DELETE.equals(type)) {
        return new VolunteerDeleteNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_VOLUNTEER_CHANGE.equals(type)) {
        return new VolunteerChangeNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_CLUB_MESSAGE.equals(type)) {
        return new ClubNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_OFFICIAL_ASSIGNMENT.equals(type)) {
        return new OfficialAssignmentNotification(msg);
      }
      if (Notification.NOTIFICATION_TYPE_TRANSFER.equals(type)) {
        return new TransferNotification(msg);
      }
    }

    // Unknown types are printed only outside the PRODUCTION stage.
    if (Config.DTAP != Config.Dtap.PRODUCTION) {
      System.err.print("Unknown type of notification: " + type);
    }

    return null;
  }

  public void handleNotification(Activity activity) {
    // Just send a simple broadcast
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(this.type));
  }

  public String getFrom() {
    return from;
  }

  @Override
  public boolean equals(Object notification) {
    if (notification instanceof Notification) {
      // Sender, union and sticky flag are ignored, so two messages with the same created and type
      // compare equal.
      return created.equals(((Notification) notification).created) && type.equals(((Notification) notification).type);
    }
    return false;
  }

  public String getType() {
    return type;
  }

  public boolean isSticky() {
    return sticky;
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  @Override
  public void hide() {
    hidden = true;
  }

  public String getCreated() {
    return created;
  }

  public String getExpires() {
    return expires;
  }

  @Override
  public long getTimestamp() {
    // For example, a sticky notification returns Long.MAX_VALUE; a non-sticky one returns created
    // converted by DateUtil.
    return sticky ? Long.MAX_VALUE : DateUtil.toUnixTimestamp(created);
  }

  @Override
  public String getUnionId() {
    return unionId;
  }

}
