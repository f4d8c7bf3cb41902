/*
 * Starts club webservice requests, each on a new background thread. Every public method names a
 * service path and optionally passes a CustomInput. startWebserviceCall builds a Navajo document
 * with an "Input" message that holds the club id. It lets the CustomInput add properties or extra
 * messages, then hands the document, the club's union id and the service path to genericRequest,
 * which reports to the listener.
 */
package com.priverix.sportlinked.club;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.ClubAttendee;
import com.priverix.sportlinked.model.ClubEventGroup;
import com.priverix.sportlinked.model.ProgramItemClubEvent;
import com.priverix.sportlinked.util.DateUtil;

public class ClubAsync extends Async {

	public static void getTeams(final Context context, final Club club, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQueryTeams", context, club, null, listener);
	}

	public static void getContactData(final Context context, final Club club, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQueryContactData", context, club, null, listener);
	}

	public static void getProgram(final Context context, final Club club, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQueryProgram", context, club, null, listener);
	}

	public static void getNewsFeeds(final Context context, final Club club, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQueryNewsFeeds", context, club, null, listener);
	}

	public static void getClubWinStatistics(final Context context, final Club club, WebserviceListener listener) {
		// The only custom input is a "Since" date property in the format DateUtil.toNavajoDate
		// produces.
		startWebserviceCall("memberportal/external/club/ProcessQueryWinStatistics", context, club, new CustomInput() {
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				// Uses the stored "statisticsSince" value when there is one. Otherwise the default
				// is ten 365-day years back, so leap days are ignored.
				input.addProperty(factory.createProperty(doc, "Since", "date", context.getSharedPreferences("GLOBAL", Context.MODE_PRIVATE).getString("statisticsSince", DateUtil.toNavajoDate(System
						.currentTimeMillis() - 10 * DateUtil.YEAR)), 10, "", "out"));
			};
		}, listener);
	}

	public static void getSportsForClub(final Context context, final Club club, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQuerySports", context, club, null, listener);
	}

	/**
	 * The event's calendar id, UID and start time identify the event. The request goes to the
	 * event's own club.
	 */
	public static void getClubEventGroup(Context context, final ProgramItemClubEvent event, WebserviceListener listener) {
		startWebserviceCall("memberportal/external/club/ProcessQueryClubEventPresenceList", context, event.getClub(), new CustomInput() {
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "CalendarId", "integer", event.getCalendarId(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "EventUID", "string", event.getEventUID(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "StartDateTime", "date", event.getStartDateTime(), 10, "", "out"));
			};
		}, listener);
	}

	/**
	 * A single attendee is wrapped in a one-element group, so it uses the same request path as a
	 * bulk update.
	 */
	public static void updatePresence(Context context, ProgramItemClubEvent event, ClubAttendee attendee, WebserviceListener listener) {
		ClubEventGroup group = new ClubEventGroup();
		group.add(attendee);
		updatePresence(context, event, group, listener);
	}

	public static void updatePresence(Context context, final ProgramItemClubEvent event, final ClubEventGroup group, WebserviceListener listener) {
		// An empty group starts no thread and sends no request, so the listener is never notified
		// in that case.
		if (group.size() == 0) {
			return;
		}
		// It sends the same three event identifiers as getClubEventGroup, plus the attendee list.
		startWebserviceCall("memberportal/external/club/ProcessUpdateClubEventPresenceList", context, event.getClub(), new CustomInput() {
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "CalendarId", "integer", event.getCalendarId(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "EventUID", "string", event.getEventUID(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "StartDateTime", "date", event.getStartDateTime(), 10, "", "out"));

				// The PresenceList array is a separate top-level message beside Input. It holds
				// one element per attendee, in the group's iteration order.
				Message message = factory.createMessage(doc, "PresenceList", "array");
				for (ClubAttendee attendee : group) {
					message.addElement(attendee.toElement(factory, doc));
				}
				doc.addMessage(message);
			};
		}, listener);
	}

	/**
	 * It returns right away, because all document building and the request happen on the new
	 * thread. The club must be non-null, since its id and union id are read there.
	 */
	private static void startWebserviceCall(final String webservice, final Context context, final Club club, final CustomInput input, final WebserviceListener listener) {
		new Thread() {
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo doc = factory.createNavajo();

				Message message = factory.createMessage(doc, "Input");
				message.addProperty(factory.createProperty(doc, "ClubId", "string", club.getClubId(), 10, "", "out"));
				// The custom input runs before the Input message is attached to the document. As a
				// result, a message it adds straight to the document, such as PresenceList, is
				// added ahead of Input.
				if (input != null) {
					input.customInput(message, factory, doc);
				}
				doc.addMessage(message);
				genericRequest(context, doc, listener, club.getUnionId(), webservice);
			}
		}.start();
	}
}
