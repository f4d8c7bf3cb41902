/*
 * Sends the man-of-the-match requests for one vote notification to the web service. sendRequest
 * builds a Navajo document on a new thread: its Input message carries the notification's team id
 * and match id, and an optional CustomInput can add more properties. It then passes the document
 * to genericRequest with the team's union id and a service name. queryCandidates and vote differ
 * only in service name and extra input.
 */
package com.priverix.sportlinked.manofthematch;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.ManOfTheMatchRequestToVoteNotification;
import com.priverix.sportlinked.model.TeamMember;

public class ManOfTheMatchAsync extends Async {
    /**
     * The CustomInput hook runs before the message is attached to the document, so any property it
     * adds is part of the request; null means the two ids are sent alone. genericRequest is called
     * on this background thread, not on the caller's thread.
     */
    private static void sendRequest(final String serviceName, final Context context, final ManOfTheMatchRequestToVoteNotification request, final CustomInput customInput, final WebserviceListener webserviceListener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo navajo = factory.createNavajo();
                Message input = factory.createMessage(navajo, "Input");
                input.addProperty(factory.createProperty(navajo, "TeamId", "integer", String.valueOf(request.getTeam().getTeamId()), 10, "", "out"));
                input.addProperty(factory.createProperty(navajo, "MatchId", "integer", String.valueOf(request.getMatchId()), 10, "", "out"));
                if(customInput != null)
                    customInput.customInput(input, factory, navajo);

                navajo.addMessage(input);
                genericRequest(context, navajo, webserviceListener, request.getTeam().getUnionId(), serviceName);
            }
        }.start();
    }

    public static void queryCandidates(final Context context, final ManOfTheMatchRequestToVoteNotification request, WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/manofthematch/ProcessQueryManOfTheMatchCandidates", context, request, null, webserviceListener);
    }

    public static void vote(final Context context, final ManOfTheMatchRequestToVoteNotification request, final TeamMember member, WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/manofthematch/ProcessInsertVoteManOfTheMatch",
                context, request, new CustomInput() {
            @Override
            public void customInput(Message input, NavajoFactory factory, Navajo navajo) {
                // Adds the voted member's person id; apart from this, vote sends the same TeamId
                // and MatchId input as queryCandidates.
                input.addProperty(factory.createProperty(navajo, "VotedForPersonId", "string", member.getPersonId(), 10, "", "out"));
            }
        }, webserviceListener);
    }
}
