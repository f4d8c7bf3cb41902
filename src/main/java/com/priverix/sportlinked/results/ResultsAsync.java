/*
 * Sends match-report requests to the web service without blocking the caller. Each method starts a
 * new thread, builds a Navajo document holding one message with the match id as an integer
 * property, and passes it to Async.genericRequest with the match's union id and a service path.
 * The outcome then comes back through the given listener. sendComplaint also puts the complaint
 * text in its Input message.
 */
package com.priverix.sportlinked.results;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Match;

public class ResultsAsync extends Async {

	public static void sendComplaint(final Context context, final Match match, final String complaint, final WebserviceListener listener) {
		final String method = "memberportal/external/matchreport/ProcessSendMatchFormComplaint";
		new Thread() {
			@Override
			public void run() {
				NavajoFactory navajoFactory = NavajoFactory.getInstance();
				Navajo navajo = navajoFactory.createNavajo();

				Message complaintMsg = navajoFactory.createMessage(navajo, "Input");
				// The text is sent exactly as given; an empty string still produces a request.
				complaintMsg
						.addProperty(navajoFactory.createProperty(navajo, "Text", "string", complaint, 10, "", "out"));
				complaintMsg.addProperty(navajoFactory.createProperty(navajo, "MatchId", "integer",
						String.valueOf(match.getMatchId()), 10, "", "out"));

				navajo.addMessage(complaintMsg);

				Async.genericRequest(context, navajo, listener, match.getUnionId(), method);
			}
		}.start();
	}

	public static void downloadPWF(final Context context, final Match match, final WebserviceListener listener) {
		final String method = "memberportal/external/matchreport/ProcessGetMatchFormFullReport";
		new Thread() {
			@Override
			public void run() {
				NavajoFactory navajoFactory = NavajoFactory.getInstance();
				Navajo navajo = navajoFactory.createNavajo();

				// Built the same way as in sendComplaint, except that the message is named
				// MatchForm and holds only the match id.
				Message matchFormMsg = navajoFactory.createMessage(navajo, "MatchForm");
				matchFormMsg.addProperty(navajoFactory.createProperty(navajo, "MatchId", "integer",
						String.valueOf(match.getMatchId()), 10, "", "out"));

				navajo.addMessage(matchFormMsg);

				Async.genericRequest(context, navajo, listener, match.getUnionId(), method);
			}
		}.start();
	}
}
