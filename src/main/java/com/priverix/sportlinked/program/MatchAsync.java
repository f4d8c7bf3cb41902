/*
 * Sends match-scoped requests to backend services. Each public method starts a new thread, and
 * that thread builds a Navajo request with one message holding the match's MatchId as an integer
 * property. genericRequest then sends the request to the given service path under the match's
 * union id. All results and errors reach the caller only through the WebserviceListener passed in,
 * and they are handed over on that worker thread. getMatchDetails names its message "Match"; every
 * other request uses "Input".
 */
package com.priverix.sportlinked.program;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.HasMatchId;
import com.priverix.sportlinked.model.Match;

public class MatchAsync extends Async
{
	public static void convertToPublicId(Context context, final HasMatchId hasMatchId, WebserviceListener webserviceListener)
	{
		sendRequest("memberportal/external/match/ProcessConvertToPublicId", context, hasMatchId, webserviceListener);
	}
	
	public static void getMatchFacility(Context context, final HasMatchId hasMatchId, WebserviceListener webserviceListener)
	{
		sendRequest("memberportal/external/match/ProcessQueryMatchFacility", context, hasMatchId, webserviceListener);
	}
	
	public static void queryOfficials(Context context, final HasMatchId hasMatchId, WebserviceListener webserviceListener)
	{
		sendRequest("memberportal/external/match/ProcessQueryOfficials", context, hasMatchId, webserviceListener);
	}
	
	/**
	 * Shared by the three HasMatchId services, which differ only in their service path. The
	 * calling thread returns at once, before the request is built.
	 */
	private static void sendRequest(final String webservice, final Context context, final HasMatchId hasMatchId, final WebserviceListener webserviceListener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				NavajoFactory navajoFactory = NavajoFactory.getInstance();
				Navajo request = navajoFactory.createNavajo();
				Message inputMessage = navajoFactory.createMessage(request, "Input");
				// The match id is sent as a decimal string, for example 42 becomes "42".
				Property matchId = navajoFactory.createProperty(request, "MatchId", "integer", String.valueOf(hasMatchId.getMatchId()), 10, "", "out");
				inputMessage.addProperty(matchId);
				request.addMessage(inputMessage);
				genericRequest(context, request, webserviceListener, hasMatchId.getUnionId(), webservice);
			}
		}.start();
	}
	
	public static void getMediaForMatch(Context context, Match match, WebserviceListener webserviceListener)
	{
		genericMediaForMatchRequest(context, match, webserviceListener, "memberportal/external/media/ProcessQueryMatchPhotos");
	}
	
	/**
	 * Same request shape as sendRequest, but it takes a Match and is used for the match photos
	 * service.
	 */
	private static void genericMediaForMatchRequest(final Context context, final Match match, final WebserviceListener webserviceListener, final String webservice)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				NavajoFactory navajoFactory = NavajoFactory.getInstance();
				Navajo request = navajoFactory.createNavajo();
				Message fileMessage = navajoFactory.createMessage(request, "Input");
				Property matchIdProperty = navajoFactory.createProperty(request, "MatchId", "integer", String.valueOf(match.getMatchId()), 10, "", "out");
				fileMessage.addProperty(matchIdProperty);
				request.addMessage(fileMessage);
				genericRequest(context, request, webserviceListener, match.getUnionId(), webservice);
			}
		}.start();
	}
	
	public static void getMatchDetails(Context context, Match match, WebserviceListener webserviceListener)
	{
		genericRequestMatchDetails(context, match, webserviceListener, "memberportal/external/match/ProcessGetMatch");
	}
	
	/**
	 * Differs from the other builders only in naming its message "Match" instead of "Input".
	 */
	private static void genericRequestMatchDetails(final Context context, final Match match, final WebserviceListener webserviceListener, final String webservice)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				NavajoFactory navajoFactory = NavajoFactory.getInstance();
				Navajo request = navajoFactory.createNavajo();
				Message fileMessage = navajoFactory.createMessage(request, "Match");
				Property matchId = navajoFactory.createProperty(request, "MatchId", "integer", String.valueOf(match.getMatchId()), 10, "", "out");
				fileMessage.addProperty(matchId);
				request.addMessage(fileMessage);
				genericRequest(context, request, webserviceListener, match.getUnionId(), webservice);
			}
		}.start();
	}
}
