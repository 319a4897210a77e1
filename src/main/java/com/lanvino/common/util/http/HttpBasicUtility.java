/*
 * Sends HTTP requests on a CpcHttpConnection and answers one 401 with Basic or Digest credentials,
 * and adds text helpers for form bodies and UTF-8 streams. handleHttpAuthentication sends through
 * sendRequest. On a 401 it reads WWW-Authenticate and has authorization build the header, using
 * md5Hex and hex for Digest. It then closes the first connection, reopens it and sends the same
 * request once more. Only one retry is made, so a second 401 comes back to the caller as the
 * returned response. The two stream helpers close the stream they are given.
 */
package com.lanvino.common.util.http;

import android.util.Base64;

import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers of HTTP requests and responses.
 */
public final class HttpBasicUtility {

	/** One parameter of an authentication challenge: name=value or name="value". */
	private static final Pattern CHALLENGE_PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");

	private HttpBasicUtility() {
	}

	/**
	 * Sends the request on the connection (method, timeouts, User-Agent, and the body when there is
	 * one). When the server answers 401 with a Basic or Digest challenge (WWW-Authenticate), the
	 * request is sent again, with the credentials, on a new connection to the same URL. Returns the
	 * connection whose response is to be read; the caller disconnects it.
	 */
	public static CpcHttpConnection handleHttpAuthentication(CpcHttpConnection connection, String username,
			String password, String method, int timeout, String userAgent, boolean doInput, boolean doOutput,
			String body) throws IOException, GeneralSecurityException {
		sendRequest(connection, method, timeout, userAgent, doInput, doOutput, body);
		// getResponseCode sends the request and reads the status. Any status other than 401,
		// errors included, goes back unchanged for the caller to read.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
			return connection;

		String challenge = connection.getHeaderField("WWW-Authenticate");
		// A missing header or a scheme other than Basic or Digest yields null, and the 401
		// connection is returned as it is.
		String authorization = challenge == null ? null
				: authorization(challenge, username, password, method, connection.getURL());
		if (authorization == null)
			return connection;

		// An answered HttpURLConnection cannot send a second request, so it is closed and a new
		// connection comes from reopen.
		connection.disconnect();
		CpcHttpConnection retry = connection.reopen();
		retry.setRequestProperty("Authorization", authorization);
		// Authorization is set before sendRequest writes the body, and the body is written again
		// in full, so the retry carries the same payload.
		sendRequest(retry, method, timeout, userAgent, doInput, doOutput, body);
		return retry;
	}

