package com.priverix.sportlinked.asyncs;

import android.content.Context;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.model.User;

/**
 * Registers this device for push messages. Called from the UI thread and from worker threads; the
 * request always runs on its own new thread.
 */
public class Sync extends Async {

	/**
	 * The server answers BOUND_TO_OTHER_DEVICE when the account's pushes go to another device;
	 * overrideOtherDevice moves them to this one. The registration id may be null.
	 */
	public static void registerForPush(final Context context, final String gcmRegId, final boolean overrideOtherDevice, final WebserviceListener listener) {
		new Thread() {
			@Override
			public void run() {
				User user = User.getUser(context);
				NavajoFactory factory = NavajoFactory.getInstance();
				Navajo doc = factory.createNavajo();
				Message input = factory.createMessage(doc, "Input");
				input.addProperty(factory.createProperty(doc, "RegistrationId", "string", gcmRegId, 10, "", "out"));
				input.addProperty(factory.createProperty(doc, "OverrideOtherDevice", "boolean", String.valueOf(overrideOtherDevice), 10, "", "out"));
				doc.addMessage(input);
				genericRequest(context, doc, listener, user != null ? user.getUnionId() : null, "memberportal/external/push/ProcessRegisterDevice");
			}
		}.start();
	}
}
