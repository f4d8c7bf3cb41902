package com.priverix.sportlinked.asyncs;

import android.content.Context;
import android.os.Looper;

import com.priverix.navajo.document.Message;
import com.priverix.navajo.document.Navajo;
import com.priverix.navajo.document.NavajoFactory;
import com.priverix.sportlinked.R;
import com.priverix.sportlinked.constants.Config;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the web service classes. The subclasses build a request document on a new thread and
 * hand it to genericRequest, which posts it to the server and reports back to the listener.
 */
public class Async {

	/**
	 * Exactly one of the three is called per request, on a worker thread. The int of onError is a
	 * string resource id.
	 */
	public interface WebserviceListener {
		void onResult(Navajo result);

		void onError(int messageId, Style style);

		void onConditionErrors(Message conditionErrors);
	}

	public interface CacheListener<T> {
		void done(T result);

		void error();
	}

	/**
	 * A CacheListener for callers that have nothing to do on error.
	 */
	public static abstract class BaseCacheListener<T> implements CacheListener<T> {
		@Override
		public void error() {
		}
	}

	public interface ModifyListener<T> {
		void modify(T data);
	}

	/**
	 * Lets a subclass add properties to the Input message, or messages to the document, before
	 * Input is attached.
	 */
	protected interface CustomInput {
		void customInput(Message input, NavajoFactory factory, Navajo doc);
	}

	/**
	 * Posts the document to BASE_SERVER_URL/navajo/webservice under the union id (left out when
	 * null) and the stored token. Called on the main thread, it moves the work to a new thread, so
	 * a UI caller never waits on the network. The listener may be null.
	 */
	public static void genericRequest(final Context context, final Navajo input, final WebserviceListener listener, final String unionId, final String webservice) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			new Thread() {
				@Override
				public void run() {
					request(context, input, listener, unionId, webservice);
				}
			}.start();
		} else {
			request(context, input, listener, unionId, webservice);
		}
	}

	private static void request(Context context, Navajo input, WebserviceListener listener, String unionId, String webservice) {
		Navajo result = null;
		Message conditionErrors = null;
		int errorId = 0;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Config.BASE_SERVER_URL + "/navajo/" + webservice).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			if (unionId != null) {
				connection.setRequestProperty("X-Navajo-Union", unionId);
			}
			String token = Token.get(context);
			if (token != null) {
				connection.setRequestProperty("X-Navajo-Token", token);
			}
			OutputStream out = connection.getOutputStream();
			try {
				input.write(out);
			} finally {
				out.close();
			}

			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				InputStream in = connection.getInputStream();
				try {
					result = NavajoFactory.getInstance().createNavajo(in);
				} finally {
					in.close();
				}
				Message conditions = result.getMessage("ConditionErrors");
				if (conditions != null && conditions.getArraySize() > 0) {
					conditionErrors = conditions;
				}
			} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				// The server refused the sign-in or the token.
				errorId = R.string.no_expected_result;
			} else {
				errorId = R.string.error_server;
			}
		} catch (IOException e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
			errorId = R.string.error_no_network;
		} catch (Exception e) {
			// A document that cannot be written or read: a connection lost on the way is a network
			// error, anything else (such as an answer that does not parse) a server error.
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
			errorId = e.getCause() instanceof IOException ? R.string.error_no_network : R.string.error_server;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (listener == null) {
			return;
		}
		// A listener that throws is not called a second time.
		try {
			if (errorId != 0) {
				listener.onError(errorId, Style.ALERT);
			} else if (conditionErrors != null) {
				listener.onConditionErrors(conditionErrors);
			} else {
				listener.onResult(result);
			}
		} catch (Exception e) {
			if (Config.DTAP != Config.Dtap.PRODUCTION) {
				e.printStackTrace();
			}
		}
	}
}
