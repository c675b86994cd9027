/*
 * Sends blocking GET or POST requests and returns the response body decoded as UTF-8. Both go
 * through request, which runs the URL through encode, sets the timeouts, writes the JSON body when
 * one is given, and reads the whole answer into memory. The connection is disconnected in finally
 * on every path.
 */
package com.jaldavo.express.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP for the api services; it is called from doInBackground only. Each call returns
 * the response body, or null on any failure or a non-2xx answer.
 */
public class HttpClient {

	/**
	 * Milliseconds, used as both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * Both cases of hex digits are listed, so encode keeps an existing escape such as %2f or %2F
	 * unchanged.
	 */
	private static final String HEX = "0123456789ABCDEFabcdef";

	public String get(String url) {
		return request("GET", url, null);
	}

	public String post(String url, String jsonBody) {
		return request("POST", url, jsonBody);
	}

	private String request(String method, String url, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(encode(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// The status is checked before getInputStream, so the body is read only for a 2xx
			// answer.
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return null;
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			is.close();
			// All bytes are collected before decoding, so a multi-byte UTF-8 character split
			// across two 1024-byte reads stays whole.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Callers append raw text (Chinese, spaces) to the query string. Each character that may not
	 * stand in a URL is sent as its UTF-8 bytes in %XX form; a '#' (no api URL has a fragment) and a
	 * '%' that starts no %XX escape count as such. Valid characters such as & = / ? : stay.
	 */
	static String encode(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Control characters, space, non-ASCII and the listed symbols count as invalid; for
			// example "a b" becomes "a%20b", and a Chinese character becomes three %XX groups.
			boolean valid = c > ' ' && c < 127 && "\"<>\\^`{|}#".indexOf(c) < 0;
			if (c == '%') {
				// A lone '%' or one not followed by two hex digits, as in "50%" at the end,
				// becomes "%25", while "%2F" passes through.
				valid = i + 2 < url.length() && HEX.indexOf(url.charAt(i + 1)) >= 0
						&& HEX.indexOf(url.charAt(i + 2)) >= 0;
			}
			if (valid) {
				sb.append(c);
				continue;
			}
			// A character outside the BMP spans two chars; the index skips the low surrogate so
			// the code point is encoded once.
			int cp = url.codePointAt(i);
			i += Character.charCount(cp) - 1;
			for (byte b : new String(Character.toChars(cp)).getBytes("UTF-8")) {
				// b & 0xff maps the signed byte to 0..255, so bytes above 127 print as two hex
				// digits instead of a negative number.
				sb.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return sb.toString();
	}

}
