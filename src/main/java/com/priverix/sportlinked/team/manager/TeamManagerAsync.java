/*
 * Builds Navajo request documents for the team-manager web services and sends each one through the
 * inherited genericRequest, using the team's union id and a service path. The listener receives
 * the outcome. Each public method returns at once: the document building and genericRequest run on
 * a newly started Thread. The one exception is the multi-word search check, which reports to the
 * listener on the calling thread.
 */
package com.priverix.sportlinked.team.manager;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.util.Util;

import de.keyboardsurfer.android.widget.crouton.Style;

public class TeamManagerAsync extends Async {

	/**
	 * Sends only an Input message holding the team id; the caller reads the returned document.
	 */
	public static void getTeamForTeamManager(Activity activity, final Team team, WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo request = factory.createNavajo();

				Message input = factory.createMessage(request, "Input");
				input.addProperty(factory.createProperty(request, "TeamId", "integer", String.valueOf(team.getTeamId()), 10, "", "out"));
				request.addMessage(input);

				genericRequest(activity, request, listener,
						team.getUnionId(),
						"memberportal/external/team/ProcessGetTeamForTeamManager");
			}
		}.start();
	}

	/**
	 * Sends the team id plus a "TeamPersons" array that first holds delete elements for the team's
	 * removed members and then one element for each member still in the team.
	 */
	public static void updateTeamForTeamManager(Context context, final Team team, WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo request = factory.createNavajo();

				Message teamPersons = factory.createMessage(request, "TeamPersons", "array");
				for (TeamMember teamMember : team.getRemoved()) {
					Message deleteElement = teamMember.toDeleteElement(factory, request);
					// Members whose toDeleteElement returns null add nothing to the array.
					if (deleteElement != null)
						teamPersons.addElement(deleteElement);
				}
				// The Team itself is iterated, so each current member produces exactly one element
				// built with the team as context.
				for (TeamMember teamMember : team)
					teamPersons.addElement(teamMember.toElement(factory, request, team));

				Message input = factory.createMessage(request, "Input");
				input.addProperty(factory.createProperty(request, "TeamId", "integer", String.valueOf(team.getTeamId()), 10, "", "out"));
				request.addMessage(input);

				request.addMessage(teamPersons);
				genericRequest(context, request, listener,
						team.getUnionId(),
						"memberportal/external/team/ProcessUpdateTeamForTeamManager");
			}
		}.start();
	}

	/**
	 * Searches persons for the team with a single term, filtered by role and by the optional
	 * initial and birth year.
	 */
	public static void searchPersonTeamManager(Context context, final String searchString, final String initial, final String birthYear,
											   final Team team, final boolean player, final boolean limitSearch, WebserviceListener listener) {
		// Only inner spaces count after trimming, so " smith " is sent as "smith" while "jan
		// smith" is rejected. The listener's onError then runs synchronously and no thread is
		// started.
		if (searchString.trim().contains(" ")) {
			listener.onError(R.string.search_with_multiple_terms, Style.ALERT);
		} else {
			new Thread() {
				@Override
				public void run() {
					NavajoFactory factory = NavajoFactory.getInstance();
					Navajo request = factory.createNavajo();

					Message teamIdentifier = factory.createMessage(request, "Team");
					teamIdentifier.addProperty(factory.createProperty(request, "TeamIdentifier", "integer", String.valueOf(team.getTeamId()), 10, "", "out"));
					request.addMessage(teamIdentifier);

					Message clubIdentifier = factory.createMessage(request, "Club");
					clubIdentifier.addProperty(factory.createProperty(request, "ClubIdentifier", "string", team.getClubId(), 10, "", "out"));
					request.addMessage(clubIdentifier);

					Message teamPersonRole = factory.createMessage(request, "TeamPerson");
					// The player flag picks the role sent: PLAYER_DEFAULT for true, CLUBMEMBER for
					// false.
					teamPersonRole.addProperty(factory.createProperty(request, "RoleId", "string", player ? "PLAYER_DEFAULT" : "CLUBMEMBER", 10, "", "out"));
					request.addMessage(teamPersonRole);

					Message criteria = factory.createMessage(request, "SearchCriteria");
					criteria.addProperty(factory.createProperty(request, "SearchString", "string", searchString.trim(), 10, "", "out"));
					criteria.addProperty(factory.createProperty(request, "LimitSearch", "boolean", String.valueOf(limitSearch), 10, "", "out"));
					// FilterTeamMembers is always sent as false, whatever the arguments.
					criteria.addProperty(factory.createProperty(request, "FilterTeamMembers", "boolean", String.valueOf(false), 10, "", "out"));
					// The birth year and initial properties are added only when Util.isEmpty
					// reports them non-empty; otherwise they are left out of the criteria.
					if (!Util.isEmpty(birthYear))
						criteria.addProperty(factory.createProperty(request, "BirthYear", "integer", birthYear, 10, "", "out"));
					if (!Util.isEmpty(initial))
						criteria.addProperty(factory.createProperty(request, "Initial", "string", initial, 10, "", "out"));
					request.addMessage(criteria);

					genericRequest(context, request, listener,
							team.getUnionId(),
							"memberportal/external/team/ProcessSearchTeamPerson");
				}
			}.start();
		}
	}
}