	private static void sendRequest(CpcHttpConnection connection, String method, int timeout, String userAgent,
			boolean doInput, boolean doOutput, String body) throws IOException {
		connection.setRequestMethod(method);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		connection.setDoInput(doInput);
		connection.setDoOutput(doOutput);
		// Callers sending GET pass doOutput false, so no body is written. Fixed-length mode sends
		// the UTF-8 byte count as the length, not the char count: "é" is one char but two bytes.
		if (doOutput && body != null) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			connection.setFixedLengthStreamingMode(bytes.length);
			// Closing the stream ends the request body before the response is read.
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
		}
	}

	/** The Authorization header value answering a Basic or Digest challenge; null for other schemes. */
	private static String authorization(String challenge, String username, String password, String method,
			URL url) throws GeneralSecurityException {
		// A null username or password becomes empty, so the text that is encoded and hashed never
		// contains "null".
		String user = username == null ? "" : username;
		String pass = password == null ? "" : password;
		// Only the leading scheme name decides, in any letter case. For example, "BASIC realm=x"
		// takes the Basic branch.
		String scheme = challenge.trim().toLowerCase(Locale.US);
		if (scheme.startsWith("basic")) {
			// NO_WRAP keeps the value on one line with no trailing newline. For example, user
			// "user" and password "pw" give "Basic dXNlcjpwdw==".
			return "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8),
					Base64.NO_WRAP);
		}
		if (!scheme.startsWith("digest"))
			return null;

		Map<String, String> params = new HashMap<>();
		// The word "digest" is cut from the trimmed header and each name=value pair is collected,
		// with names lowercased and quotes dropped. For example, realm="x", qop=auth gives realm→x
		// and qop→auth. If a name repeats, the later value wins.
		Matcher m = CHALLENGE_PARAM.matcher(challenge.trim().substring("digest".length()));
		while (m.find())
			params.put(m.group(1).toLowerCase(Locale.US), m.group(2) != null ? m.group(2) : m.group(3));

		String realm = params.get("realm") == null ? "" : params.get("realm");
		String nonce = params.get("nonce") == null ? "" : params.get("nonce");
		// getFile gives the path plus query, or "/" when empty. Digest hashes this uri on both
		// sides.
		String uri = url.getFile().isEmpty() ? "/" : url.getFile();
		String qop = params.get("qop");
		// Any qop containing "auth", such as "auth,auth-int", selects qop=auth.
		boolean qopAuth = qop != null && qop.toLowerCase(Locale.US).contains("auth");

		// HA1 = MD5(user:realm:pass) and HA2 = MD5(method:uri), as Digest defines them.
		String ha1 = md5Hex(user + ":" + realm + ":" + pass);
		String ha2 = md5Hex(method + ":" + uri);
		StringBuilder sb = new StringBuilder("Digest username=\"").append(user)
				.append("\", realm=\"").append(realm)
				.append("\", nonce=\"").append(nonce)
				.append("\", uri=\"").append(uri).append('"');
		if (qopAuth) {
			// The nonce count is fixed at 1 because each challenge is answered only once. The
			// cnonce is 8 random bytes, so it is 16 hex characters.
			String nc = "00000001";
			byte[] random = new byte[8];
			new SecureRandom().nextBytes(random);
			String cnonce = hex(random);
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
			// With qop the response is MD5(HA1:nonce:nc:cnonce:auth:HA2).
			sb.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)).append('"');
		} else {
			// Without qop the response is the shorter MD5(HA1:nonce:HA2).
			sb.append(", response=\"").append(md5Hex(ha1 + ":" + nonce + ":" + ha2)).append('"');
		}
		// opaque is echoed back quoted and unchanged, and algorithm is echoed unquoted.
		if (params.get("opaque") != null)
			sb.append(", opaque=\"").append(params.get("opaque")).append('"');
		if (params.get("algorithm") != null)
			sb.append(", algorithm=").append(params.get("algorithm"));
		return sb.toString();
	}

	private static String md5Hex(String s) throws GeneralSecurityException {
		return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// %02x writes a negative byte as unsigned with two digits, so -1 gives "ff" and 10 gives
		// "0a".
		for (byte b : bytes)
			sb.append(String.format(Locale.US, "%02x", b));
		return sb.toString();
	}

	/** The parameters as a URL-encoded form body: name=value pairs joined by '&'. */
	public static String getQuery(Map<String, String> params) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			// '&' goes only between pairs. A null value becomes empty, so a=1 and b=null give
			// "a=1&b=". Pair order follows the map's iteration order.
			if (sb.length() > 0)
				sb.append('&');
			sb.append(java.net.URLEncoder.encode(e.getKey(), "UTF-8"))
					.append('=')
					.append(java.net.URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/** Writes the text as UTF-8 to the stream, and closes it. */
	public static void writeToOutputStream(OutputStream outputStream, String text) throws IOException {
		// try-with-resources closes the caller's stream even when write or flush throws.
		try (OutputStream out = outputStream) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	/** The whole stream read as UTF-8 text; the stream is closed. */
	public static String readFromInputStream(InputStream inputStream) throws IOException {
		try (InputStream in = inputStream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// read returns -1 at the end. Only the bytes read are copied, because the last read
			// may fill part of the buffer. The text is decoded once at the end, so a UTF-8
			// character split across two reads stays intact.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
	}
}
