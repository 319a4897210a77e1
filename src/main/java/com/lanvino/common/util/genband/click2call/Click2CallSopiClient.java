package com.lanvino.common.util.genband.click2call;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Click to dial through the Genband SOPI web service: the server first calls the user's mobile
 * number and then connects it to the target.
 */
public final class Click2CallSopiClient {
	private static final int TIMEOUT_MS = 30000;

	private Click2CallSopiClient() {
	}

	/**
	 * Sends the click to dial request (SOAP) to the SOPI server as the user; throws with the
	 * server's answer when it does not accept it.
	 */
	public static void placeCall(Context context, String user, String password, String sopiServer, String mobileDn,
			String target, String userAgent, boolean ignoreCertVerify) throws Exception {
		if (TextUtils.isEmpty(sopiServer))
			throw new IOException("No SOPI server for " + user + " configured");
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><clickToDial>"
				+ "<user>" + escape(user) + "</user>"
				+ "<originator>" + escape(mobileDn) + "</originator>"
				+ "<destination>" + escape(target) + "</destination>"
				+ "</clickToDial></soapenv:Body></soapenv:Envelope>";
		CpcHttpConnection connection = new CpcHttpConnection((HttpURLConnection) new URL(sopiServer).openConnection());
		connection.setCustomCpcCertValidation(ignoreCertVerify, null, false);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		CpcHttpConnection answered = HttpBasicUtility.handleHttpAuthentication(connection, user, password, "POST",
				TIMEOUT_MS, userAgent, true, true, body);
		try {
			int code = answered.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("Click to dial for " + user + " failed: " + code + " " + answered.getResponseMessage());
		} finally {
			answered.disconnect();
		}
	}

	private static String escape(String text) {
		if (text == null)
			return "";
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
