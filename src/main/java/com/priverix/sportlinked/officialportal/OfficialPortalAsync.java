/*
 * Sends official-portal requests to the backend. Each static method starts a new thread, builds a
 * Navajo document on it, and passes that document, the caller's listener, a union id and a service
 * path to Async.genericRequest. The methods return as soon as the thread starts, so any result
 * reaches the caller only through the WebserviceListener. Most requests carry an Input message of
 * typed properties. The blackout-day methods let OfficialBlackOutDay write its own fields, and the
 * update adds a second message for the new values.
 */
package com.priverix.sportlinked.officialportal;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.HasUnionId;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.OfficialBlackOutDay;
import com.priverix.sportlinked.model.OfficialOfficial;
import com.priverix.sportlinked.model.OtherOfficial;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.UnionOfficial;

public class OfficialPortalAsync extends Async {

    /**
     * Asks for the list of cancel reasons. The document is sent empty, so only the union id from
     * unionHolder and the service path shape the request.
     */
    public static void queryOfficialCancelReasons(final Context context, final HasUnionId unionHolder, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Async.genericRequest(context, input, listener, unionHolder.getUnionId(), "memberportal/external/matchreport/ProcessQueryOfficialCancelReasons");
            }
        };
        thread.start();
    }

    /**
     * Cancels one official's assignment to one match, sent under the match's union id. The Input
     * message names the match, identifies the official by id, code and kind, and carries the
     * reason text.
     */
    public static void setStatusToCanceledForMatch(final Context context, final ProgramItemMatch match, final Official official, final String cancelReason, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                inputMsg.addProperty(factory.createProperty(input, "MatchId", "integer", String.valueOf(match.getMatchId()), 10, "", "out"));
                inputMsg.addProperty(factory.createProperty(input, "OfficialId", "integer", String.valueOf(official.getOfficialId()), 10, "", "out"));
                // Only the part of the official code before the first semicolon is sent. A code of
                // "A12;B7" goes out as "A12", and a code with no semicolon goes out whole.
                inputMsg.addProperty(factory.createProperty(input, "OfficialCode", "string", official.getOfficialCode().split(";")[0], 10, "", "out"));
                // The kind comes from the first check that matches, in this order. An
                // OfficialOfficial becomes OFFICIAL_OFFICIAL, an OtherOfficial becomes
                // OTHER_OFFICIAL, and every other Official becomes MATCH_OFFICIAL.
                inputMsg.addProperty(factory.createProperty(input, "OfficialType", "string", official instanceof OfficialOfficial ? "OFFICIAL_OFFICIAL" : official instanceof OtherOfficial ? "OTHER_OFFICIAL" : "MATCH_OFFICIAL", 10, "", "out"));
                inputMsg.addProperty(factory.createProperty(input, "CancelReason", "string", cancelReason, 10, "", "out"));
                // The flag is fixed at false, so this call only asks to cancel the one match
                // given.
                inputMsg.addProperty(factory.createProperty(input, "CancelAllAssignments", "boolean", String.valueOf(false), 10, "", "out"));
                input.addMessage(inputMsg);
                Async.genericRequest(context, input, listener, match.getUnionId(), "memberportal/external/officialportal/ProcessSetStatusToCanceledForMatch");
            }
        };
        thread.start();
    }

    /**
     * Asks which prevention values are configured for the official, who is identified by person id
     * and sent under the official's union.
     */
    public static void queryConfiguredPreventionValues(final Context context, final UnionOfficial unionOfficial, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                // String.valueOf turns whatever getPersonId returns into text, because the
                // property is declared as a string.
                inputMsg.addProperty(factory.createProperty(input, "PersonId", "string", String.valueOf(unionOfficial.getPersonId()), 10, "", "out"));
                input.addMessage(inputMsg);
                Async.genericRequest(context, input, listener, unionOfficial.getUnionId(), "memberportal/external/officialportal/ProcessQueryConfiguredPreventionValues");
            }
        };
        thread.start();
    }

    /**
     * Adds a blackout day. The person id and the day's own fields, as written by addToMessage,
     * share the single Input message.
     */
    public static void insertBlackOutDay(final Context context, final UnionOfficial unionOfficial, final OfficialBlackOutDay blackOutDay, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                inputMsg.addProperty(factory.createProperty(input, "PersonId", "string", String.valueOf(unionOfficial.getPersonId()), 10, "", "out"));
                blackOutDay.addToMessage(factory, input, inputMsg);
                input.addMessage(inputMsg);
                Async.genericRequest(context, input, listener, unionOfficial.getUnionId(), "memberportal/external/officialportal/ProcessInsertBlackOutDay");
            }
        };
        thread.start();
    }

    /**
     * Changes a blackout day by sending both versions. The old day goes in Input beside the person
     * id, and the new day goes in a separate Edit message, so the two sets of fields never share
     * one message.
     */
    public static void updateBlackOutDay(final Context context, final UnionOfficial unionOfficial, final OfficialBlackOutDay oldBlackoutDay, final OfficialBlackOutDay newBlackOutDay, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                inputMsg.addProperty(factory.createProperty(input, "PersonId", "string", String.valueOf(unionOfficial.getPersonId()), 10, "", "out"));
                oldBlackoutDay.addToMessage(factory, input, inputMsg);
                input.addMessage(inputMsg);
                Message editMsg = factory.createMessage(input, "Edit");
                newBlackOutDay.addToMessage(factory, input, editMsg);
                input.addMessage(editMsg);
                Async.genericRequest(context, input, listener, unionOfficial.getUnionId(), "memberportal/external/officialportal/ProcessUpdateBlackOutDay");
            }
        };
        thread.start();
    }

    /**
     * Removes a blackout day. The request has the same shape as the insert, with the day's fields
     * in Input, and differs only in its service path.
     */
    public static void deleteBlackOutDay(final Context context, final UnionOfficial unionOfficial, final OfficialBlackOutDay blackOutDay, final WebserviceListener listener) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo input = factory.createNavajo();
                Message inputMsg = factory.createMessage(input, "Input");
                inputMsg.addProperty(factory.createProperty(input, "PersonId", "string", String.valueOf(unionOfficial.getPersonId()), 10, "", "out"));
                blackOutDay.addToMessage(factory, input, inputMsg);
                input.addMessage(inputMsg);
                Async.genericRequest(context, input, listener, unionOfficial.getUnionId(), "memberportal/external/officialportal/ProcessDeleteBlackOutDay");
            }
        };
        thread.start();
    }
}
