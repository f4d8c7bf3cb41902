/*
 * Builds a Navajo request for a member's play authorization and sends it from a background thread.
 * getPlayAuthorization fixes the service path and delegates to requestPlayAuthorization. On a new
 * thread, that method creates an "Input" message holding PersonId, TeamId and, when a match is
 * set, MatchId, then lets an optional CustomInput add more. It finally hands the document to
 * Async.genericRequest along with the team's union id. getPlayAuthorization returns at once; the
 * listener is passed through to genericRequest unchanged.
 */
package com.priverix.sportlinked.team;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.PlayAuthorizationInput;

public class PlayAuthorizationAsync extends Async {

	public static void getPlayAuthorization(Context context, PlayAuthorizationInput args, WebserviceListener listener) {
		String service = "memberportal/external/member/ProcessQueryPlayAuthorization";
		// customInput is null here, so only PersonId, TeamId and the optional MatchId are sent.
		requestPlayAuthorization(service, context, args, null, listener);
	}

	private static void requestPlayAuthorization(final String service, final Context context, final PlayAuthorizationInput input, final CustomInput customInput, final WebserviceListener listener) {

		// Each call starts its own thread, so building and sending the request never runs on the
		// caller's thread.
		new Thread() {
			@Override
			public void run() {
				final NavajoFactory factory = NavajoFactory.getInstance();
				final Navajo in = factory.createNavajo();
				final Message inMsg = factory.createMessage(in, "Input");

				// input, its team member and its team must be non-null. They are dereferenced on
				// the worker thread, so a null throws there, not in the caller.
				inMsg.addProperty(factory.createProperty(in, "PersonId", "string", input.getTeamMember().getPersonId(), 10, "", "out"));
				inMsg.addProperty(factory.createProperty(in, "TeamId", "integer", String.valueOf(input.getTeam().getTeamId()), 10, "", "out"));
				if (input.getMatch() != null) {
					inMsg.addProperty(factory.createProperty(in, "MatchId", "integer", String.valueOf(input.getMatch().getMatchId()), 10, "", "out"));
				}
				if (customInput != null) {
					// Runs after the standard properties are added and before the message joins
					// the document, so a CustomInput sees them and can append its own.
					customInput.customInput(inMsg, factory, in);
				}

				in.addMessage(inMsg);
				Async.genericRequest(context, in, listener, input.getTeam().getUnionId(), service);
			}
		}.start();
	}

}
