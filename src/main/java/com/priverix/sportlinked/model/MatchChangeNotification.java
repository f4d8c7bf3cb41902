/*
 * A notification that a match changed, built from the Attributes properties of a notification
 * message. getText uses the ChangeMessageId as a string resource name and formats it with the
 * match name. Handling the notification first deletes every cached Program entry and then runs the
 * base handling.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.sportlinked.util.Util;

public class MatchChangeNotification extends Notification implements PrimaryNotification {

    private String changeMessageId;
    private Team homeTeam;
    private String matchName;
    
    public MatchChangeNotification (Message notificationMessage) {
        super(notificationMessage);
        changeMessageId = notificationMessage.getProperty("Attributes/ChangeMessageId").getValue();
        this.matchName = notificationMessage.getProperty("Attributes/MatchName").getValue();
        // Only the ids are known here. The name and sport stay null and gender is 0, so this Team
        // is good for comparing identity only.
        this.homeTeam = new Team(getUnionId(), Integer.parseInt(notificationMessage.getProperty("Attributes/HomeTeamId").getValue()), notificationMessage.getProperty("Attributes/HomeTeamOrgId").getValue(), null, null, 0);
    }

    public Team getHomeTeam () {
        return homeTeam;
    }
    
    public String getText (Context context) {
        // The named resource must contain one placeholder, which receives matchName.
        return String.format(Util.getStringResourceByName(context, changeMessageId), matchName);
    }

    @Override
    public void handleNotification(Activity activity) {
        // Deleted before the base handling, so the program data changed by this match is not
        // served from cache.
        Cache.deleteAll(Cache.CacheType.Program, activity);
        super.handleNotification(activity);
    }
}
