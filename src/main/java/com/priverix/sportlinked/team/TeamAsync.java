/*
 * Builds team-related webservice requests and sends each one from a new background thread, so
 * every public method returns at once. Most methods pass a service path to sendRequest.
 * sendRequest creates a Navajo document with an "Input" message holding the team's TeamId, lets an
 * optional CustomInput add more properties, then hands the document, the team's union id and the
 * path to genericRequest. getCompetitionDataForTeam builds a larger Input message itself. Results
 * reach the caller only through the WebserviceListener given to genericRequest.
 */
package com.priverix.sportlinked.team;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.util.DateUtil;

public class TeamAsync extends Async {
    public static void getMatchEventStatistics(final Context context, final Team team, final WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/team/ProcessQueryMatchEventStatistics", context, team, null, webserviceListener);
    }

    public static void getInternalStatistics(final Context context, final Team team, final WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/team/ProcessQueryInternalStatistics", context, team, null, webserviceListener);
    }

    public static void getWinStatistics(final Context context, final Team team, final WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/team/ProcessQueryWinStatistics", context, team, new CustomInput() {
            // The callback runs on sendRequest's worker thread, after TeamId is added and before
            // the Input message is attached. It reads the stored preference on every request, so a
            // changed "statisticsSince" value applies to the next call.
            @Override
            public void customInput(Message input, NavajoFactory factory, Navajo navajo) {
                // If no "statisticsSince" preference is stored, the default is ten years back,
                // ignoring leap days.
                input.addProperty(factory.createProperty(navajo, "Since", "date", context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("statisticsSince", DateUtil.toNavajoDate(System.currentTimeMillis() - 10 * DateUtil.YEAR)), 10, "", "out"));
            }
        }, webserviceListener);
    }

    public static void getProgram(final Context context, final Team team, final WebserviceListener webserviceListener) {
        sendRequest("memberportal/external/team/ProcessQueryProgram", context, team, null, webserviceListener);
    }

    /**
     * Sends five team fields rather than TeamId alone, to a service under competition instead of
     * team, so it builds its message directly instead of going through sendRequest.
     */
    public static void getCompetitionDataForTeam(final Context context, final Team team, final WebserviceListener webserviceListener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory f = NavajoFactory.getInstance();
                Navajo outMessage = f.createNavajo();

                Message input = f.createMessage(outMessage, "Input");
                // Each value is turned into its string form by concatenation with ""; TeamId is
                // typed integer, while ClubId is sent as a string.
                input.addProperty(f.createProperty(outMessage, "TeamId", "integer", "" + team.getTeamId(), 10, "", "out"));
                input.addProperty(f.createProperty(outMessage, "TeamName", "string", "" + team.getTeamName(), 10, "", "out"));
                input.addProperty(f.createProperty(outMessage, "ClubId", "string", "" + team.getClubId(), 10, "", "out"));
                input.addProperty(f.createProperty(outMessage, "Gender", "string", Person.toGenderValue(team.getGender()), 10, "", "out"));
                input.addProperty(f.createProperty(outMessage, "SportDescription", "string", "" + team.getSportDescription(), 10, "", "out"));
                outMessage.addMessage(input);
                genericRequest(context, outMessage, webserviceListener, team.getUnionId(), "memberportal/external/competition/ProcessQueryCompetitionDataForTeam");
            }
        }.start();
    }

    /**
     * Shared path for the single-TeamId requests: wsName picks the service, and customInput may be
     * null.
     */
    private static void sendRequest(final String wsName, final Context context, final Team team, final CustomInput customInput, final WebserviceListener webserviceListener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory f = NavajoFactory.getInstance();
                Navajo outMessage = f.createNavajo();

                Message input = f.createMessage(outMessage, "Input");
                input.addProperty(f.createProperty(outMessage, "TeamId", "integer", "" + team.getTeamId(), 10, "", "out"));
                // With no CustomInput, TeamId is the only property sent.
                if (customInput != null) {
                    customInput.customInput(input, f, outMessage);
                }
                // The message is attached only after customInput has run, so any properties it
                // added go out with the request.
                outMessage.addMessage(input);
                genericRequest(context, outMessage, webserviceListener, team.getUnionId(), wsName);
            }
        }.start();
    }
}
