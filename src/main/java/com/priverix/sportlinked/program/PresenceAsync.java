/*
 * Sends a match's car list, presence list and car preferences to the member portal's presence
 * services, and queries them. Each public method starts its own background thread and returns at
 * once. That thread builds a Navajo document and hands it to genericRequest, with a union id and a
 * service path. The caller's listener is passed through to genericRequest, so results come back
 * only through it. The two update-list methods check the team size before starting a thread, so
 * with an empty team no request is made and the listener is never used.
 */
package com.priverix.sportlinked.program;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamForMatch;
import com.priverix.sportlinked.model.TeamMember;

public class PresenceAsync extends Async {

	public static void updateCarList(final Context act, final Person user, final ProgramItemMatch match, final Team filterdTeam, final WebserviceListener listener) {
		// An empty team means no thread, no request and no listener call.
		if (filterdTeam.size() != 0)
			new Thread() {
				@Override
				public void run() {
					final NavajoFactory fact = NavajoFactory.getInstance();
					final Navajo n = fact.createNavajo();
					final Message message = fact.createMessage(n, "CarList", "array");
					// Each member is turned into an array element, with the whole team passed
					// along for that conversion.
					for (final TeamMember member : filterdTeam) {
						message.addElement(member.toElement(fact, n, filterdTeam));
					}
					n.addMessage(message);
					// The Input message names which match and team the list belongs to, plus the
					// sending user; the service path chosen below decides how the server reads it.
					final Message input = fact.createMessage(n, "Input");
					Property prop = fact.createProperty(n, "ActivityId", "integer", String.valueOf(match.getMatchId()), 10, "", "out");
					input.addProperty(prop);
					prop = fact.createProperty(n, "TeamId", "integer", String.valueOf(filterdTeam.getTeamId()), 10, "", "out");
					input.addProperty(prop);
					prop = fact.createProperty(n, "PersonId", "string", String.valueOf(user.getPersonId()), 10, "", "out");
					input.addProperty(prop);
					n.addMessage(input);
					// The union id comes from the match, not from the user.
					genericRequest(act, n, listener, match.getUnionId(), "memberportal/external/presence/ProcessUpdateCarList");
				}
			}.start();
	}

	public static void getCarList(final Context act, final TeamForMatch team, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				final NavajoFactory fact = NavajoFactory.getInstance();
				final Navajo n = fact.createNavajo();
				final Message input = fact.createMessage(n, "Input");
				// The match and team ids come from the TeamForMatch pair, and the union id also
				// comes from its match.
				Property prop = fact.createProperty(n, "ActivityId", "integer", String.valueOf(team.getMatch().getMatchId()), 10, "", "out");
				input.addProperty(prop);
				prop = fact.createProperty(n, "TeamId", "integer", String.valueOf(team.getTeam().getTeamId()), 10, "", "out");
				input.addProperty(prop);
				n.addMessage(input);
				genericRequest(act, n, listener, team.getMatch().getUnionId(), "memberportal/external/presence/ProcessQueryCarList");
			}
		}.start();
	}

	public static void updateCarPreferences(final Context act, final Person p, final Message carPreferences, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				// The caller's message is added as is to a fresh document, so the caller decides
				// its name and content.
				final Navajo n = NavajoFactory.getInstance().createNavajo();
				n.addMessage(carPreferences);
				genericRequest(act, n, listener, p.getUnionId(), "memberportal/external/presence/ProcessUpdateCarPreferences");
			}
		}.start();
	}

	public static void getCarPreferences(final Context act, final Person p, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				// The document stays empty; only the person's union id and the service path mark
				// what is asked for.
				final Navajo n = NavajoFactory.getInstance().createNavajo();
				genericRequest(act, n, listener, p.getUnionId(), "memberportal/external/presence/ProcessQueryCarPreferences");
			}
		}.start();
	}

	/**
	 * Builds the same array-plus-Input shape as updateCarList, but under the name PresenceList and
	 * with no PersonId property.
	 */
	public static void updatePresenceList(final Context act, final Person user, final ProgramItemMatch match, final Team filterdTeam, final WebserviceListener listener) {
		if (filterdTeam.size() != 0)
			new Thread() {
				@Override
				public void run() {
					final NavajoFactory fact = NavajoFactory.getInstance();
					final Navajo n = fact.createNavajo();
					final Message message = fact.createMessage(n, "PresenceList", "array");
					for (final TeamMember member : filterdTeam) {
						message.addElement(member.toElement(fact, n, filterdTeam));
					}
					n.addMessage(message);
					final Message input = fact.createMessage(n, "Input");
					Property prop = fact.createProperty(n, "ActivityId", "integer", String.valueOf(match.getMatchId()), 10, "", "out");
					input.addProperty(prop);
					prop = fact.createProperty(n, "TeamId", "integer", String.valueOf(filterdTeam.getTeamId()), 10, "", "out");
					input.addProperty(prop);
					n.addMessage(input);
					genericRequest(act, n, listener, match.getUnionId(), "memberportal/external/presence/ProcessUpdatePresenceList");
				}
			}.start();
	}

	public static void getPresenceList(final Context act, final TeamForMatch team, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				final NavajoFactory fact = NavajoFactory.getInstance();
				final Navajo n = fact.createNavajo();
				final Message input = fact.createMessage(n, "Input");
				Property prop = fact.createProperty(n, "ActivityId", "integer", String.valueOf(team.getMatch().getMatchId()), 10, "", "out");
				input.addProperty(prop);
				prop = fact.createProperty(n, "TeamId", "integer", String.valueOf(team.getTeam().getTeamId()), 10, "", "out");
				input.addProperty(prop);
				n.addMessage(input);
				genericRequest(act, n, listener, team.getMatch().getUnionId(), "memberportal/external/presence/ProcessQueryPresenceList");
			}
		}.start();
	}
}
