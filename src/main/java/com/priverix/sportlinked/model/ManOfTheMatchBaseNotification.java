/*
 * Base for man-of-the-match notifications. It reads the match id, match name and team from the
 * message attributes. When handled, it removes from the shared notification list every
 * notification of this family with the same team and match.
 */
package com.priverix.sportlinked.model;

import android.app.Activity;

import com.priverix.navajo.document.Message;

import java.io.Serializable;
import java.util.List;

public class ManOfTheMatchBaseNotification extends Notification implements Serializable {

	private int matchId;
	private String matchName;
	private Team team;

	public ManOfTheMatchBaseNotification(Message message) {
		super(message);

		// A non-numeric match id leaves it at 0, but the team id parse below is not caught, so a
		// bad value makes the constructor throw.
		try {
			matchId = Integer.parseInt(message.getProperty("Attributes/MatchId").getValue());
		} catch (NumberFormatException nfe) {
		}
		matchName = message.getProperty("Attributes/MatchName").getValue();
		team = new Team(message.getProperty("UnionId").getValue(), Integer.parseInt(message.getProperty("Attributes/TeamId").getValue()), message
				.getProperty("Attributes/ClubId").getValue(), message.getProperty("Attributes/OwnTeamName").getValue(), null, -1);
	}

	@Override
	public void handleNotification(Activity activity) {
		super.handleNotification(activity);

		// Remove earlier notifications for the same team and match
		List<Notification> notifications = HomeContent.getInstance(activity).getNotifications();
		// Walking backwards keeps the remaining indices valid while entries are removed.
		for (int i = notifications.size() - 1; i >= 0; i--) {
			if (notifications.get(i) instanceof ManOfTheMatchBaseNotification) {
				ManOfTheMatchBaseNotification candidateToBeRemoved = (ManOfTheMatchBaseNotification) notifications.get(i);
				if (candidateToBeRemoved.isSameTeamMatch(this)) {
					notifications.remove(i);
				}
			}
		}
	}

	/**
	 * Needs equal teams by Team.equals and equal match ids.
	 */
	private boolean isSameTeamMatch(ManOfTheMatchBaseNotification other) {
		return this.team.equals(other.getTeam()) && matchId == other.getMatchId();
	}

	public Team getTeam() {
		return team;
	}

	public int getMatchId() {
		return matchId;
	}

	public String getMatchName() {
		return matchName;
	}

}
