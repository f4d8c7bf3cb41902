/*
 * Builds Navajo request documents for the volunteer web services and sends each one through
 * genericRequest, together with the user's union id and a service path. Every request starts from
 * buildInputMessage, which attaches an Input message that identifies the person and club. The
 * calling method then adds task, event and date properties to that same message, or appends more
 * messages such as VolunteerTask or a VolunteerActivity array. All public methods except
 * getVolunteerImage build and send on a newly started thread, so they return at once and the
 * listener is the only way to learn the outcome. Three methods take the club id from the
 * primaryClubId entry of the GLOBAL shared preferences instead of from a task.
 */
package com.priverix.sportlinked.volunteer;

import android.content.Context;
import android.content.SharedPreferences;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.asyncs.ImageAsync;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemVolunteerTask;
import com.priverix.sportlinked.model.Volunteer;
import com.priverix.sportlinked.model.VolunteerAvailability;
import com.priverix.sportlinked.model.VolunteerDataForPerson;
import com.priverix.sportlinked.model.VolunteerTask;
import com.priverix.sportlinked.util.DateUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.Locale;

/**
 * Holds only static request helpers and keeps no state between calls; each call creates its own
 * Navajo document from the shared NavajoFactory instance.
 */
public class VolunteerAsync extends ImageAsync {

    ///////////////////////////////////////////////////////////////////////////
    // BASE MESSAGE
    ///////////////////////////////////////////////////////////////////////////

    private static Message buildInputMessage(NavajoFactory fact, Navajo n, Person user, String clubId) {
        // Identifies the requester. A ClubPerson always sends its own PersonInternalId and ClubId,
        // and the clubId argument is ignored. Any other Person sends PersonId, plus ClubId only
        // when clubId is non-null. Example: a plain Person with no primaryClubId stored in
        // preferences yields an Input message that holds PersonId alone.
        Message m = fact.createMessage(n, "Input");
        if (user instanceof ClubPerson) {
            m.addProperty(fact.createProperty(n, "PersonInternalId", "string", ((ClubPerson) user).getPersonInternalId(), 10, "", "out"));
            m.addProperty(fact.createProperty(n, "ClubId", "string", ((ClubPerson) user).getClubId(), 10, "", "out"));
        } else {
            m.addProperty(fact.createProperty(n, "PersonId", "string", user.getPersonId(), 10, "", "out"));
            if (clubId != null){
                m.addProperty(fact.createProperty(n, "ClubId", "string", clubId, 10, "", "out"));
            }
        }

        // The message is attached here, before it is returned, so properties that callers add to
        // it afterwards are still part of the request.
        n.addMessage(m);
        return m;
    }

    ///////////////////////////////////////////////////////////////////////////
    // VOLUNTEER BASE
    ///////////////////////////////////////////////////////////////////////////

    public static void getVolunteerParticipants(final Context context, final Person user, final ProgramItemVolunteerTask volunteerTask, final WebserviceListener listener) {
        // This event-specific variant takes the club from the task itself and passes the event UID
        // and start date, so EventUID and Date are both sent when they are non-null.
        requestParticipants(context, user, volunteerTask.getTask().getTaskId(), volunteerTask.getTask().getClubId(), volunteerTask.getEventUID(), volunteerTask.getStartDate(), listener);
    }

    public static void getVolunteerParticipants(final Context context, final Person user, final VolunteerTask task, final String clubId, final WebserviceListener listener) {
        // This task-only variant passes a null event UID and start date, so requestParticipants
        // leaves both EventUID and Date out of the request.
        requestParticipants(context, user, task.getTaskId(), clubId, null, null, listener);
    }

