/*
 * Builds Navajo request documents for the digital match form of the match held in DWFManager and
 * passes each to genericRequest, inherited from Async, with a union id and a memberportal service
 * path. Many public methods first check DWFManager.isCorrect() and report a failed check, or a
 * rejected search text, through listener.onError on the caller's thread. Otherwise they assemble
 * the document on a new background thread, so any later callbacks come from genericRequest. Match,
 * form, details, team and event data are read from DWFManager inside run(), so they reflect its
 * state when the thread executes, except where a match is passed in. The live upload methods run
 * on the caller's thread and send no listener.
 */
package com.priverix.sportlinked.dwf;

import android.app.Activity;
import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.asyncs.Async;
import com.priverix.sportlinked.constants.MatchEvent;
import com.priverix.sportlinked.dwf.live.DWFLiveActivity;
import com.priverix.sportlinked.model.BackendUser;
import com.priverix.sportlinked.model.ClubUser;
import com.priverix.sportlinked.model.Official;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.ProgramItemMatch;
import com.priverix.sportlinked.model.ProgramItemMatchSecretary;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.TeamMember;
import com.priverix.sportlinked.model.User;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

/**
 * Static helpers only; each request method builds its own Navajo, so concurrent calls share
 * nothing but DWFManager's state and the objects it hands out.
 */
public class DWFAsync extends Async {

	/**
	 * Same request as getMatchForm(context, listener) but sent to the live service path; the id
	 * and union still come from DWFManager.getMatch().
	 */
	public static void getMatchFormLive(final Context context,
			ProgramItemMatch match, final WebserviceListener listener) {
		getMatchForm(context, listener, true);
	}

	public static void getMatchForm(final Context context,
			final WebserviceListener listener) {
		getMatchForm(context, listener, false);
	}

	/**
	 * Sends only the match id from DWFManager.getMatch(). The live flag picks between the two
	 * service paths. With no isCorrect() check, a missing current match makes the background
	 * thread fail instead of calling the listener.
	 */
	public static void getMatchForm(final Context context,
			final WebserviceListener listener, final boolean live) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory nf = NavajoFactory.getInstance();
				Navajo navajo = nf.createNavajo();
				Message msg = nf.createMessage(navajo, "Input");
				msg.addProperty(nf.createProperty(navajo, "MatchId", "integer", String.valueOf(DWFManager.getMatch().getMatchId()), 10, "", "out"));
				navajo.addMessage(msg);

