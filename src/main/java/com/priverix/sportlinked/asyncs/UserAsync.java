package com.priverix.sportlinked.asyncs;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.sportlinked.model.ClubPerson;
import com.priverix.sportlinked.model.Favoritable;
import com.priverix.sportlinked.model.HasClubId;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.Team;
import com.priverix.sportlinked.model.User;

import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Account and user web service calls. Each request carries one Input message and runs on its own
 * new thread. Account calls go without a union id; user calls carry the user's ids.
 */
public class UserAsync extends Async {

	/**
	 * The token in the answer is stored before the listener gets the document.
	 */
	public static void login(final Context context, final String email, final String password, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessLogin", context, null, null, credentials(email, password), storeToken(context, listener));
	}

	/**
	 * Accepts the terms for a single account; the answer has the same shape as login's.
	 */
	public static void addApplication(final Context context, final String email, final String password, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessAddApplication", context, null, null, credentials(email, password), storeToken(context, listener));
	}

	public static void registerAccount(final Context context, final String email, final String password, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessRegisterAccount", context, null, null, credentials(email, password), listener);
	}

	public static void requestNewPassword(final Context context, final String email, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessRequestNewPassword", context, null, null, new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "Email", "string", email, 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * Links the signed-in account to the chosen person, under that person's union.
	 */
	public static void linkDirect(final Context context, final Person person, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessLinkPerson", context, person, person.getUnionId(), null, listener);
	}

	public static void deleteAccount(final Context context, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessDeleteAccount", context, null, null, null, listener);
	}

	public static void getFavorites(final Context context, final User user, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessQueryFavorites", context, user, user.getUnionId(), null, listener);
	}

	/**
	 * Answers with the user's favorites, like getFavorites.
	 */
	public static void addFavorite(final Context context, final Favoritable favoritable, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessInsertFavorite", context, null, favoritable.getUnionId(), favoriteInput(favoritable), listener);
	}

	/**
	 * Answers with the user's favorites, like getFavorites.
	 */
	public static void removeFavorite(final Context context, final Favoritable favoritable, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessDeleteFavorite", context, null, favoritable.getUnionId(), favoriteInput(favoritable), listener);
	}

	/**
	 * objectType is PERSON, TEAM or CLUB. Filters that are null are left out.
	 */
	public static void searchFavorite(final Context context, final String searchString, final String initial, final String birthYear, final String teamName, final String unionId, final String objectType,
			WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessSearchFavorites", context, null, unionId, new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "SearchString", "string", searchString, 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "ObjectType", "string", objectType, 10, "", "out"));
				if (initial != null) {
					input.addProperty(factory.createProperty(doc, "Initial", "string", initial, 10, "", "out"));
				}
				if (birthYear != null) {
					input.addProperty(factory.createProperty(doc, "BirthYear", "integer", birthYear, 10, "", "out"));
				}
				if (teamName != null) {
					input.addProperty(factory.createProperty(doc, "TeamName", "string", teamName, 10, "", "out"));
				}
			}
		}, listener);
	}

	public static void getProgram(final Context context, final User user, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessQueryProgram", context, user, user.getUnionId(), null, listener);
	}

	/**
	 * The same service PersonAsync.getCompetitionDataForPerson uses, here with the user's own ids.
	 */
	public static void getCompetitionDataForUser(final Context context, final User user, WebserviceListener listener) {
		sendRequest("memberportal/external/competition/ProcessQueryCompetitionDataForUser", context, user, user.getUnionId(), null, listener);
	}

	/**
	 * The server mails the calendar link: for the whole program, or for one team when team is not
	 * null.
	 */
	public static void getIcalLink(final Context context, final User user, final Team team, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessSendIcalLink", context, user, team != null ? team.getUnionId() : user.getUnionId(), team == null ? null : new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "TeamId", "integer", String.valueOf(team.getTeamId()), 10, "", "out"));
			}
		}, listener);
	}

	public static void getClubsForUser(final Context context, final User user, WebserviceListener listener) {
		sendRequest("memberportal/external/user/ProcessQueryClubs", context, user, user.getUnionId(), null, listener);
	}

	private static CustomInput credentials(final String email, final String password) {
		return new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "Email", "string", email, 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "Password", "string", password, 10, "", "out"));
			}
		};
	}

	private static CustomInput favoriteInput(final Favoritable favoritable) {
		return new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "ObjectType", "string", favoritable.getObjectTypeForFavorites(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "ObjectId", "string", favoritable.getObjectIdForFavorites(), 10, "", "out"));
			}
		};
	}

	/**
	 * Keeps Token/Token of a sign-in answer, then passes every callback on unchanged.
	 */
	private static WebserviceListener storeToken(final Context context, final WebserviceListener listener) {
		return new WebserviceListener() {
			@Override
			public void onResult(Navajo result) {
				Property token = result.getProperty("Token/Token");
				if (token != null && token.getValue() != null) {
					Token.store(context, token.getValue());
				}
				listener.onResult(result);
			}

			@Override
			public void onError(int messageId, Style style) {
				listener.onError(messageId, style);
			}

			@Override
			public void onConditionErrors(Message conditionErrors) {
				listener.onConditionErrors(conditionErrors);
			}
		};
	}

	/**
	 * Input gets the ids the user has: PersonId for a person, PersonInternalId for a club person and
	 * ClubId for club logins. A guest, a backend user or a null user adds none. customInput runs
	 * after them, before Input is attached.
	 */
	private static void sendRequest(final String webservice, final Context context, final User user, final String unionId, final CustomInput customInput, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo doc = factory.createNavajo();

				Message input = factory.createMessage(doc, "Input");
				if (user instanceof Person) {
					input.addProperty(factory.createProperty(doc, "PersonId", "string", ((Person) user).getPersonId(), 10, "", "out"));
				}
				if (user instanceof ClubPerson) {
					input.addProperty(factory.createProperty(doc, "PersonInternalId", "string", ((ClubPerson) user).getPersonInternalId(), 10, "", "out"));
				}
				if (user instanceof HasClubId) {
					input.addProperty(factory.createProperty(doc, "ClubId", "string", ((HasClubId) user).getClubId(), 10, "", "out"));
				}
				if (customInput != null) {
					customInput.customInput(input, factory, doc);
				}
				doc.addMessage(input);
				genericRequest(context, doc, listener, unionId, webservice);
			}
		}.start();
	}
}
