/*
 * One shared instance sends GETs and form or JSON POSTs through HttpURLConnection. Every call goes
 * through send, which picks the method by whether a body is present. Form posts URL-encode each
 * name and value in UTF-8 and join the pairs with &, so the pairs a=1 and b="x y" become
 * "a=1&b=x+y".
 */
package com.prinevia.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Plain HTTP for the SDK's requests. A reply other than 200 is an IOException; the body of a 200
 * reply is returned as text.
 */
public class HttpClient {
	/**
	 * Used for both the connect timeout and the read timeout, each 30 seconds.
	 */
	private static final int TIMEOUT_MS = 30000;

	private static HttpClient instance;

	public static synchronized HttpClient getInstance() {
		if (instance == null) {
			instance = new HttpClient();
		}
		return instance;
	}

	public String get(String url) throws IOException {
		return send(url, null, null);
	}

	/**
	 * Posts the params as a form.
	 */
	public String post(Context context, String url, List<NameValuePair> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (NameValuePair param : params) {
			if (form.length() > 0) {
				form.append('&');
			}
			// String.valueOf turns a null value into the text "null", so a pair without a value is
			// still sent.
			form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
		}
		return send(url, "application/x-www-form-urlencoded", form.toString());
	}

	/**
	 * Posts the text as a JSON body.
	 */
	public String post(Context context, String url, String body) throws IOException {
		return send(url, "application/json", body);
	}

	private String send(String url, String contentType, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A null body means a GET. Any non-null body, even an empty one, makes the request a
			// POST.
			if (body != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				// The charset is appended here, so contentType must be passed without one.
				connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// getResponseCode sends the request and waits for the status. Anything other than 200,
			// including other 2xx codes, throws before the body is read.
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			in.close();
			// The whole body is buffered in memory and decoded as UTF-8 whatever charset the reply
			// declares.
			return bytes.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is always released.
			connection.disconnect();
		}
	}
}