    private static void requestParticipants(final Context context, final Person user, final String taskId, final String clubId, final String eventUID, final String startDate, final WebserviceListener listener) {
        // Runs on a new thread so the caller returns at once; the Navajo document is built and
        // sent entirely inside run.
        new Thread() {
            @Override
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                Message m = buildInputMessage(fact, n, user, clubId);

                m.addProperty(fact.createProperty(n, "TaskId", "string", taskId, 10, "", "out"));
                // The pair is sent together or not at all: if either value is null, both are left
                // out.
                if (eventUID != null && startDate != null) {
                    m.addProperty(fact.createProperty(n, "EventUID", "string", eventUID, 10, "", "out"));
                    m.addProperty(fact.createProperty(n, "Date", "date", startDate, 10, "", "out"));
                }

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessQueryVolunteerTaskParticipants");
            }
        }.start();
    }


    public static void setVolunteerData(final Context context, final Person user, final VolunteerTask task, final boolean active, final WebserviceListener listener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                // Reads the stored primary club. getString returns null when no entry exists, and
                // a person who is not a ClubPerson is then sent without ClubId.
                SharedPreferences globalSettings = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
                String primaryClubId = globalSettings.getString("primaryClubId", null);
                Message m = buildInputMessage(fact, n, user, primaryClubId);

                m.addProperty(fact.createProperty(n, "TaskId", "string", task.getTaskId(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "RelationStart", "date", task.getRelationStart(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "RelationEnd", "date", task.getRelationEnd(), 10, "", "out"));
                // The flag is sent as the text true or false for this boolean property.
                m.addProperty(fact.createProperty(n, "Active", "boolean", String.valueOf(active), 10, "", "out"));

                n.addMessage(m);

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessUpdatePreferredTasks");
            }
        }.start();
    }

    public static void getVolunteerData(final Context context, final Person user, final WebserviceListener listener) {
        new Thread() {
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                SharedPreferences globalSettings = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
                String primaryClubId = globalSettings.getString("primaryClubId", null);
                Message m = buildInputMessage(fact, n, user, primaryClubId);

                n.addMessage(m);

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessQueryVolunteerDataForPerson");
            }
        }.start();
    }

    public static void updateVolunteerAvailability(final Context context, final Person user, final VolunteerDataForPerson volunteerData, final WebserviceListener listener) {
        new Thread() {
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                SharedPreferences globalSettings = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
                String primaryClubId = globalSettings.getString("primaryClubId", null);
                // The return value is not kept because buildInputMessage has already attached the
                // Input message to n.
                buildInputMessage(fact, n, user, primaryClubId);

                Message m = fact.createMessage(n, "PersonAvailability");
                // Each availability day adds its properties to the single PersonAvailability
                // message, in list order. An empty list still sends the message, carrying only the
                // dates and the flag below.
                for (VolunteerAvailability day : volunteerData.getAvailability()) {
                    day.addPropertiesToMessage(m, fact, n);
                }

                m.addProperty(fact.createProperty(n, "StartDate", "date", volunteerData.getStartDate(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "EndDate", "date", volunteerData.getEndDate(), 10, "", "out"));
                // Always sent as false by this method.
                m.addProperty(fact.createProperty(n, "DeleteAssignedTasks", "boolean", String.valueOf(false), 10, "", "out"));

                n.addMessage(m);

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessUpdatePersonAvailability");
            }
        }.start();
    }

    public static void deleteVolunteers(final Context context, final Person user, final List<Volunteer> volunteers, final ProgramItemVolunteerTask virtualVolunteerTask, final WebserviceListener listener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                // Club and task come from the task carried by the program item, not from
                // preferences.
                Message m = buildInputMessage(fact, n, user, virtualVolunteerTask.getTask().getClubId());
                m.addProperty(fact.createProperty(n, "TaskId", "string", virtualVolunteerTask.getTask().getTaskId(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "EventUID", "string", virtualVolunteerTask.getEventUID(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "Date", "date", virtualVolunteerTask.getStartDate(), 10, "", "out"));
                // Builds one array element per volunteer. An empty list still sends an empty
                // VolunteerActivity array alongside Input.
                Message activities = fact.createMessage(n, "VolunteerActivity", "array");
                for (Volunteer v : volunteers) {
                    Message volunteerMessage = v.toDeleteElement(fact, n);
                    // Each element is tagged with the task id as VolunteerTypeId, the same way
                    // updateVolunteerStatus tags its removal element.
                    volunteerMessage.addProperty(fact.createProperty(n, "VolunteerTypeId", "integer", virtualVolunteerTask.getTask().getTaskId(), 10, "", "out"));
                    activities.addElement(volunteerMessage);
                }

                n.addMessage(activities);

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessDeleteVolunteerTasks");
            }
        }.start();
    }

    public static void updateVolunteerStatus(final Context context, final Person user, final ProgramItemVolunteerTask task, final Volunteer associateWithVolunteer, final Volunteer removeAsVolunteer, final String status, final boolean changeRelation, final WebserviceListener listener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                Message m = buildInputMessage(fact, n, user, task.getTask().getClubId());
                m.addProperty(fact.createProperty(n, "TaskId", "string", task.getTask().getTaskId(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "EventUID", "string", task.getEventUID(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "Date", "date", task.getStartDate(), 10, "", "out"));
                // changeRelation sets ExecuteValidation on Input, while the VolunteerTask message
                // below always sends ExecuteValidations as false.
                m.addProperty(fact.createProperty(n, "ExecuteValidation", "boolean", String.valueOf(changeRelation), 10, "", "out"));

                Message updateMessage = fact.createMessage(n, "VolunteerTask");

                updateMessage.addProperty(fact.createProperty(n, "ExecuteValidations", "boolean", String.valueOf(false), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "VolunteerTypeId", "integer", task.getTask().getTaskId(), 10, "", "out"));
                // ObjectId is sent only when a volunteer is to be linked; when
                // associateWithVolunteer is null, the VolunteerTask message carries no ObjectId.
                if (associateWithVolunteer != null) {
                    updateMessage.addProperty(fact.createProperty(n, "ObjectId", "string", associateWithVolunteer.getPersonInternalId(), 10, "", "out"));
                }

                // Removing a volunteer adds a single-element VolunteerActivity array, built the
                // same way as in deleteVolunteers, so one call can both link one volunteer and
                // remove another.
                if (removeAsVolunteer != null) {
                    Message activities = fact.createMessage(n, "VolunteerActivity", "array");
                    Message volunteerMessage = removeAsVolunteer.toDeleteElement(fact, n);
                    volunteerMessage.addProperty(fact.createProperty(n, "VolunteerTypeId", "integer", task.getTask().getTaskId(), 10, "", "out"));
                    activities.addElement(volunteerMessage);

                    n.addMessage(activities);
                }

                updateMessage.addProperty(fact.createProperty(n, "Status", "string", status, 10, "", "out"));
                // DateFrom and DateTo both use the task's start date, so the status update covers
                // a single day, bounded by the task's start and end times.
                updateMessage.addProperty(fact.createProperty(n, "DateFrom", "date", task.getStartDate(), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "DateTo", "date", task.getStartDate(), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "TimeFrom", "string", task.getStartTime(), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "TimeTo", "string", task.getEndTime(), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "Location", "string", task.getTask().getDefaultLocation(), 10, "", "out"));
                updateMessage.addProperty(fact.createProperty(n, "EventUID", "string", task.getEventUID(), 10, "", "out"));

                n.addMessage(updateMessage);

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessUpdateStatusForVolunteerTask");
            }
        }.start();
    }

    public static void searchVolunteers(final Context context, final Person user, final ProgramItemVolunteerTask task, final String query, final WebserviceListener listener) {
        new Thread() {
            @Override
            public void run() {
                NavajoFactory fact = NavajoFactory.getInstance();
                Navajo n = fact.createNavajo();

                Message m = buildInputMessage(fact, n, user, task.getTask().getClubId());
                m.addProperty(fact.createProperty(n, "TaskId", "string", task.getTask().getTaskId(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "EventUID", "string", task.getEventUID(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "Query", "string", query, 10, "", "out"));
                // The weekday is derived from the task timestamp with the pattern EEE in English,
                // which keeps the sent value the same whatever the device language is.
                m.addProperty(fact.createProperty(n, "Day", "string", DateUtil.getWeekDayFromUnixTimestamp(task.getTimestamp(), "EEE", Locale.ENGLISH), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "TimeFrom", "string", task.getStartTime(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "TimeTo", "string", task.getEndTime(), 10, "", "out"));
                m.addProperty(fact.createProperty(n, "Date", "date", task.getStartDate(), 10, "", "out"));

                genericRequest(context, n, listener, user.getUnionId(), "memberportal/external/volunteers/ProcessSearchVolunteerTaskParticipants");
            }
        }.start();
    }

    public static void getVolunteerImage(Context context, VolunteerTask volunteerTask, final WebserviceListener listener) {
        // Unlike the other requests, this one runs on the caller's thread. The requesting person
        // is read from the GLOBAL preferences instead of being passed in.
        NavajoFactory fact = NavajoFactory.getInstance();
        Navajo n = fact.createNavajo();

        SharedPreferences globalSettings = context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE);
        Person user = Person.getPerson(globalSettings);

        Message m = buildInputMessage(fact, n, user, volunteerTask.getClubId());

        m.addProperty(fact.createProperty(n, "TaskId", "string", volunteerTask.getTaskId(), 10, "", "out"));

        // Errors are ignored; only results are passed on
        genericRequest(context, n, new WebserviceListener() {
            @Override
            public void onError(int res, Style style) {}

            @Override
            public void onConditionErrors(Message message) {}

            @Override
            public void onResult(Navajo result) {
                listener.onResult(result);
            }
        }, user.getUnionId(), "memberportal/external/volunteers/ProcessQueryVolunteerTaskImage");
    }

}
