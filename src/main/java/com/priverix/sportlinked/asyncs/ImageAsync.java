package com.priverix.sportlinked.asyncs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.navajo.document.Property;
import com.priverix.navajo.document.types.Binary;
import com.priverix.sportlinked.model.Club;
import com.priverix.sportlinked.model.Match;
import com.priverix.sportlinked.model.MediaItem;
import com.priverix.sportlinked.model.Person;
import com.priverix.sportlinked.model.SentimentImageHash;
import com.priverix.sportlinked.model.Union;
import com.priverix.sportlinked.model.User;

import java.io.ByteArrayOutputStream;

/**
 * Image web service calls. The queries answer with a Binary message (NavajoBitmap); the match
 * photo upload and complaint answer with the match's photos, like MatchAsync.getMediaForMatch.
 * Each request runs on its own new thread.
 */
public class ImageAsync extends Async {

	public static void getClubLogoFromServer(final Context context, final Club club, WebserviceListener listener) {
		sendRequest("memberportal/external/image/ProcessQueryClubLogo", context, club.getUnionId(), new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "ClubId", "string", club.getClubId(), 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * Only the union id goes with the request.
	 */
	public static void getLiveBanner(final Context context, final Union union, WebserviceListener listener) {
		sendRequest("memberportal/external/image/ProcessQueryLiveBanner", context, union.getUnionId(), null, listener);
	}

	/**
	 * The hash names one size (full or thumb) of a match photo.
	 */
	public static void getMediaItem(final Context context, final String unionId, final String hash, WebserviceListener listener) {
		sendRequest("memberportal/external/image/ProcessQueryMatchPhoto", context, unionId, new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "Hash", "string", hash, 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * Forced asks for the photo whatever the person's photo settings; it is used where persons see
	 * their own photo.
	 */
	public static void getPersonImageFromServer(final Context context, final Person person, WebserviceListener listener, final boolean forced) {
		sendRequest("memberportal/external/image/ProcessQueryPersonImage", context, person.getUnionId(), new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "PersonId", "string", person.getPersonId(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "Forced", "boolean", String.valueOf(forced), 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * The hash comes from the home content, so the request goes under the current user's union.
	 */
	public static void getSentimentImage(final Context context, final SentimentImageHash sentimentImageHash, WebserviceListener listener) {
		User user = User.getUser(context);
		sendRequest("memberportal/external/image/ProcessQuerySentimentImage", context, user != null ? user.getUnionId() : null, new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "Hash", "string", sentimentImageHash.getHash(), 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * Like PersonAsync.updatePhotoForPerson, the bitmap is encoded as JPEG at quality 85 on the
	 * background thread.
	 */
	public static void uploadMatchPhoto(final Activity activity, final Match match, final Bitmap bitmap, WebserviceListener listener) {
		sendRequest("memberportal/external/image/ProcessInsertMatchPhoto", activity, match.getUnionId(), new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "MatchId", "integer", String.valueOf(match.getMatchId()), 10, "", "out"));
				Property photoProp = factory.createProperty(doc, "Photo", "binary", null, 10, "", "out");
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
				photoProp.setValue(new Binary(byteArrayOutputStream.toByteArray()));
				input.addProperty(photoProp);
			}
		}, listener);
	}

	public static void sendComplaint(final Activity activity, final String reason, final Match match, final MediaItem mediaItem, WebserviceListener listener) {
		sendRequest("memberportal/external/image/ProcessSendMatchPhotoComplaint", activity, match.getUnionId(), new CustomInput() {
			@Override
			public void customInput(Message input, NavajoFactory factory, Navajo doc) {
				input.addProperty(factory.createProperty(doc, "MatchId", "integer", String.valueOf(match.getMatchId()), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "OriginalImageId", "string", mediaItem.getOriginalImageId(), 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "Text", "string", reason, 10, "", "out"));
			}
		}, listener);
	}

	/**
	 * customInput adds the properties of Input before it is attached to the document.
	 */
	private static void sendRequest(final String webservice, final Context context, final String unionId, final CustomInput customInput, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo doc = factory.createNavajo();

				Message input = factory.createMessage(doc, "Input");
				if (customInput != null) {
					customInput.customInput(input, factory, doc);
				}
				doc.addMessage(input);
				genericRequest(context, doc, listener, unionId, webservice);
			}
		}.start();
	}
}
