/*
 * Builds Navajo requests for reading and updating the presence list of a training and sends each
 * on a new background thread. Both requests start from the same Input message, which identifies
 * the training by TrainingId and ClubId and the occurrence by EventUID and StartDateTime. The
 * update also carries a PresenceList array with one element per attendee. Each request is routed
 * with the union id of the training schema, and the result reaches the caller through the given
 * listener.
 */
package com.priverix.sportlinked.training;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.model.ProgramItemTraining;
import com.priverix.sportlinked.model.TrainingAttendee;
import com.priverix.sportlinked.model.TrainingGroup;
import com.priverix.sportlinked.model.TrainingSchema;

import java.util.Iterator;

public class TrainingAsync extends ImageAsync {
    /**
     * Creates the Input message, attaches it to n and returns it, so callers can append
     * occurrence-specific properties to the same message.
     */
    private static Message createInputMessage(NavajoFactory factory, Navajo n, TrainingSchema training) {
        Message inputMessage = factory.createMessage(n, "Input");
        inputMessage.addProperty(factory.createProperty(n, "TrainingId", "integer", training.getTrainingId(), 10, "", "out"));
        inputMessage.addProperty(factory.createProperty(n, "ClubId", "string", training.getClubId(), 10, "", "out"));
        n.addMessage(inputMessage);
        return inputMessage;
    }

    /**
     * Wraps one attendee in a one-element group so a single change goes through the same batch
     * request.
     */
    public static void updatePresence(final Context context, final ProgramItemTraining training, final TrainingAttendee attendee, final Async.WebserviceListener listener) {
        final TrainingGroup attendees = new TrainingGroup();
        attendees.add(attendee);
        updatePresence(context, training, attendees, listener);
    }

    public static void updatePresence(final Context context, final ProgramItemTraining training, final TrainingGroup attendees, final Async.WebserviceListener listener) {
        // An empty group sends nothing, and in that case the listener is never called.
        if (attendees.size() != 0) {
            // The document is built and sent on a new thread so the network request does not block
            // the caller.
            new Thread() {
                @Override
                public void run() {
                    NavajoFactory factory = NavajoFactory.getInstance();
                    Navajo n = factory.createNavajo();
                    Message inputMessage = createInputMessage(factory, n, training.getTrainingSchema());
                    inputMessage.addProperty(factory.createProperty(n, "EventUID", "string", training.getEventUID(), 10, "", "out"));
                    inputMessage.addProperty(factory.createProperty(n, "StartDateTime", "date", training.getStartDateTime(), 10, "", "out"));
                    Message presenceList = factory.createMessage(n, "PresenceList", "array");
                    // Each attendee turns itself into an element, so the array holds as many
                    // entries as the group, in iteration order.
                    for (Iterator iterator = attendees.iterator(); iterator.hasNext();) {
                        TrainingAttendee attendee = (TrainingAttendee) iterator.next();
                        Message element = attendee.toElement(factory, n);
                        presenceList.addElement(element);
                    }
                    n.addMessage(presenceList);
                    Async.genericRequest(context, n, listener, training.getTrainingSchema().getUnionId(), "memberportal/external/training/ProcessUpdatePresenceList");
                }
            }.start();
        }
    }

    /**
     * Fetches the presence list of one training occurrence; the Input matches the update's, but no
     * PresenceList is attached.
     */
    public static void getTrainingGroup(final Context context, final ProgramItemTraining training, final Async.WebserviceListener listener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory factory = NavajoFactory.getInstance();
                Navajo n = factory.createNavajo();
                Message inputMessage = createInputMessage(factory, n, training.getTrainingSchema());
                inputMessage.addProperty(factory.createProperty(n, "EventUID", "string", training.getEventUID(), 10, "", "out"));
                inputMessage.addProperty(factory.createProperty(n, "StartDateTime", "date", training.getStartDateTime(), 10, "", "out"));
                Async.genericRequest(context, n, listener, training.getTrainingSchema().getUnionId(), "memberportal/external/training/ProcessQueryPresenceList");
            }
        }.start();
    }
}