				genericRequest(
						context,
						navajo,
						listener,
						DWFManager.getMatch().getUnionId(),
						live ? "memberportal/external/matchreport/live/ProcessQueryMatchForm"
								: "memberportal/external/matchreport/ProcessQueryMatchForm");
			}
		}.start();
	}

	/**
	 * Sends an empty Navajo document; the union id of the current match is the only input the
	 * request carries.
	 */
	public static void loadChargeCodes(final Context context,
			final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory nf = NavajoFactory.getInstance();
				Navajo navajo = nf.createNavajo();
				genericRequest(context, navajo, listener, DWFManager.getMatch()
						.getUnionId(),
						"memberportal/external/matchreport/ProcessGetChargeCodes");
			}
		}.start();
	}

	/**
	 * Rejects the search before any thread starts. If the form is not correct, listener gets
	 * reload_dwf. A trimmed query that still contains a space gets search_with_multiple_terms. For
	 * example, " smith " passes and "john smith" is rejected. Unlike searchOfficial, this rule
	 * also applies to super users.
	 */
	public static void searchPerson(final Context context, final String query,
			final String initial, final String clublistOverride,
			final Team team, final boolean matchTeamHomeClub,
			final boolean matchTeamPlayers, final boolean isSuperUser,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else if (query.trim().contains(" "))
			listener.onError(R.string.search_with_multiple_terms, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{ // MatchForm
						// MatchRole is HOMECLUB or AWAYCLUB from matchTeamHomeClub, and
						// TeamPersonSearchType switches between PLAYER_DEFAULT and CLUBMEMBER.
						Message msg = nf.createMessage(navajo, "MatchForm");
						msg.addProperty(nf.createProperty(navajo, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "MatchRole",
								"string", matchTeamHomeClub ? "HOMECLUB"
										: "AWAYCLUB", 10, "", "out"));
						msg.addProperty(nf
								.createProperty(navajo,
										"TeamPersonSearchType", "string",
										matchTeamPlayers ? "PLAYER_DEFAULT"
												: "CLUBMEMBER", 10, "", "out"));
						navajo.addMessage(msg);
					}
					{ // SearchCriteria
						Message msg = nf.createMessage(navajo, "SearchCriteria");
						msg.addProperty(nf.createProperty(navajo,
								"SearchString", "string", query.trim(), 10, "",
								"out"));
						// isSuperUser is sent as LimitSearch, so a super user produces "true".
						msg.addProperty(nf.createProperty(navajo, "LimitSearch",
								"boolean", String.valueOf(isSuperUser), 10, "",
								"out"));
						// clublistOverride is sent under the BirthYear property. It and initial
						// are only added when non-null, so a null value leaves the property out
						// instead of sending an empty one.
						if (clublistOverride != null)
							msg.addProperty(nf.createProperty(navajo,
									"BirthYear", "integer", clublistOverride,
									10, "", "out"));
						if (initial != null)
							msg.addProperty(nf.createProperty(navajo, "Initial",
									"string", initial, 10, "", "out"));
						navajo.addMessage(msg);
					}

					// The union id comes from the team argument here, not from the current match
					// as in the other requests.
					genericRequest(
							context,
							navajo,
							listener,
							team.getUnionId(),
							"memberportal/external/matchreport/ProcessSearchMatchPerson");
				}
			}.start();
	}

	/**
	 * Same pre-checks as searchPerson, except that a super user may search with a query containing
	 * spaces.
	 */
	public static void searchOfficial(final Context context,
			final String query, final String initial,
			final String clublistOverride, final String officialTypeCode,
			final boolean searchInClub, final boolean searchInUnion,
			final String unionId, final boolean isSuperUser,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else if (!isSuperUser && query.trim().contains(" "))
			listener.onError(R.string.search_with_multiple_terms, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(navajo, "Input");
						msg.addProperty(nf.createProperty(navajo, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						navajo.addMessage(msg);
					}
					{ // SearchCriteria
						Message msg = nf.createMessage(navajo, "SearchCriteria");
						msg.addProperty(nf.createProperty(navajo,
								"SearchString", "string", query.trim(), 10, "",
								"out"));
						// GameType is taken from DWFManager at the time the thread runs.
						// ClubSearchList is filled from the unionId argument.
						msg.addProperty(nf.createProperty(navajo, "OfficialType",
								"string", officialTypeCode, 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "GameType",
								"string", DWFManager.getGameType(), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "SearchInClub",
								"boolean",
								String.valueOf(searchInClub), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "SearchInUnion",
								"boolean",
								String.valueOf(searchInUnion), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo,
								"ClubSearchList", "string",
								unionId, 10, "", "out"));
						if (clublistOverride != null)
							msg.addProperty(nf.createProperty(navajo,
									"BirthYear", "integer", clublistOverride,
									10, "", "out"));
						if (initial != null)
							msg.addProperty(nf.createProperty(navajo, "Initial",
									"string", initial, 10, "", "out"));
						navajo.addMessage(msg);
					}

					genericRequest(
							context,
							navajo,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessSearchMatchOfficial");
				}
			}.start();
	}

	/**
	 * Same pre-checks as searchOfficial. The search is scoped to the clubs of the home and away
	 * teams, so DWFManager must have both teams loaded.
	 */
	public static void searchClubReferee(final Context context,
			final String query, final boolean isSuperUser,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else if (!isSuperUser && query.trim().contains(" "))
			listener.onError(R.string.search_with_multiple_terms,Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{ // SearchCriteria
						Message msg = nf.createMessage(navajo, "SearchCriteria");
						msg.addProperty(nf.createProperty(navajo,
								"SearchString", "string", query.trim(), 10, "",
								"out"));
						msg.addProperty(nf.createProperty(navajo,
								"HomeOrganizationId", "string", DWFManager.getHomeTeam()
										.getClubId(), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo,
								"AwayOrganizationId", "string", DWFManager.getAwayTeam()
										.getClubId(), 10, "", "out"));
						navajo.addMessage(msg);
					}

					genericRequest(
							context,
							navajo,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessSearchClubReferee");
				}
			}.start();
	}

	/**
	 * Sends the whole match state in one request: Input, a MatchEventsWrapper, a MatchFormWrapper,
	 * then a HomeTeamWrapper and an AwayTeamWrapper, in that order.
	 */
	public static void updateMatchEventsAndTeams(final Context context,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(n, "Input");
						msg.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						n.addMessage(msg);
					}
					{ // MatchEvents
						Message me = nf.createMessage(n, "MatchEvents");
						me.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						// The mongo id is read with getMatchEvents(false), while the event list
						// below is iterated with getMatchEvents(true).
						me.addProperty(nf.createProperty(n, "_id", "string",
								String.valueOf(DWFManager
										.getMatchEvents(false).getMongoId()),
								10, "", "out"));
						Message me_array = nf.createMessage(n, "MatchEvent",
								"array");
						for (DWFMatchEvent mmevent : DWFManager
								.getMatchEvents(true)) {
							// Events whose toElement returns null are skipped, so the array may
							// hold fewer entries than the event list.
							Message element = mmevent.toElement(nf, n, false);
							if (element != null)
								me_array.addElement(element);
						}
						me.addMessage(me_array);

						{ // MatchEventsWrapper
							// The wrapper holds the MatchEvents message built above followed by
							// the events' own mongo message.
							Message mew = nf.createMessage(n,
									"MatchEventsWrapper");
							mew.addMessage(me);
							mew.addMessage(DWFManager.getMatchEvents(false)
									.getMongo());
							n.addMessage(mew);
						}
					}
					{ // MatchFormWrapper
						Message mfw = nf.createMessage(n, "MatchFormWrapper");
						mfw.addMessage(DWFManager.getMatchForm());
						mfw.addMessage(DWFManager.getMatchDetails());
						mfw.addMessage(DWFManager.getMongo());
						n.addMessage(mfw);
					}
					// Runs the same block twice: first for the home team (true), then for the away
					// team (false). Each pass yields a wrapper named HomeTeamWrapper or
					// AwayTeamWrapper.
					for (boolean ishome : new boolean[] { true, false }) {
						{ // (Home|Away)TeamWrapper
							Message tw = nf
									.createMessage(n,
											(ishome ? "Home" : "Away")
													+ "TeamWrapper");
							{ // MatchForm
								Message f = nf.createMessage(n, "MatchForm");
								f.addProperty(nf.createProperty(n, "MatchId",
										"integer",
										String.valueOf(DWFManager.getMatch()
												.getMatchId()), 10, "", "out"));
								f.addProperty(nf.createProperty(n, "TeamId",
										"integer",
										String.valueOf(DWFManager.getTeam(ishome).getTeamId()), 10,
										"", "out"));
								f.addProperty(nf.createProperty(n, "MongoId",
										"string",
										DWFManager.getTeam(ishome)
												.getMongoId(), 10, "", "out"));
								tw.addMessage(f);
							}

							Message mp_array = nf.createMessage(n,
									"MatchPersons", "array");
							// Removed members go first as delete elements, skipping any null.
							// Every current member follows as a full element, so one array carries
							// both deletions and the present roster.
							for (TeamMember mmperson : DWFManager.getTeam(ishome)
									.getRemoved()) {
								Message element = mmperson.toDeleteElement(nf, n);
								if (element != null)
									mp_array.addElement(element);
							}
							for (TeamMember mmperson : DWFManager.getTeam(ishome)) {
								mp_array.addElement(mmperson.toElement(nf, n,
										null));
							}
							tw.addMessage(mp_array);
							tw.addMessage(DWFManager.getTeam(ishome).getMongo());

							n.addMessage(tw);
						}
					}

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessUpdateMatchEventsAndMatchPersons");
				}
			}.start();
	}

	/**
	 * Sends only the match id and the given team's id; the union still comes from the current
	 * match.
	 */
	public static void refreshQuickSearch(final Context context,
			final Team team, final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(n, "Input");
						msg.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						msg.addProperty(nf.createProperty(n, "TeamId",
								"integer", String.valueOf(team.getTeamId()),
								10, "", "out"));
						n.addMessage(msg);
					}

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessRefreshQuickSearch");
				}
			}.start();
	}

	/**
	 * overridePlayerWarnings is sent under BlockWhenApproved in Input. The team's MatchForm, a
	 * MatchPersons array and the team's mongo message follow.
	 */
	public static void updateTeamDWF(final Context context, final Team team,
			final boolean overridePlayerWarnings,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(n, "Input");
						msg.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						msg.addProperty(nf.createProperty(n,
								"BlockWhenApproved", "boolean",
								String.valueOf(overridePlayerWarnings), 10, "",
								"out"));
						n.addMessage(msg);
					}
					{ // MatchForm

						Message f = nf.createMessage(n, "MatchForm");
						f.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						f.addProperty(nf.createProperty(n, "TeamId",
								"integer", String.valueOf(team.getTeamId()),
								10, "", "out"));
						f.addProperty(nf.createProperty(n, "MongoId", "string",
								team.getMongoId(), 10, "",
								"out"));
						n.addMessage(f);
					}
					{ // MatchPersons
						Message f = nf.createMessage(n, "MatchPersons", "array");
						// Same order as in updateMatchEventsAndTeams: delete elements for removed
						// members first, null ones skipped, then an element for every current
						// member.
						for (TeamMember mmperson : team.getRemoved()) {
							Message element = mmperson.toDeleteElement(nf, n);
							if (element != null)
								f.addElement(element);
						}
						for (TeamMember mmperson : team) {
							f.addElement(mmperson.toElement(nf, n, null));
						}
						n.addMessage(f);
					}
					n.addMessage(team.getMongo());

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessUpdateMatchPersons");
				}
			}.start();
	}

	public static void deleteOfficial(final Context context,
			final Official official, final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();

					// The whole request is the single message built by official.toDeleteElement
					// for the current match id.
					n.addMessage(official.toDeleteElement(nf, n, DWFManager
							.getMatch().getMatchId()));

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessDeleteMatchOfficial");
				}
			}.start();
	}

	/**
	 * A MatchForm with the match id comes first, then the official's insert message built with the
	 * caller's sequenceNumber.
	 */
	public static void insertOfficial(final Context context,
			final Official official, final int sequenceNumber,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // MatchForm
						Message msg = nf.createMessage(n, "MatchForm");
						msg.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						n.addMessage(msg);
					}
					n.addMessage(official.toInsertElement(nf, n, sequenceNumber));

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessInsertMatchOfficial");
				}
			}.start();
	}

	/**
	 * Sends the team's form entry, all current members and the team's mongo message. Removed
	 * members are not sent here. A CaptainApproval block and the OverrideWarnings flag follow.
	 */
	public static void updateCaptainApproval(final Context context,
			final boolean overridePlayerWarnings, final Team team,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{ // MatchForm
						Message msg = nf.createMessage(navajo, "MatchForm");
						msg.addProperty(nf.createProperty(navajo, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "TeamId",
								"integer", String.valueOf(team.getTeamId()),
								10, "", "out"));
						msg.addProperty(nf.createProperty(navajo, "MongoId",
								"string", team.getMongoId(), 10,
								"", "out"));
						navajo.addMessage(msg);
					}
					{ // MatchPersons
						Message msg = nf.createMessage(navajo, "MatchPersons",
								"array");
						for (TeamMember mmperson : team) {
							msg.addElement(mmperson.toElement(nf, navajo, null));
						}
						navajo.addMessage(msg);
					}
					navajo.addMessage(team.getMongo());

					{ // CaptainApproval
						Message msg = nf.createMessage(navajo,
								"CaptainApproval");
						msg.addMessage(DWFManager.getMatchForm());
						// SelectedTeamId is added to the message object returned by
						// getMatchDetails(), not to a new message built here.
						Message matchDetails = DWFManager.getMatchDetails();
						matchDetails.addProperty(nf.createProperty(navajo,
								"SelectedTeamId", "integer",
								String.valueOf(team.getTeamId()), 10, "", "out"));
						msg.addMessage(matchDetails);
						msg.addMessage(DWFManager.getMongo());

						navajo.addMessage(msg);
					}
					{ // Input
						Message msg = nf.createMessage(navajo, "Input");
						msg.addProperty(nf.createProperty(navajo,
								"OverrideWarnings", "boolean",
								String.valueOf(overridePlayerWarnings), 10, "",
								"out"));
						navajo.addMessage(msg);
					}

					genericRequest(
							context,
							navajo,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessUpdateCaptainApproval");
				}
			}.start();
	}

	/**
	 * With fromTeam null, every event is sent via toElement(..., false), and the form, details and
	 * mongo go along in a MatchFormWrapper. With a team, only its SUBSTITUTE events are sent via
	 * toElement(..., true), plus delete elements for removed events. FromTeam=true is then set and
	 * the MatchFormWrapper is left out.
	 */
	public static void updateMatchEvents(final Context context,
			final Team fromTeam, final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(n, "Input");
						msg.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						n.addMessage(msg);
					}
					{ // MatchEvents
						Message me = nf.createMessage(n, "MatchEvents");
						me.addProperty(nf.createProperty(n, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						me.addProperty(nf.createProperty(n, "_id", "string",
								String.valueOf(DWFManager
										.getMatchEvents(false).getMongoId()),
								10, "", "out"));
						Message me_array = nf.createMessage(n, "MatchEvent",
								"array");

						if (fromTeam == null) {
							for (DWFMatchEvent mmevent : DWFManager
									.getMatchEvents(true)) {
								Message element = mmevent.toElement(nf, n, false);
								if (element != null)
									me_array.addElement(element);
							}
						} else {
							// filter(MatchEvent.SUBSTITUTE, fromTeam) narrows the list before
							// serializing, so other event types of that team are not part of this
							// request.
							for (DWFMatchEvent mmevent : DWFManager
									.getMatchEvents(true).filter(
											MatchEvent.SUBSTITUTE, fromTeam)) {
								Message element = mmevent.toElement(nf, n, true);
								if (element != null)
									me_array.addElement(element);
							}
							// Removed events are read from getMatchEvents(false) and only sent on
							// the team path; the fromTeam == null path sends no deletions.
							for (DWFMatchEvent mmevent : DWFManager
									.getMatchEvents(false).getRemoved()) {
								Message element = mmevent.toDeleteElement(nf, n);
								if (element != null)
									me_array.addElement(element);
							}
						}
						me.addMessage(me_array);

						{ // MatchEventsWrapper
							Message mew = nf.createMessage(n,
									"MatchEventsWrapper");
							if (fromTeam != null) {
								mew.addProperty(nf.createProperty(n,
										"FromTeam", "boolean",
										String.valueOf(true), 10, "", "out"));
							}
							mew.addMessage(me);
							mew.addMessage(DWFManager.getMatchEvents(false)
									.getMongo());
							n.addMessage(mew);
						}
					}
					if (fromTeam == null) { // MatchFormWrapper
						Message mfw = nf.createMessage(n, "MatchFormWrapper");
						mfw.addMessage(DWFManager.getMatchForm());
						mfw.addMessage(DWFManager.getMatchDetails());
						mfw.addMessage(DWFManager.getMongo());
						n.addMessage(mfw);
					}
					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessUpdateMatchEvents");
				}
			}.start();
	}

	/**
	 * Sends only three values in Input: errorIfCharged as BlockWhenApproved, the current match id
	 * as ActivityId, and the team id. The service path is the presence service, not the
	 * matchreport one.
	 */
	public static void updateMatchReportFromPresenceList(
			final Context context, final Team team,
			final boolean errorIfCharged, final WebserviceListener listener) {
		// Skips the DWFManager.isCorrect() check. The request carries no members, so an empty team
		// is filled from the presence list as well.
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo n = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(n, "Input");
						msg.addProperty(nf.createProperty(n,
								"BlockWhenApproved", "boolean",
								String.valueOf(errorIfCharged), 10, "", "out"));
						msg.addProperty(nf.createProperty(n, "ActivityId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						msg.addProperty(nf.createProperty(n, "TeamId",
								"integer", String.valueOf(team.getTeamId()),
								10, "", "out"));
						n.addMessage(msg);
					}

					genericRequest(
							context,
							n,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/presence/ProcessChangeMatchReportFromPresenceList");
				}
			}.start();
	}

	/**
	 * Sends two Input messages: one with the match id first, another with OverrideWarnings last.
	 * MatchForm and MatchDetails are the messages returned by DWFManager, extended with the team's
	 * MongoId, TeamId and SelectedTeamId.
	 */
	public static void setTeamApproved(final Context context,
			final boolean overridePlayerWarnings, final Team teamToApprove,
			final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{ // Input
						Message msg = nf.createMessage(navajo, "Input");
						msg.addProperty(nf.createProperty(navajo, "MatchId",
								"integer",
								String.valueOf(DWFManager.getMatch()
										.getMatchId()), 10, "", "out"));
						navajo.addMessage(msg);
					}
					{ // MatchForm
						Message msg = DWFManager.getMatchForm();
						msg.addProperty(nf.createProperty(navajo, "MongoId",
								"string",
								String.valueOf(teamToApprove.getMongoId()), 10,
								"", "out"));
						msg.addProperty(nf.createProperty(navajo, "TeamId",
								"integer",
								String.valueOf(teamToApprove.getTeamId()), 10,
								"", "out"));
						navajo.addMessage(msg);
					}
					{ // MatchDetails
						Message msg = DWFManager.getMatchDetails();
						msg.addProperty(nf.createProperty(navajo,
								"SelectedTeamId", "integer",
								String.valueOf(teamToApprove.getTeamId()), 10,
								"", "out"));
						navajo.addMessage(msg);
					}
					{ // MatchPersons
						Message msg = nf.createMessage(navajo, "MatchPersons",
								"array");
						// Called before the members are serialized, so whatever setPlayersPassesOk
						// changes on the members is reflected in the elements sent.
						teamToApprove.setPlayersPassesOk();
						for (TeamMember mmperson : teamToApprove) {
							msg.addElement(mmperson.toElement(nf, navajo, null));
						}
						navajo.addMessage(msg);
					}
					navajo.addMessage(teamToApprove.getMongo());
					{ // Input
						Message msg = nf.createMessage(navajo, "Input");
						msg.addProperty(nf.createProperty(navajo,
								"OverrideWarnings", "boolean",
								String.valueOf(overridePlayerWarnings), 10, "",
								"out"));
						navajo.addMessage(msg);
					}

					genericRequest(
							context,
							navajo,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessUpdateTeamLocked");
				}
			}.start();
	}

	/**
	 * Overload for the simple match form. It has no isCorrect() check and sends the two scores as
	 * integers, e.g. 3 and 1 become "3" and "1".
	 */
	public static void finalizeMatch(final Context context,
			final int homeScore, final int awayScore,
			final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory nf = NavajoFactory.getInstance();
				Navajo navajo = nf.createNavajo();
				{ // Input
					Message msg = nf.createMessage(navajo, "Input");
					msg.addProperty(nf.createProperty(navajo, "MatchId",
							"integer", String.valueOf(DWFManager.getMatch()
									.getMatchId()), 10, "", "out"));
					msg.addProperty(nf.createProperty(navajo, "HomeScore",
							"integer", String.valueOf(homeScore), 10, "", "out"));
					msg.addProperty(nf.createProperty(navajo, "AwayScore",
							"integer", String.valueOf(awayScore), 10, "", "out"));
					// DisciplineStatus is the value of the option currently selected on the simple
					// form's DisciplineStatus property. The property and a selected option must
					// exist when the thread runs.
					msg.addProperty(nf
							.createProperty(navajo, "DisciplineStatus",
									"string", DWFManager.getSimpleMatchForm()
											.getProperty("DisciplineStatus")
											.getSelected().getValue(), 10, "",
									"out"));

					navajo.addMessage(msg);
				}

				genericRequest(
						context,
						navajo,
						listener,
						DWFManager.getMatch().getUnionId(),
						"memberportal/external/matchreport/simpleform/ProcessFinalizeSimpleMatchForm");
			}
		}.start();
	}

	/**
	 * updateGoals runs first on the background thread, so the form and details sent below include
	 * the goals as they stand at send time.
	 */
	public static void finalizeMatch(final Context context,
			final User finalizedBy, final WebserviceListener listener) {
		if (!DWFManager.isCorrect())
			listener.onError(R.string.reload_dwf, Style.ALERT);
		else
			new Thread() {
				@Override
				public void run() {
					DWFManager.updateGoals();
					NavajoFactory nf = NavajoFactory.getInstance();
					Navajo navajo = nf.createNavajo();
					{// determine user:
						// The checks run in order and the first match wins. A ClubUser with club
						// id 42 gives "ORGANIZATION;42", and a BackendUser gives "UNION;" plus its
						// union id. A secretary match gives "SECRETARY;" plus the person id, and
						// an official gives "OFFICIAL;" plus the person id. Anything else stays
						// "unknown".
						String user_txt = "unknown";
						if (finalizedBy instanceof ClubUser)
							user_txt = "ORGANIZATION;"
									+ ((ClubUser) finalizedBy).getClubId();
						else if (finalizedBy instanceof BackendUser)
							user_txt = "UNION;" + finalizedBy.getUnionId();
						else if (DWFManager.getMatch() instanceof ProgramItemMatchSecretary)
							user_txt = "SECRETARY;"
									+ ((Person) finalizedBy).getPersonId();
						else if (DWFManager.isOfficial(finalizedBy))
							user_txt = "OFFICIAL;"
									+ ((Person) finalizedBy).getPersonId();
						Message msg = nf.createMessage(navajo, "MatchAttribute");
						msg.addProperty(nf.createProperty(navajo,
								"FinalizedBy", "string", user_txt, 10, "", "out"));
						navajo.addMessage(msg);
					}
					{
						Message msg = DWFManager.getMatchForm();
						// Marks the form as authorized on the shared form message before it is
						// sent, and UpdateAsynchronously=false is added to the same message.
						msg.getProperty("OfficialAuthorized").setSelected("1");
						msg.addProperty(nf.createProperty(navajo,
								"UpdateAsynchronously", "boolean",
								String.valueOf(false), 10, "", "out"));
						navajo.addMessage(msg);
					}
					navajo.addMessage(DWFManager.getMatchDetails());
					navajo.addMessage(DWFManager.getMongo());

					genericRequest(
							context,
							navajo,
							listener,
							DWFManager.getMatch().getUnionId(),
							"memberportal/external/matchreport/ProcessFinalizeMatch");
				}
			}.start();
	}

	/**
	 * Runs on the caller's thread. uploadFile reads the whole file there and passes no listener,
	 * so the caller gets no result callback.
	 */
	public static void liveUpdateEvents(final File file, DWFLiveActivity activity) {
		uploadFile(
				"memberportal/external/matchreport/live/ProcessUpdateMatchEvents",
				file, activity);
	}

	public static void liveUpdateTeam(final File file, int teamid,
			DWFLiveActivity activity) {
		// Only a teamid equal to the home team's id goes to the home path; any other value,
		// including one matching neither team, goes to the away path.
		if (teamid == DWFManager.getHomeTeam().getTeamId()) {
			uploadFile(
					"memberportal/external/matchreport/live/ProcessUpdateHomeTeam",
					file, activity);
		} else {
			uploadFile(
					"memberportal/external/matchreport/live/ProcessUpdateAwayTeam",
					file, activity);
		}
	}

	/**
	 * Reads the file in full into one Data string property next to the match id, then sends it to
	 * the given target. A failure is not reported to the activity.
	 */
	private static void uploadFile(final String target, final File file,
			DWFLiveActivity activity) {
		NavajoFactory nf = NavajoFactory.getInstance();
		Navajo n = nf.createNavajo();
		{ // Data
			Message data = nf.createMessage(n, "Data");
			data.addProperty(nf.createProperty(n, "MatchId", "integer",
					String.valueOf(DWFManager.getMatch().getMatchId()), 10, "",
					"out"));
			{
				String contents = null;
				FileInputStream stream = null;
				try {
					stream = new FileInputStream(file);
					// The file is memory-mapped read-only from offset 0 to its size and decoded
					// with the platform default charset. Bytes written in another encoding may
					// come out altered.
					FileChannel fc = stream.getChannel();
					MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY,
							0, fc.size());
					contents = Charset.defaultCharset().decode(bb).toString();
				} catch (IOException e) {
					return;
				} finally {
					try {
						if (stream != null)
							stream.close();
					} catch (IOException e) {
						// A failure on close also returns, which drops contents that were already
						// read, so nothing is uploaded in that case either.
						return;
					}
				}
				data.addProperty(nf.createProperty(n, "Data", "string",
						contents, 10, "", "out"));
			}
			n.addMessage(data);
		}
		// The activity is the context and the listener is null.
		genericRequest(activity, n, null, DWFManager.getMatch().getUnionId(), target);
	}

	/**
	 * Unlike the other methods, the match id and union id come from the match argument. The
	 * request therefore works before DWFManager holds a current match.
	 */
	public static void getLiveAccess(Activity activity,
			final ProgramItemMatch match, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory nf = NavajoFactory.getInstance();
				Navajo navajo = nf.createNavajo();
				// Input
				Message msg = nf.createMessage(navajo, "Input");
				msg.addProperty(nf.createProperty(navajo, "MatchId", "integer",
						String.valueOf(match.getMatchId()), 10, "", "out"));
				navajo.addMessage(msg);

				genericRequest(
						activity,
						navajo,
						listener,
						match.getUnionId(),
						"memberportal/external/matchreport/live/ProcessGetLiveAccess");
			}
		}.start();
	}

	/**
	 * Sends only the current match's id to the live query service; there is no isCorrect() check,
	 * so DWFManager must already hold a match.
	 */
	public static void getLiveUpdate(Activity activity, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory nf = NavajoFactory.getInstance();
				Navajo navajo = nf.createNavajo();
				// Input
				Message msg = nf.createMessage(navajo, "Input");
				msg.addProperty(nf.createProperty(navajo, "MatchId", "integer",
						String.valueOf(DWFManager.getMatch().getMatchId()), 10,
						"", "out"));
				navajo.addMessage(msg);

				genericRequest(
						activity,
						navajo,
						listener,
						DWFManager.getMatch().getUnionId(),
						"memberportal/external/matchreport/live/ProcessQueryLiveUpdate");
			}
		}.start();
	}
}
