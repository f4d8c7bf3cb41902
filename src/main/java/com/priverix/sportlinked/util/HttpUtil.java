/*
 * Reads the whole body of an HTTP connection into one string, but only after the status is 200.
 */
package com.priverix.sportlinked.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class HttpUtil {

	public static String readResponse(final HttpURLConnection connection) throws IOException {
		// Timeouts are set before getResponseCode, which opens the connection if it is not yet
		// connected.
		connection.setConnectTimeout(10000); // allow at most ten seconds
		connection.setReadTimeout(10000);
		int responseCode = connection.getResponseCode();
		// Any other status, including 204 or a redirect, becomes an IOException.
		if (responseCode != 200) {
			throw new IOException("Bad response code: " + responseCode);
		}
		InputStream is = connection.getInputStream();
		return readStream(is);
	}

	private static String readStream(final InputStream is) throws IOException {
		StringBuffer buffer = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			// readLine strips line endings, so a body of "a\nb" comes back as "ab".
			while ((line = reader.readLine()) != null) {
				buffer.append(line);
			}
		} finally {
			reader.close();
		}
		return buffer.toString();
	}
	
}
