/*
 * Sends one POST with a UTF-8 JSON body over HttpURLConnection and returns the response body
 * decoded as UTF-8. Connecting and reading each time out after 10 seconds. Any status other than
 * 200 becomes an IOException naming the status and URL. The connection is disconnected on every
 * path, including errors.
 */
package com.quatetix.net.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the network library: posts a JSON body and returns the response body.
 */
public class HttpUtil {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	public static String doPost(String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// The status is checked before reading, because getInputStream throws on error
			// statuses. Other 2xx codes such as 201 are rejected here as well.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int length;
				while ((length = in.read(buffer)) != -1) {
					data.write(buffer, 0, length);
				}
				return new String(data.toByteArray(), StandardCharsets.UTF_8);
			}
		} finally {
			connection.disconnect();
		}
	}
}
